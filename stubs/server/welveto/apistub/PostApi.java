// Part of the API stand-in (see ApiStub): posts and businesses as a visitor sees them: get and search
// posts, like, bookmark, comments, reports, business profile, phone number, block, reviews and visits, over the same store.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

final class PostApi {

    private static final int PAGE_SIZE = 10;

    private PostApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        for (String key : new String[]{"likes", "bookmarks", "comments", "reports", "reviews", "blocks", "visits", "reportSections"}) {
            if (!store.has(key)) store.add(key, new JsonArray());
        }
        // every post's link, which the feed hands on too
        for (JsonElement p : store.getAsJsonArray("posts")) {
            JsonObject post = p.getAsJsonObject();
            if (!post.has("shareLink")) post.addProperty("shareLink", "welveto://posts/" + (post.has("idc") ? post.get("idc") : post.get("_id")).getAsString());
        }
        // one post by its id (pi) or its link's code (idc), as the session's user sees it
        api.route("/post/get", c -> {
            JsonObject post = c.get("pi") != null ? api.find("posts", c.get("pi")) : findBy(store, "posts", "idc", c.need("idc"));
            if (post == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "post not found");
            // a post seen by anyone but its owner counts as a visit of that day (the post's analytics)
            JsonObject viewer = userOf(api, c);
            if (viewer == null || !viewer.getAsJsonArray("businesses").contains(post.get("business"))) {
                JsonObject visit = new JsonObject();
                visit.add("post", post.get("_id"));
                visit.addProperty("at", PostingApi.now());
                store.getAsJsonArray("postVisits").add(visit);
            }
            JsonObject r = new JsonObject();
            r.add("post", postView(api, post, userOf(api, c)));
            return r;
        });

        api.route("/like/like", c -> toggle(api, c, "likes", true));
        api.route("/like/unlike", c -> toggle(api, c, "likes", false));
        api.route("/bookmark/book", c -> toggle(api, c, "bookmarks", true));
        api.route("/bookmark/unBook", c -> toggle(api, c, "bookmarks", false));
        // the user's bookmarked posts, the last bookmarked first, as feed items
        api.route("/bookmark/list", c -> {
            JsonObject user = c.user();
            List<JsonObject> marks = select(store.getAsJsonArray("bookmarks"), b -> b.get("user").equals(user.get("_id")));
            java.util.Collections.reverse(marks);
            JsonArray items = new JsonArray();
            for (JsonObject b : page(marks, c.get("pg"))) {
                JsonObject post = api.find("posts", b.get("fi").getAsString());
                if (post == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("type", 0);
                item.add("post", postView(api, post, user));
                items.add(item);
            }
            JsonObject r = new JsonObject();
            r.add("items", items);
            return r;
        });

        // a post's comments, the newest first
        api.route("/comment/list", c -> {
            String postId = c.need("fi");
            List<JsonObject> comments = select(store.getAsJsonArray("comments"), m -> postId.equals(m.get("post").getAsString()));
            comments.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
            JsonArray data = new JsonArray();
            for (JsonObject m : page(comments, c.get("pg"))) data.add(m);
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.addProperty("count", comments.size());
            return r;
        });
        api.route("/comment/create", c -> {
            JsonObject post = post(api, c.need("fi"));
            String text = c.need("tx").trim();
            if (text.isEmpty()) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "tx is required");
            JsonObject comment = written(api, c, "post", post.get("_id"));
            comment.addProperty("text", text);
            store.getAsJsonArray("comments").add(comment);
            post.addProperty("cmCount", post.get("cmCount").getAsInt() + 1);
            return comment;
        });

        // the reasons for a report of type ft, under the reason pr (the top ones without it)
        api.route("/report/sections", c -> {
            int type = Integer.parseInt(c.need("ft"));
            String parent = c.get("pr");
            JsonArray sections = new JsonArray();
            for (JsonObject s : select(store.getAsJsonArray("reportSections"), s -> s.getAsJsonArray("types").contains(new com.google.gson.JsonPrimitive(type))
                    && (parent == null ? !s.has("parent") : s.has("parent") && parent.equals(s.get("parent").getAsString())))) {
                JsonObject section = s.deepCopy();
                section.remove("types");
                sections.add(section);
            }
            JsonObject r = new JsonObject();
            r.add("sections", sections);
            return r;
        });
        // a report of a post (2, 6), a business (1) or an order (7) for one reason, with the user's words
        api.route("/report/report", c -> {
            JsonObject user = c.user();
            int type = Integer.parseInt(c.need("ft"));
            String target = c.need("fi");
            String collection = type == 1 ? "businesses" : type == 7 ? "orders" : "posts";
            if (store.has(collection) && api.find(collection, target) == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "nothing to report");
            JsonObject item = JsonParser.parseString(c.need("item")).getAsJsonObject();
            JsonObject report = new JsonObject();
            report.addProperty("_id", newId());
            report.add("user", user.get("_id"));
            report.addProperty("ft", type);
            report.addProperty("fi", target);
            report.add("section", item.get("_id"));
            report.add("text", item.get("text"));
            store.getAsJsonArray("reports").add(report);
            return null;
        });

        // a business's profile by id (bi), its link's code (idc), or the session's own (mn)
        api.route("/business/get", c -> {
            JsonObject business = c.get("mn") != null ? AccountApi.activeBusiness(api, c)
                    : c.get("bi") != null ? api.find("businesses", c.get("bi")) : findBy(store, "businesses", "idc", c.need("idc"));
            if (business == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "business not found");
            JsonObject r = new JsonObject();
            r.add("business", businessView(api, business));
            // the owner's own business with its number, to edit
            if (c.get("mn") != null) r.getAsJsonObject("business").add("phoneNumber", profile(api, business).get("phone"));
            r.add("reviews", new JsonArray());
            return r;
        });
        api.route("/business/number", c -> {
            JsonObject business = businessView(api, business(api, c.need("bi")));
            if (!business.get("hasNumber").getAsBoolean()) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no number");
            JsonObject r = new JsonObject();
            r.add("number", profile(api, business).get("phone"));
            return r;
        });
        api.route("/business/block", c -> block(api, c, "business", business(api, c.need("bi")).get("_id").getAsString()));
        api.route("/analytic/action/send/visitBusiness", c -> {
            JsonObject visit = new JsonObject();
            visit.addProperty("business", business(api, c.need("bi")).get("_id").getAsString());
            visit.add("session", c.session == null ? JsonNull.INSTANCE : c.session.get("_id"));
            visit.addProperty("at", now());
            store.getAsJsonArray("visits").add(visit);
            return null;
        });

        // a business's reviews (fi), or with mr the ones the user gave
        api.route("/review/list", c -> {
            String businessId = c.get("fi");
            JsonObject user = businessId == null ? c.user() : null;
            List<JsonObject> reviews = select(store.getAsJsonArray("reviews"), v -> businessId != null
                    ? businessId.equals(v.get("business").getAsString())
                    : v.getAsJsonObject("author").get("_id").equals(user.get("_id")));
            reviews.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
            JsonArray data = new JsonArray();
            for (JsonObject v : page(reviews, c.get("pg"))) {
                JsonObject review = v.deepCopy();
                review.add("business", api.find("businesses", v.get("business").getAsString()));
                data.add(review);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.add("business", businessId == null ? JsonNull.INSTANCE : api.find("businesses", businessId));
            return r;
        });
        // the user's review (rt 1 to 5) of a business: the business's rate is counted again from all its reviews
        api.route("/review/create", c -> {
            JsonObject business = business(api, c.need("fi"));
            int rate = Integer.parseInt(c.need("rt"));
            if (rate < 1 || rate > 5) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "rt is 1 to 5");
            JsonObject review = written(api, c, "business", business.get("_id"));
            review.addProperty("rate", rate);
            review.addProperty("text", c.get("tx") == null ? "" : c.get("tx"));
            store.getAsJsonArray("reviews").add(review);
            rate(store, business);
            JsonObject r = new JsonObject();
            r.add("rvCount", business.get("rvCount"));
            r.add("rvInfo", business.get("rvInfo"));
            r.add("rate", business.get("rate"));
            return r;
        });
        // the seeded businesses' rates, as their stored reviews make them
        for (JsonElement b : store.getAsJsonArray("businesses")) {
            JsonObject business = b.getAsJsonObject();
            if (!select(store.getAsJsonArray("reviews"), v -> v.get("business").equals(business.get("_id"))).isEmpty()) rate(store, business);
        }
    }

    /** The business's review count, rate (one decimal) and count of each rate, from all its stored reviews. */
    private static void rate(JsonObject store, JsonObject business) {
        JsonObject info = new JsonObject();
        int count = 0;
        int sum = 0;
        for (JsonObject v : select(store.getAsJsonArray("reviews"), v -> v.get("business").equals(business.get("_id")))) {
            int r = v.get("rate").getAsInt();
            info.addProperty(String.valueOf(r), (info.has(String.valueOf(r)) ? info.get(String.valueOf(r)).getAsInt() : 0) + 1);
            count++;
            sum += r;
        }
        business.addProperty("rvCount", count);
        business.add("rvInfo", info);
        business.addProperty("rate", Math.round(sum * 10.0 / count) / 10.0);
    }

    /** A like or bookmark (ft 0: a post) of the user, set or cleared; a like also moves the post's count. */
    private static JsonElement toggle(ApiStub api, ApiStub.Call c, String collection, boolean on) {
        JsonObject user = c.user();
        JsonObject post = post(api, c.need("fi"));
        JsonArray marks = api.store().getAsJsonArray(collection);
        boolean had = remove(marks, m -> m.get("user").equals(user.get("_id")) && m.get("fi").equals(post.get("_id")));
        if (on) {
            JsonObject mark = new JsonObject();
            mark.add("user", user.get("_id"));
            mark.addProperty("ft", c.need("ft"));
            mark.add("fi", post.get("_id"));
            marks.add(mark);
        }
        if ("likes".equals(collection) && had != on) post.addProperty("lkCount", post.get("lkCount").getAsInt() + (on ? 1 : -1));
        return null;
    }

    /** A post as the app reads it (JPost): its business, service and region name, and the user's like and bookmark. */
    /**
     * /post/search for a business's posts (bi or bidc), a hashtag's (ht) or those in a status (st, -1 for all),
     * newest first, a page at a time; BrowseApi's /post/search hands these on here.
     */
    static JsonObject ownerPosts(ApiStub api, ApiStub.Call c) {
        JsonObject store = api.store();
        String businessId = c.get("bi") != null ? c.get("bi") : idOf(findBy(store, "businesses", "idc", c.get("bidc")));
        if (c.get("bidc") != null && businessId == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "business not found");
        String hashtag = c.get("ht");
        // -1 (STATUS_ALL_ID): any status; -2 (STATUS_EXPORT_POST): the published ones, which may go to the business's site
        String status = c.get("st") == null || "-1".equals(c.get("st")) ? null : "-2".equals(c.get("st")) ? "1" : c.get("st");
        JsonObject user = userOf(api, c);
        List<JsonObject> posts = select(store.getAsJsonArray("posts"), p ->
                (businessId == null || businessId.equals(p.get("business").getAsString()))
                        && (hashtag == null || (text(p, "title") + " " + text(p, "text")).contains("#" + hashtag))
                        && (status == null || status.equals(p.get("status").getAsString())));
        posts.sort((a, b) -> b.get("postAt").getAsString().compareTo(a.get("postAt").getAsString()));
        JsonArray data = new JsonArray();
        for (JsonObject p : page(posts, c.get("pg"))) data.add(postView(api, p, user));
        JsonObject r = new JsonObject();
        r.add("data", data);
        r.addProperty("count", posts.size());
        return r;
    }

    static JsonObject postView(ApiStub api, JsonObject p, JsonObject user) {
        JsonObject post = p.deepCopy();
        post.add("business", businessView(api, api.find("businesses", p.get("business").getAsString())));
        post.add("service", api.find("services", p.get("service").getAsString()));
        JsonObject region = p.has("region") ? api.find("regions", p.get("region").getAsString()) : null;
        post.add("regionName", region == null ? JsonNull.INSTANCE : region.get("name"));
        post.remove("region");
        for (String mark : new String[]{"likes", "bookmarks"}) {
            boolean on = user != null && !select(api.store().getAsJsonArray(mark),
                    m -> m.get("user").equals(user.get("_id")) && m.get("fi").equals(p.get("_id"))).isEmpty();
            post.addProperty("likes".equals(mark) ? "isLiked" : "isBooked", on);
        }
        post.addProperty("promoteAvailable", p.get("status").getAsInt() == 1 && api.store().has("promoteTypes"));
        return post;
    }

    /** A business as the app reads it (JBusinessDetail): services and regions as objects, a number shown only as hasNumber. */
    private static JsonObject businessView(ApiStub api, JsonObject stored) {
        JsonObject b = stored.deepCopy();
        for (java.util.Map.Entry<String, JsonElement> e : profile(api, stored).entrySet()) b.add(e.getKey(), e.getValue());
        JsonObject business = b.deepCopy();
        business.remove("phone");
        business.addProperty("hasNumber", b.has("phone"));
        business.addProperty("shareLink", "welveto://profile?business=" + b.get("_id").getAsString());
        if (!b.has("rvCount")) business.addProperty("rvCount", 0);
        if (!b.has("address")) business.addProperty("address", "");
        JsonArray services = new JsonArray();
        if (b.has("services")) {
            for (JsonElement s : b.getAsJsonArray("services")) services.add(s.isJsonObject() ? s : api.find("services", s.getAsString()));
        }
        business.add("services", services);
        for (String key : new String[]{"region", "city"}) {
            if (b.has(key) && b.get(key).isJsonPrimitive()) business.add(key, api.region(b.get(key).getAsString()));
        }
        return business;
    }

    /** The seeded profile of a business (businessProfiles): phone, about, address, regions and services. */
    static JsonObject profile(ApiStub api, JsonObject business) {
        JsonObject profiles = api.store().has("businessProfiles") ? api.store().getAsJsonObject("businessProfiles") : new JsonObject();
        String id = business.get("_id").getAsString();
        return profiles.has(id) ? profiles.getAsJsonObject(id) : new JsonObject();
    }

    /** A new comment or review of the target (under key), by the session's author, now. */
    private static JsonObject written(ApiStub api, ApiStub.Call c, String key, JsonElement target) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", newId());
        o.add(key, target);
        o.add("author", author(api, c));
        o.addProperty("createdAt", now());
        return o;
    }

    /** Who writes a comment or review: the session's business, else the user's own page. */
    private static JsonObject author(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        JsonObject business = c.session.has("business") ? api.find("businesses", c.session.get("business").getAsString()) : null;
        if (business == null) business = api.find("businesses", user.getAsJsonArray("businesses").get(0).getAsString());
        JsonObject author = new JsonObject();
        author.add("_id", user.get("_id"));
        // a user who has not named their page yet signs with the end of their number
        String name = business.get("name").getAsString();
        String mobile = user.get("mobile").getAsString();
        author.addProperty("name", name.isEmpty() ? "User " + mobile.substring(mobile.length() - 4) : name);
        if (business.has("avatar")) author.add("avatar", business.get("avatar"));
        return author;
    }

    static JsonObject userOf(ApiStub api, ApiStub.Call c) {
        return c.session != null && c.session.has("user") ? api.find("users", c.session.get("user").getAsString()) : null;
    }

    private static JsonObject post(ApiStub api, String id) {
        JsonObject post = api.find("posts", id);
        if (post == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "post not found");
        return post;
    }

    private static JsonObject business(ApiStub api, String id) {
        JsonObject business = api.find("businesses", id);
        if (business == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "business not found");
        return business;
    }

    private static JsonObject findBy(JsonObject store, String collection, String key, String value) {
        List<JsonObject> found = select(store.getAsJsonArray(collection), o -> value != null && (value.equals(o.get("_id").getAsString())
                || o.has(key) && value.equals(o.get(key).getAsString())));
        return found.isEmpty() ? null : found.get(0);
    }

    private static String idOf(JsonObject o) {
        return o == null ? null : o.get("_id").getAsString();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static List<JsonObject> select(JsonArray all, Predicate<JsonObject> wanted) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all) if (wanted.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    /** Removes the matching entries; true when there were any. */
    /** The user blocks (bl true) or unblocks a business or a bot ("kind"): a {user, business} or {user, bot} entry of "blocks". */
    static JsonObject block(ApiStub api, ApiStub.Call c, String kind, String id) {
        JsonObject user = c.user();
        JsonArray blocks = api.store().getAsJsonArray("blocks");
        remove(blocks, b -> b.get("user").equals(user.get("_id")) && b.has(kind) && id.equals(b.get(kind).getAsString()));
        if (Boolean.parseBoolean(c.need("bl"))) {
            JsonObject block = new JsonObject();
            block.add("user", user.get("_id"));
            block.addProperty(kind, id);
            blocks.add(block);
        }
        return null;
    }

    private static boolean remove(JsonArray all, Predicate<JsonObject> wanted) {
        boolean any = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (wanted.test(all.get(i).getAsJsonObject())) {
                all.remove(i);
                any = true;
            }
        }
        return any;
    }

    /** Page pg (from 1) of the list. */
    private static <T> List<T> page(List<T> all, String pg) {
        int from = (Math.max(1, pg == null ? 1 : Integer.parseInt(pg)) - 1) * PAGE_SIZE;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
