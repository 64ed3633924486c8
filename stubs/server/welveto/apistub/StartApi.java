// Part of the API stand-in (see ApiStub): short links, service lookup, news, about us, push token,
// analytics reports and the ad support request, over the same store.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class StartApi {

    private StartApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        for (String key : new String[]{"shortLinks", "news", "analytics", "advSupportRequests"}) {
            if (!store.has(key)) store.add(key, new JsonArray());
        }

        // a short link's hash to the link it stands for; each resolve is counted
        api.route("/shortener/get", c -> {
            String hash = c.need("hash");
            for (JsonElement e : store.getAsJsonArray("shortLinks")) {
                JsonObject link = e.getAsJsonObject();
                if (!hash.equals(link.get("hash").getAsString())) continue;
                link.addProperty("visits", link.has("visits") ? link.get("visits").getAsInt() + 1 : 1);
                JsonObject r = new JsonObject();
                r.add("redirect", link.get("redirect"));
                return r;
            }
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no link " + hash);
        });

        // the news of the session's business, newest first, page pg (from 1) of lm items
        api.route("/news/list", c -> {
            List<JsonObject> news = newsOf(store, business(api, c));
            news.sort((a, b) -> date(b).compareTo(date(a)));
            int limit = Integer.parseInt(c.need("lm"));
            int from = Math.min((Integer.parseInt(c.need("pg")) - 1) * limit, news.size());
            JsonArray data = new JsonArray();
            for (JsonObject n : news.subList(from, Math.min(from + limit, news.size()))) {
                JsonObject item = n.deepCopy();
                item.remove("business");
                item.add("secondary", api.find("businesses", n.get("secondary").getAsString()));
                data.add(item);
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            return r;
        });
        // marks the business's news created up to ca (all of them without ca) seen; the business's count follows
        api.route("/news/seen", c -> {
            JsonObject business = business(api, c);
            Date until = c.get("ca") == null ? null : parse(c.get("ca"));
            int unseen = 0;
            for (JsonObject n : newsOf(store, business)) {
                if (until == null || !date(n).after(until)) n.addProperty("seen", true);
                if (!n.get("seen").getAsBoolean()) unseen++;
            }
            business.addProperty("news", unseen);
            return null;
        });

        api.route("/app/aboutUs", c -> store.get("aboutUs"));

        // the device's push token, kept on the session
        api.route("/session/setPushToken", c -> {
            if (c.session == null) throw new ApiStub.Refused(ApiStub.INVALID_SESSION, "start a session first");
            c.session.addProperty("pushToken", c.need("pt"));
            return null;
        });

        // the screens and events the app reports, in the order they come
        api.route("/analytic/action/send/screen", c -> report(store, c, "screen", null));
        api.route("/analytic/action/send/event", c ->
                report(store, c, "event", c.get("info") == null ? null : JsonParser.parseString(c.get("info"))));

        // a business owner asks for help with advertising: the request is kept, the answer is the support desk's contact
        api.route("/user/profile/advSupport", c -> {
            JsonObject request = new JsonObject();
            request.add("user", c.user().get("_id"));
            request.add("business", business(api, c).get("_id"));
            request.addProperty("createdAt", new SimpleDateFormat(FORMAT, Locale.ENGLISH).format(new Date()));
            store.getAsJsonArray("advSupportRequests").add(request);
            return store.get("advSupport");
        });
    }

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** The session's active business, else the first of its user's businesses. */
    private static JsonObject business(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        String id = c.session.has("business") ? c.session.get("business").getAsString()
                : user.getAsJsonArray("businesses").get(0).getAsString();
        return api.find("businesses", id);
    }

    private static List<JsonObject> newsOf(JsonObject store, JsonObject business) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("news")) {
            if (business.get("_id").equals(e.getAsJsonObject().get("business"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonElement report(JsonObject store, ApiStub.Call c, String kind, JsonElement info) {
        JsonObject r = new JsonObject();
        r.addProperty("kind", kind);
        r.addProperty("name", c.need("name"));
        if (info != null) r.add("info", info);
        if (c.session != null) r.add("session", c.session.get("_id"));
        store.getAsJsonArray("analytics").add(r);
        return null;
    }

    private static Date date(JsonObject news) {
        return parse(news.get("createdAt").getAsString());
    }

    private static Date parse(String s) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.ENGLISH).parse(s);
        } catch (ParseException e) {
            throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "bad date " + s);
        }
    }
}
