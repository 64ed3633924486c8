// Part of the API stand-in (see ApiStub): the posting paths, create, get, edit and delete a post, the
// business's posts, delivery options, the export to the business's own site, and the import from social media
// (the social network's authorisation page is a stand-in page that leads back to the app), over the same store.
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

final class PostingApi {

    /** EditPost.POST_STATUS_DELETED: an edit with this status deletes the post. */
    static final int STATUS_DELETED = 2;

    private PostingApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        for (String collection : new String[]{"deliveries", "postVisits", "promotions", "analyticActions", "sites", "socialConnections", "socialAuthorisations"}) {
            if (!store.has(collection)) store.add(collection, new JsonArray());
        }

        // a new post of the session's business, at the region nearest to its point
        api.route("/post/create", c -> {
            JsonObject business = business(api, c);
            JsonObject post = new JsonObject();
            post.addProperty("_id", newId());
            post.addProperty("postAt", now());
            post.addProperty("lkCount", 0);
            post.addProperty("cmCount", 0);
            post.addProperty("type", c.get("tp") == null ? 1 : Integer.parseInt(c.get("tp")));
            post.addProperty("status", 1);
            post.add("media", new JsonArray());
            post.add("business", business.get("_id"));
            // a post imported from a social connection (sc) and its post (sp): the business's service, the post's pictures
            if (c.get("sp") != null) {
                JsonObject connection = connection(api, c, c.need("sc"));
                JsonObject socialPost = api.find("socialPosts", c.get("sp"));
                if (socialPost == null || !socialPost.get("account").equals(connection.get("account"))) {
                    throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no post " + c.get("sp") + " on this account");
                }
                if (imported(store, socialPost) != null) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "This post is already imported.");
                post.add("socialPost", socialPost.get("_id"));
                post.add("service", business.getAsJsonArray("services").get(0).getAsJsonObject().get("_id"));
                // placed where the business is: its profile's point, else where its newest post is
                JsonObject profile = store.getAsJsonObject("businessProfiles").getAsJsonObject(business.get("_id").getAsString());
                JsonObject newest = null;
                for (JsonElement e : store.getAsJsonArray("posts")) {
                    JsonObject p = e.getAsJsonObject();
                    if (p.get("business").equals(business.get("_id")) && p.has("region")
                            && (newest == null || p.get("postAt").getAsString().compareTo(newest.get("postAt").getAsString()) > 0)) newest = p;
                }
                JsonObject place = profile != null ? profile : newest;
                if (place != null) {
                    post.add("point", place.get("point"));
                    post.add("region", place.get("region"));
                }
                for (JsonElement m : JsonParser.parseString(c.need("ma")).getAsJsonArray()) {
                    String url = m.getAsJsonObject().get("ul").getAsString();
                    JsonObject media = new JsonObject();
                    media.addProperty("_id", newId());
                    media.addProperty("hash", url.substring(url.lastIndexOf('/') + 1));
                    media.addProperty("type", 0);
                    media.addProperty("mimeType", "image/jpeg");
                    post.getAsJsonArray("media").add(media);
                }
            }
            apply(api, post, c);
            store.getAsJsonArray("posts").add(post);
            c.message = "Your post is published.";
            return answer(api, post);
        });
        // the post's visits a day over the last week, oldest first, and their total
        api.route("/analytic/report/post/get", c -> {
            JsonObject post = post(api, c.need("id"));
            if (!own(api, c, post)) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your post");
            long day = 24L * 60 * 60 * 1000;
            long today = System.currentTimeMillis() / day * day;
            int[] counts = new int[7];
            int total = 0;
            for (JsonElement e : store.getAsJsonArray("postVisits")) {
                JsonObject visit = e.getAsJsonObject();
                if (!visit.get("post").equals(post.get("_id"))) continue;
                total++;
                int ago = (int) ((today - parse(visit.get("at").getAsString()) / day * day) / day);
                if (ago >= 0 && ago < 7) counts[6 - ago]++;
            }
            JsonArray data = new JsonArray();
            for (int i = 0; i < 7; i++) {
                JsonObject bar = new JsonObject();
                bar.addProperty("from", format(new Date(today - (6 - i) * day)));
                bar.addProperty("value", counts[i]);
                data.add(bar);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.addProperty("total", total);
            return r;
        });

        // the promotions a post can have, and buying some: kept unpaid, as the payment gateway's stand-in answers
        api.route("/post/promote/list", c -> {
            JsonObject r = answer(api, post(api, c.need("pi")));
            r.add("promoteTypes", store.getAsJsonArray("promoteTypes"));
            return r;
        });
        api.route("/post/promote/promote", c -> {
            JsonObject post = post(api, c.need("pi"));
            if (!own(api, c, post)) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your post");
            long amount = 0;
            JsonArray ids = JsonParser.parseString(c.need("ids")).getAsJsonArray();
            for (JsonElement id : ids) {
                JsonObject type = null;
                for (JsonElement t : store.getAsJsonArray("promoteTypes")) {
                    if (t.getAsJsonObject().get("id").equals(id)) type = t.getAsJsonObject();
                }
                if (type == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no promotion " + id);
                amount += Long.parseLong(type.get("price").getAsString());
            }
            JsonObject promotion = new JsonObject();
            promotion.addProperty("_id", newId());
            promotion.add("post", post.get("_id"));
            promotion.add("ids", ids);
            promotion.addProperty("amount", amount);
            promotion.addProperty("paid", false);
            store.getAsJsonArray("promotions").add(promotion);
            JsonObject r = new JsonObject();
            r.add("promotion", promotion);
            return r;
        });
        // the business's own site: its services, and the posts exported to it with their service and filters
        api.route("/site/get", c -> site(api, c).deepCopy());
        api.route("/site/submit", c -> {
            JsonObject site = site(api, c);
            JsonArray given = JsonParser.parseString(c.need("posts")).getAsJsonArray();
            for (JsonElement e : given) {
                JsonObject export = e.getAsJsonObject();
                JsonObject post = post(api, export.getAsJsonObject("post").get("id").getAsString());
                if (!own(api, c, post)) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your post");
                boolean offered = false;
                for (JsonElement s : site.getAsJsonArray("categoryServices")) {
                    offered |= s.getAsJsonObject().get("_id").equals(export.get("service"));
                }
                if (!offered) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The site has no service " + export.get("service"));
            }
            JsonObject stored = siteOf(api, c);
            JsonArray posts = stored.getAsJsonArray("posts");
            for (JsonElement e : given) {
                String id = e.getAsJsonObject().getAsJsonObject("post").get("id").getAsString();
                for (int i = posts.size() - 1; i >= 0; i--) {
                    if (posts.get(i).getAsJsonObject().getAsJsonObject("post").get("id").getAsString().equals(id)) posts.remove(i);
                }
                posts.add(e);
            }
            c.message = "The posts are on your site.";
            JsonObject r = new JsonObject();
            r.addProperty("count", given.size());
            return r;
        });

        // social media: the business's connections, connecting through the network's authorisation page, its posts
        api.route("/social/connect/connections", c -> {
            JsonArray connections = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("socialConnections")) {
                if (e.getAsJsonObject().get("business").equals(business(api, c).get("_id"))) connections.add(connectionView(api, e.getAsJsonObject()));
            }
            JsonObject r = new JsonObject();
            r.add("socialMedias", store.getAsJsonArray("socialMedias"));
            r.add("socialConnections", connections);
            return r;
        });
        api.route("/social/connect/connect", c -> {
            int type = Integer.parseInt(c.need("tp"));
            JsonObject authorisation = new JsonObject();
            authorisation.addProperty("token", newId());
            authorisation.add("business", business(api, c).get("_id"));
            authorisation.addProperty("socialMedia", type);
            store.getAsJsonArray("socialAuthorisations").add(authorisation);
            JsonObject r = new JsonObject();
            r.addProperty("url", api.baseUrl() + "/social/authorize/" + authorisation.get("token").getAsString());
            return r;
        });
        api.route("/social/connect/edit", c -> {
            connection(api, c, c.need("sc")).addProperty("autoImport", Boolean.parseBoolean(c.need("ai")));
            return new JsonObject();
        });
        api.route("/social/connect/disconnect", c -> {
            store.getAsJsonArray("socialConnections").remove(connection(api, c, c.need("sc")));
            return new JsonObject();
        });
        // a page of the connected account's posts, newest first; nextURL is the next page's start (nu)
        api.route("/social/post/list", c -> {
            JsonObject connection = connection(api, c, c.need("sc"));
            JsonObject account = account(api, connection.get("account").getAsString());
            List<JsonObject> posts = new ArrayList<>();
            for (JsonElement e : store.getAsJsonArray("socialPosts")) {
                if (e.getAsJsonObject().get("account").equals(connection.get("account"))) posts.add(e.getAsJsonObject());
            }
            posts.sort((a, b) -> b.get("postAt").getAsString().compareTo(a.get("postAt").getAsString()));
            int from = c.get("nu") == null ? 0 : Integer.parseInt(c.get("nu"));
            int to = Math.min(posts.size(), from + 12);
            JsonArray data = new JsonArray();
            for (JsonObject p : posts.subList(Math.min(from, to), to)) {
                JsonObject view = p.deepCopy();
                view.remove("account");
                JsonArray media = new JsonArray();
                for (JsonElement hash : p.getAsJsonArray("media")) media.add(images(api, hash.getAsString()));
                view.add("media", media);
                JsonObject business = new JsonObject();
                business.add("avatar", images(api, account.get("picture").getAsString()));
                business.add("name", account.get("full_name"));
                business.addProperty("status", 1);
                view.add("business", business);
                view.addProperty("isImported", imported(store, p) != null);
                data.add(view);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.add("nextURL", to < posts.size() ? new com.google.gson.JsonPrimitive(String.valueOf(to)) : JsonNull.INSTANCE);
            r.add("socialConnection", connectionView(api, connection));
            return r;
        });
        // the network's authorisation page (stand-in): log in as one of its accounts, or refuse
        api.page("/social/authorize/", token -> {
            JsonObject authorisation = authorisation(store, token);
            if (authorisation == null) return null;
            StringBuilder html = new StringBuilder("<html><body><h1>Allow Welveto to read your posts? (stand-in)</h1><ul>");
            for (JsonElement e : store.getAsJsonArray("socialAccounts")) {
                JsonObject account = e.getAsJsonObject();
                if (!account.get("socialMedia").equals(authorisation.get("socialMedia"))) continue;
                html.append("<li><a href=\"").append(api.baseUrl()).append("/social/allow/").append(token).append('/')
                        .append(account.get("id").getAsString()).append("\">Allow as ").append(account.get("username").getAsString()).append("</a></li>");
            }
            return html.append("</ul><a href=\"").append(api.baseUrl()).append("/social/deny/").append(token).append("\">Cancel</a></body></html>").toString();
        });
        // the network's answer: the connection is made, then the page leads back to the app's success link
        api.page("/social/allow/", path -> {
            String[] parts = path.split("/");
            JsonObject authorisation = authorisation(store, parts[0]);
            if (authorisation == null || parts.length < 2 || account(api, parts[1]) == null) return null;
            store.getAsJsonArray("socialAuthorisations").remove(authorisation);
            JsonObject connection = new JsonObject();
            connection.addProperty("socialConnect", newId());
            connection.add("business", authorisation.get("business"));
            connection.add("socialMedia", authorisation.get("socialMedia"));
            connection.addProperty("account", parts[1]);
            connection.addProperty("autoImport", false);
            store.getAsJsonArray("socialConnections").add(connection);
            return "<html><body><p>Connected.</p><a href=\"welveto://social_success\">Back to Welveto</a></body></html>";
        });
        api.page("/social/deny/", token -> {
            JsonObject authorisation = authorisation(store, token);
            if (authorisation == null) return null;
            store.getAsJsonArray("socialAuthorisations").remove(authorisation);
            return "<html><body><p>Not connected.</p><a href=\"welveto://social_failed?message=The%20access%20was%20refused.\">Back to Welveto</a></body></html>";
        });

        // changes what the request names; status 2 deletes the post
        api.route("/post/edit", c -> {
            JsonObject post = post(api, c.need("pi"));
            if (!own(api, c, post)) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your post");
            if (c.get("st") != null && Integer.parseInt(c.get("st")) == STATUS_DELETED) {
                JsonObject deleted = answer(api, post);
                store.getAsJsonArray("posts").remove(post);
                return deleted;
            }
            if (c.get("st") != null) post.addProperty("status", Integer.parseInt(c.get("st")));
            apply(api, post, c);
            return answer(api, post);
        });

        // the delivery options of a post (pi), one set a post
        api.route("/post/delivery/set", c -> {
            JsonObject post = post(api, c.need("pi"));
            if (!own(api, c, post)) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your post");
            JsonObject delivery = delivery(store, post.get("_id").getAsString());
            if (delivery == null) {
                delivery = new JsonObject();
                delivery.addProperty("_id", newId());
                delivery.add("postChain", post.get("_id"));
                store.getAsJsonArray("deliveries").add(delivery);
            }
            JsonArray options = new JsonArray();
            if (c.get("options") != null) {
                for (JsonElement o : JsonParser.parseString(c.get("options")).getAsJsonArray()) {
                    JsonObject option = o.getAsJsonObject().deepCopy();
                    option.addProperty("_id", newId());
                    options.add(option);
                }
            }
            delivery.add("options", options);
            c.message = "Your post is published.";
            JsonObject r = new JsonObject();
            r.addProperty("code", ApiStub.OK);
            return r;
        });
        api.route("/post/delivery/get", c -> {
            JsonObject delivery = delivery(store, c.need("pi"));
            if (delivery == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no delivery for this post");
            JsonObject r = new JsonObject();
            r.add("postDelivery", delivery);
            return r;
        });
    }

    /** The business the session acts for: its selected one, else the user's first. */
    static JsonObject business(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        String id = c.session.has("business") ? c.session.get("business").getAsString()
                : user.getAsJsonArray("businesses").get(0).getAsString();
        return api.find("businesses", id);
    }

    /** The site of the session's business as /site/get answers it (JResSiteInfo): its services as objects. */
    private static JsonObject site(ApiStub api, ApiStub.Call c) {
        JsonObject site = siteOf(api, c).deepCopy();
        JsonArray services = new JsonArray();
        for (JsonElement id : site.getAsJsonArray("categoryServices")) services.add(api.find("services", id.getAsString()));
        site.add("categoryServices", services);
        return site;
    }

    private static JsonObject siteOf(ApiStub api, ApiStub.Call c) {
        for (JsonElement e : api.store().getAsJsonArray("sites")) {
            if (e.getAsJsonObject().get("business").equals(business(api, c).get("_id"))) return e.getAsJsonObject();
        }
        throw new ApiStub.Refused(ApiStub.NOT_FOUND, "This business has no site.");
    }

    /** A social connection (sc) of the session's business. */
    private static JsonObject connection(ApiStub api, ApiStub.Call c, String id) {
        for (JsonElement e : api.store().getAsJsonArray("socialConnections")) {
            JsonObject connection = e.getAsJsonObject();
            if (connection.get("socialConnect").getAsString().equals(id) && connection.get("business").equals(business(api, c).get("_id"))) return connection;
        }
        throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no social connection " + id);
    }

    /** A connection as the app reads it (JSocialConnection): the account under info.user, the network's name. */
    private static JsonObject connectionView(ApiStub api, JsonObject connection) {
        JsonObject view = connection.deepCopy();
        JsonObject user = account(api, connection.get("account").getAsString()).deepCopy();
        user.addProperty("profile_picture", api.baseUrl() + "/m/" + user.get("picture").getAsString());
        JsonObject info = new JsonObject();
        info.add("user", user);
        view.add("info", info);
        for (JsonElement m : api.store().getAsJsonArray("socialMedias")) {
            if (m.getAsJsonObject().get("type").equals(connection.get("socialMedia"))) view.add("socialMediaName", m.getAsJsonObject().get("name"));
        }
        return view;
    }

    private static JsonObject account(ApiStub api, String id) {
        for (JsonElement e : api.store().getAsJsonArray("socialAccounts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject authorisation(JsonObject store, String token) {
        for (JsonElement e : store.getAsJsonArray("socialAuthorisations")) {
            if (e.getAsJsonObject().get("token").getAsString().equals(token)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The post made from this social post, or null. */
    private static JsonObject imported(JsonObject store, JsonObject socialPost) {
        for (JsonElement e : store.getAsJsonArray("posts")) {
            if (socialPost.get("_id").equals(e.getAsJsonObject().get("socialPost"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** A picture of the stand-in's media in the two sizes JSocialImageCollection reads. */
    private static JsonObject images(ApiStub api, String hash) {
        JsonObject image = new JsonObject();
        image.add("i", new JsonObject());
        image.addProperty("url", api.baseUrl() + "/m/" + hash);
        JsonObject images = new JsonObject();
        images.add("thumbnail", image);
        images.add("standard", image);
        return images;
    }

    static boolean own(ApiStub api, ApiStub.Call c, JsonObject post) {
        for (JsonElement id : c.user().getAsJsonArray("businesses")) {
            if (id.equals(post.get("business"))) return true;
        }
        return false;
    }

    static JsonObject post(ApiStub api, String id) {
        JsonObject post = api.find("posts", id);
        if (post == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no post " + id);
        return post;
    }

    private static JsonObject delivery(JsonObject store, String postId) {
        for (JsonElement e : store.getAsJsonArray("deliveries")) {
            if (postId.equals(e.getAsJsonObject().get("postChain").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The fields of a create or edit request (BCreatePost, EditPost) that are there, onto the stored post. */
    private static void apply(ApiStub api, JsonObject post, ApiStub.Call c) {
        if (c.get("tl") != null) post.addProperty("title", c.get("tl"));
        if (c.get("tx") != null) post.addProperty("text", c.get("tx"));
        if (c.get("si") != null) {
            if (api.find("services", c.get("si")) == null) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "choose a service");
            post.addProperty("service", c.get("si"));
        }
        if (!post.has("service")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "choose a service");
        if (c.get("lt") != null && c.get("ln") != null) {
            double lt = Double.parseDouble(c.get("lt"));
            double ln = Double.parseDouble(c.get("ln"));
            JsonArray point = new JsonArray();
            point.add(ln);
            point.add(lt);
            post.add("point", point);
            post.addProperty("region", nearestRegion(api, lt, ln).get("_id").getAsString());
        }
        if (c.get("price") != null) {
            String price = c.get("price").replace(",", "").trim();
            if (price.isEmpty()) post.remove("price");
            else post.addProperty("price", Long.parseLong(price));
        }
        if (c.get("filters") != null) post.add("filters", postFilters(api, JsonParser.parseString(c.get("filters")).getAsJsonArray()));
        if (c.get("inventory") != null) post.addProperty("inventory", Integer.parseInt(c.get("inventory")));
        if (c.get("inventoryFilters") != null) post.add("inventoryFilters", JsonParser.parseString(c.get("inventoryFilters")));
        if (c.get("off") != null) post.add("off", JsonParser.parseString(c.get("off")));
    }

    /** Request filters (BFilter: _id, values) as the post shows them (JPostFilter), named from the services' filters. */
    private static JsonArray postFilters(ApiStub api, JsonArray given) {
        JsonArray out = new JsonArray();
        for (JsonElement g : given) {
            JsonObject f = g.getAsJsonObject();
            JsonObject def = null;
            for (JsonElement s : api.store().getAsJsonArray("services")) {
                if (!s.getAsJsonObject().has("filters")) continue;
                for (JsonElement d : s.getAsJsonObject().getAsJsonArray("filters")) {
                    if (d.getAsJsonObject().get("_id").equals(f.get("_id"))) def = d.getAsJsonObject();
                }
            }
            if (def == null) continue;
            for (JsonElement v : f.getAsJsonArray("values")) {
                JsonObject value = v.getAsJsonObject();
                JsonObject pf = new JsonObject();
                pf.add("_id", f.get("_id"));
                pf.add("filterName", def.get("name"));
                pf.add("filterType", def.get("type"));
                pf.add("filterUnit", def.has("unit") ? def.get("unit") : JsonNull.INSTANCE);
                pf.addProperty("value", value.has("value") ? value.get("value").getAsLong() : 0);
                if (value.has("valueText")) pf.add("valueText", value.get("valueText"));
                if (def.has("values")) {
                    for (JsonElement dv : def.getAsJsonArray("values")) {
                        if (dv.getAsJsonObject().get("value").equals(value.get("value"))) pf.add("name", dv.getAsJsonObject().get("name"));
                    }
                }
                if (value.has("point")) pf.add("point", value.get("point"));
                out.add(pf);
            }
        }
        return out;
    }

    /** {post}, as JResPost reads it. */
    private static JsonObject answer(ApiStub api, JsonObject post) {
        JsonObject r = new JsonObject();
        r.add("post", PostApi.postView(api, post, null));
        return r;
    }

    /** The neighbourhood (else the city) whose point is nearest to lt, ln. */
    static JsonObject nearestRegion(ApiStub api, double lt, double ln) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : api.store().getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            JsonArray point = r.getAsJsonArray("point");
            double d = Math.pow(point.get(0).getAsDouble() - ln, 2) + Math.pow(point.get(1).getAsDouble() - lt, 2)
                    + (r.get("type").getAsInt() == 2 ? 0 : 1e-4);
            if (d < bestDistance) {
                bestDistance = d;
                best = r;
            }
        }
        return best;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static String now() {
        return format(new Date());
    }

    static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String format(Date date) {
        return iso().format(date);
    }

    static long parse(String date) {
        try {
            return iso().parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad date " + date);
        }
    }
}
