// Part of the API stand-in (see ApiStub): the browse paths over the same store: feed analytics (seen items,
// selected items), the service tree, keyword suggestions and trends, business and post search (words,
// service, filters, place), the map's filters, regions and the region of a point.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BrowseApi {

    /** The feed asked for near a point (a chosen region) holds the posts of the regions within this distance. */
    static final double FEED_RADIUS_M = 25000;
    /** /region/ofLocation finds no region farther than this from the point. */
    static final double REGION_RADIUS_M = 50000;

    private BrowseApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        for (String key : new String[]{"seenFeedItems", "feedSelects", "searches"}) {
            if (!store.has(key)) store.add(key, new JsonArray());
        }

        // each seen item (id, tp, tm seconds on screen, source) is kept with the session that saw it
        api.route("/analytic/action/send/seenFeedItems", c -> {
            JsonArray items = JsonParser.parseString(c.need("items")).getAsJsonArray();
            for (JsonElement e : items) {
                JsonObject seen = e.getAsJsonObject().deepCopy();
                if (c.session != null) seen.add("session", c.session.get("_id"));
                store.getAsJsonArray("seenFeedItems").add(seen);
            }
            return null;
        });
        api.route("/analytic/action/send/feedSelect", c -> {
            JsonObject select = new JsonObject();
            select.addProperty("id", c.need("id"));
            select.addProperty("tp", Integer.parseInt(c.need("tp")));
            if (c.session != null) select.add("session", c.session.get("_id"));
            store.getAsJsonArray("feedSelects").add(select);
            return null;
        });

        // the services of one type under a parent (the top level without pi), or all of them that hold the words
        api.route("/service/search", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("services")) {
                JsonObject s = e.getAsJsonObject();
                if (c.get("tp") != null && s.get("type").getAsInt() != Integer.parseInt(c.get("tp"))) continue;
                if (c.get("kw") != null) {
                    if (!hasWords(s.get("name").getAsString() + " " + s.get("description").getAsString(), c.get("kw"))) continue;
                } else if (!(c.get("pi") == null ? "" : c.get("pi")).equals(str(s, "parent"))) {
                    continue;
                }
                data.add(s);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            return r;
        });
        api.route("/service/get", c -> {
            JsonObject s = service(api, c.need("idc"));
            if (s == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "service not found");
            JsonObject r = new JsonObject();
            r.add("service", s);
            return r;
        });

        // trends: the words searched most, most first
        api.route("/search/recommends", c -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonElement e : store.getAsJsonArray("searches")) counts.merge(e.getAsJsonObject().get("kw").getAsString(), 1, Integer::sum);
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
            sorted.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray trends = new JsonArray();
            for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(5, sorted.size()))) {
                JsonObject t = new JsonObject();
                t.addProperty("name", e.getKey());
                trends.add(t);
            }
            JsonObject r = new JsonObject();
            r.add("trends", trends);
            return r;
        });
        // suggestions: the words, once in each service that has a business or a post holding them
        api.route("/search/keywords", c -> {
            String kw = c.need("kw");
            JsonArray data = new JsonArray();
            List<String> seen = new ArrayList<>();
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : store.getAsJsonArray("businesses")) {
                if (hasWords(businessText(api, e.getAsJsonObject()), kw)) hits.add(service(api, place(api, e.getAsJsonObject(), "service")));
            }
            for (JsonElement e : store.getAsJsonArray("posts")) {
                if (hasWords(postText(api, e.getAsJsonObject()), kw)) hits.add(service(api, str(e.getAsJsonObject(), "service")));
            }
            for (JsonObject s : hits) {
                if (s == null || seen.contains(s.get("_id").getAsString())) continue;
                seen.add(s.get("_id").getAsString());
                JsonObject suggest = new JsonObject();
                suggest.addProperty("text", kw);
                suggest.add("service", s);
                data.add(suggest);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            return r;
        });

        // businesses that hold the words, in the service, region and filters asked for; near lt/ln first,
        // and within dn metres of it when dn is given (the map's visible radius)
        api.route("/business/search", c -> {
            remember(store, c.get("kw"));
            String serviceId = c.get("si") != null ? c.get("si") : c.get("sidc") != null ? idOf(service(api, c.get("sidc"))) : null;
            JsonArray filters = c.get("filters") == null ? new JsonArray() : JsonParser.parseString(c.get("filters")).getAsJsonArray();
            Double lat = c.get("lt") == null ? null : Double.valueOf(c.get("lt"));
            Double lng = c.get("ln") == null ? null : Double.valueOf(c.get("ln"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : store.getAsJsonArray("businesses")) {
                JsonObject b = e.getAsJsonObject();
                if (str(b, "name").isEmpty()) continue;
                if (c.get("kw") != null && !hasWords(businessText(api, b), c.get("kw"))) continue;
                if (serviceId != null && !inTree(api, "services", place(api, b, "service"), serviceId)) continue;
                if (c.get("ri") != null && !inTree(api, "regions", place(api, b, "region"), c.get("ri"))) continue;
                if (!matchesFilters(api, b, filters)) continue;
                double[] point = pointOf(api, b);
                if (c.get("dn") != null && (point == null || lat == null
                        || distance(lat, lng, point[1], point[0]) > Double.parseDouble(c.get("dn")))) continue;
                found.add(b);
            }
            if (lat != null) found.sort(Comparator.comparingDouble(b -> {
                double[] p = pointOf(api, b);
                return p == null ? Double.MAX_VALUE : distance(lat, lng, p[1], p[0]);
            }));
            int limit = c.get("lm") == null ? 30 : Integer.parseInt(c.get("lm"));
            JsonArray data = new JsonArray();
            for (JsonObject b : page(found, c.get("pg"), limit)) data.add(businessView(api, b));
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.addProperty("limit", limit);
            r.addProperty("count", found.size());
            return r;
        });

        // two shapes: the posts of a business, hashtag or state ({data: posts, count}); else the search
        // (words, service si, filters, sort pair) as feed items ({data: [{type 0, post}]})
        api.route("/post/search", c -> {
            boolean ofOwner = c.get("bi") != null || c.get("bidc") != null || c.get("ht") != null || c.get("st") != null;
            if (ofOwner) return PostApi.ownerPosts(api, c);
            JsonArray filters = c.get("filters") == null ? new JsonArray() : JsonParser.parseString(c.get("filters")).getAsJsonArray();
            if (!ofOwner) remember(store, c.get("kw"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : store.getAsJsonArray("posts")) {
                JsonObject p = e.getAsJsonObject();
                if (c.get("bi") != null && !c.get("bi").equals(str(p, "business"))) continue;
                if (c.get("bidc") != null && !c.get("bidc").equals(str(p, "business"))
                        && !c.get("bidc").equals(str(api.find("businesses", str(p, "business")), "idc"))) continue;
                if (c.get("ht") != null && !(str(p, "title") + " " + str(p, "text")).contains("#" + c.get("ht"))) continue;
                // a status (st), -1 for all
                if (c.get("st") != null && !"-1".equals(c.get("st")) && !c.get("st").equals(str(p, "status"))) continue;
                if (c.get("kw") != null && !hasWords(postText(api, p), c.get("kw"))) continue;
                if (!ofOwner && c.get("si") != null && !inTree(api, "services", str(p, "service"), c.get("si"))) continue;
                if (!matchesFilters(api, p, filters)) continue;
                found.add(p);
            }
            found.sort(order(store, c.req));
            int limit = c.get("lm") == null ? 30 : Integer.parseInt(c.get("lm"));
            JsonArray data = new JsonArray();
            for (JsonObject p : page(found, c.get("pg"), limit)) {
                if (ofOwner) {
                    data.add(PostApi.postView(api, p, PostApi.userOf(api, c)));
                } else {
                    JsonObject item = new JsonObject();
                    item.addProperty("type", 0);
                    item.add("post", PostApi.postView(api, p, PostApi.userOf(api, c)));
                    data.add(item);
                }
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            if (ofOwner) r.addProperty("count", found.size());
            return r;
        });

        api.route("/filter/map", c -> {
            JsonObject r = new JsonObject();
            r.add("filters", store.getAsJsonArray("mapFilters"));
            return r;
        });

        // cities (tp 1), or the regions (tp 2) of the city pr
        api.route("/region/list", c -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("regions")) {
                JsonObject r = e.getAsJsonObject();
                if (c.get("tp") != null && r.get("type").getAsInt() != Integer.parseInt(c.get("tp"))) continue;
                if (c.get("pr") != null && !c.get("pr").equals(str(r, "parent"))) continue;
                data.add(api.region(r.get("_id").getAsString()));
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            return r;
        });
        // the nearest region (neighbourhood) to the point, in the city lc when given
        api.route("/region/ofLocation", c -> {
            JsonObject region = nearestRegion(api, Double.parseDouble(c.need("lt")), Double.parseDouble(c.need("ln")), c.get("lc"));
            JsonObject r = new JsonObject();
            r.add("region", region == null ? JsonNull.INSTANCE : api.region(region.get("_id").getAsString()));
            return r;
        });
        api.route("/region/address", c -> {
            JsonObject region = nearestRegion(api, Double.parseDouble(c.need("lt")), Double.parseDouble(c.need("ln")), null);
            if (region == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no address here");
            JsonObject city = api.find("regions", str(region, "parent"));
            JsonObject r = new JsonObject();
            r.addProperty("address", region.get("name").getAsString() + (city == null ? "" : ", " + city.get("name").getAsString()));
            return r;
        });
    }

    // ---- /feed/items, called by the core: posts near a point, the order asked for, the first page's extras

    /** Without lt/ln every post; with them, those whose region lies within FEED_RADIUS_M of the point. */
    static boolean nearPoint(ApiStub api, JsonObject post, Map<String, String> req) {
        if (req.get("lt") == null || req.get("ln") == null) return true;
        JsonObject region = api.find("regions", str(post, "region"));
        double[] p = region == null ? null : point(region.get("point"));
        return p != null && distance(Double.parseDouble(req.get("lt")), Double.parseDouble(req.get("ln")), p[1], p[0]) <= FEED_RADIUS_M;
    }

    /**
     * The order of a sort pair: the key of a feed sort item with one of its values (each value names a post
     * field, "-" first for descending), or a post field with asc or desc; newest first otherwise.
     */
    static Comparator<JsonObject> order(JsonObject store, Map<String, String> req) {
        String by = "-postAt";
        for (JsonElement e : store.getAsJsonArray("feedExtras")) {
            JsonObject sort = e.getAsJsonObject().getAsJsonObject("sort");
            if (sort == null || req.get(sort.get("key").getAsString()) == null) continue;
            for (JsonElement v : sort.getAsJsonArray("values")) {
                if (v.getAsJsonObject().get("value").getAsString().equals(req.get(sort.get("key").getAsString()))) {
                    by = v.getAsJsonObject().get("by").getAsString();
                }
            }
        }
        for (String field : new String[]{"price", "lkCount", "postAt"}) {
            if ("asc".equals(req.get(field))) by = field;
            if ("desc".equals(req.get(field))) by = "-" + field;
        }
        String field = by.replace("-", "");
        Comparator<JsonObject> asc = Comparator.comparing(p -> p.has(field) && p.get(field).getAsJsonPrimitive().isNumber()
                ? String.format(Locale.ROOT, "%020.3f", p.get(field).getAsDouble()) : str(p, field));
        return by.startsWith("-") ? asc.reversed() : asc;
    }

    /** The first page holds the store's feed extras (sort, slider, banner; each at its place) that name no service or the one asked for. */
    static void addFeedExtras(JsonObject store, String serviceId, JsonArray items) {
        JsonArray extras = store.getAsJsonArray("feedExtras");
        for (int i = 0; i < extras.size(); i++) {
            JsonObject extra = extras.get(i).getAsJsonObject().deepCopy();
            String only = str(extra, "service");
            if (!only.isEmpty() && !only.equals(serviceId)) continue;
            int at = Math.min(extra.has("at") ? extra.get("at").getAsInt() : 0, items.size());
            extra.remove("at");
            extra.remove("service");
            JsonArray withExtra = new JsonArray();
            for (int j = 0; j < items.size(); j++) {
                if (j == at) withExtra.add(extra);
                withExtra.add(items.get(j));
            }
            if (at == items.size()) withExtra.add(extra);
            while (items.size() > 0) items.remove(0);
            items.addAll(withExtra);
        }
    }

    // ---- views

    /** A business as search results hold it (JSearchBusinessDetail). */
    private static JsonObject businessView(ApiStub api, JsonObject b) {
        JsonObject v = b.deepCopy();
        JsonObject service = service(api, place(api, b, "service"));
        JsonObject region = api.find("regions", place(api, b, "region"));
        v.add("service", service == null ? JsonNull.INSTANCE : service);
        JsonArray services = new JsonArray();
        if (service != null) services.add(service);
        v.add("services", services);
        v.add("point", b.has("point") ? b.get("point") : placeOf(api, b).get("point"));
        v.add("region", region == null ? JsonNull.INSTANCE : api.region(region.get("_id").getAsString()));
        v.add("city", region == null ? JsonNull.INSTANCE : api.region(region.get("type").getAsInt() == 1 ? region.get("_id").getAsString() : str(region, "parent")));
        for (String key : new String[]{"address", "description"}) {
            if (!v.has(key)) v.addProperty(key, place(api, b, key));
        }
        if (!v.has("avatar")) v.add("avatar", new JsonObject());
        v.add("bots", new JsonArray());
        JsonObject user = new JsonObject();
        user.addProperty("_id", str(b, "owner"));
        user.add("businesses", new JsonArray());
        user.addProperty("email", "");
        user.addProperty("mobile", "");
        user.add("roles", new JsonArray());
        user.addProperty("status", 1);
        user.addProperty("balance", 0);
        v.add("user", user);
        v.addProperty("isProv", false);
        v.addProperty("status", 1);
        return v;
    }

    // ---- matching

    /** Every typed word is in the text, in any case. */
    private static boolean hasWords(String text, String words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!lower.contains(w)) return false;
        }
        return true;
    }

    private static String businessText(ApiStub api, JsonObject b) {
        JsonObject s = service(api, place(api, b, "service"));
        return str(b, "name") + " " + place(api, b, "description") + " " + (s == null ? "" : str(s, "name"));
    }

    private static String postText(ApiStub api, JsonObject p) {
        JsonObject s = api.find("services", str(p, "service"));
        JsonObject b = api.find("businesses", str(p, "business"));
        return str(p, "title") + " " + str(p, "text") + " " + (s == null ? "" : str(s, "name")) + " " + (b == null ? "" : str(b, "name"));
    }

    /**
     * The asked filters ({_id, values: [{value | minValue, maxValue}]}) against the values that a post or
     * business holds ({_id, value} in its filters, or in the store's filterValues under its id): each filter
     * must hold one of its values, a range by value inside it.
     */
    private static boolean matchesFilters(ApiStub api, JsonObject entity, JsonArray filters) {
        List<JsonObject> held = new ArrayList<>();
        if (entity.has("filters") && entity.get("filters").isJsonArray()) {
            for (JsonElement e : entity.getAsJsonArray("filters")) held.add(e.getAsJsonObject());
        }
        JsonObject table = api.store().getAsJsonObject("filterValues");
        if (table.has(str(entity, "_id"))) {
            for (JsonElement e : table.getAsJsonArray(str(entity, "_id"))) held.add(e.getAsJsonObject());
        }
        for (JsonElement f : filters) {
            String id = f.getAsJsonObject().get("_id").getAsString();
            boolean any = false;
            for (JsonElement w : f.getAsJsonObject().getAsJsonArray("values")) {
                JsonObject want = w.getAsJsonObject();
                if (want.has("point")) any = true;
                for (JsonObject h : held) {
                    if (!id.equals(str(h, "_id")) || !h.has("value")) continue;
                    long v = h.get("value").getAsLong();
                    if (want.has("minValue") || want.has("maxValue")) {
                        any |= (!want.has("minValue") || v >= want.get("minValue").getAsLong())
                                && (!want.has("maxValue") || v <= want.get("maxValue").getAsLong());
                    } else if (want.has("value")) {
                        any |= v == want.get("value").getAsLong();
                    }
                }
            }
            if (!any) return false;
        }
        return true;
    }

    /** The id, or an ancestor through "parent", is the wanted one. */
    private static boolean inTree(ApiStub api, String collection, String id, String wanted) {
        for (JsonObject o = api.find(collection, id); o != null; o = api.find(collection, str(o, "parent"))) {
            if (wanted.equals(o.get("_id").getAsString())) return true;
        }
        return false;
    }

    private static JsonObject nearestRegion(ApiStub api, double lat, double lng, String cityId) {
        JsonObject best = null;
        double bestDistance = REGION_RADIUS_M;
        for (JsonElement e : api.store().getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            double[] p = point(r.get("point"));
            if (r.get("type").getAsInt() != 2 || p == null || (cityId != null && !cityId.equals(str(r, "parent")))) continue;
            double d = distance(lat, lng, p[1], p[0]);
            if (d <= bestDistance) {
                best = r;
                bestDistance = d;
            }
        }
        return best;
    }

    // ---- store helpers

    /** A service by id or slug. */
    private static JsonObject service(ApiStub api, String idc) {
        for (JsonElement e : api.store().getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("_id").getAsString().equals(idc) || str(s, "slug").equals(idc)) return s;
        }
        return null;
    }

    /** Where a business is and what it does: its own field, else its profile's (its service: the first of its services). */
    private static String place(ApiStub api, JsonObject b, String key) {
        if (b.has(key) && b.get(key).isJsonPrimitive()) return b.get(key).getAsString();
        JsonObject profile = placeOf(api, b);
        if ("service".equals(key) && profile.has("services") && profile.getAsJsonArray("services").size() > 0) {
            return profile.getAsJsonArray("services").get(0).getAsString();
        }
        return str(profile, key);
    }

    private static JsonObject placeOf(ApiStub api, JsonObject b) {
        return PostApi.profile(api, b);
    }

    private static void remember(JsonObject store, String kw) {
        if (kw == null || kw.trim().isEmpty()) return;
        JsonObject search = new JsonObject();
        search.addProperty("kw", kw.trim().toLowerCase(Locale.ROOT));
        store.getAsJsonArray("searches").add(search);
    }

    private static <T> List<T> page(List<T> all, String pg, int limit) {
        int from = Math.min(all.size(), (pg == null ? 0 : Math.max(0, Integer.parseInt(pg) - 1)) * limit);
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    private static String idOf(JsonObject o) {
        return o == null ? "" : o.get("_id").getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** [lng, lat], or null. */
    private static double[] point(JsonElement e) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) return null;
        return new double[]{e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()};
    }

    private static double[] pointOf(ApiStub api, JsonObject b) {
        return point(b.has("point") ? b.get("point") : placeOf(api, b).get("point"));
    }

    /** Metres between two points on the earth (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
