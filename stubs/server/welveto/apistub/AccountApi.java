// Part of the API stand-in (see ApiStub): the account paths, log in by phone and SMS code, profile,
// settings, sessions and log out, over the same store.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

final class AccountApi {

    /** A wrong code; none of 1101-1103 (too many attempts, timed out, blocked), after which the app leaves the code screen. */
    static final int WRONG_CODE = 1100;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The sign-up page that an invite leads to, with the business's refer code. */
    static final String INVITE_LINK = "https://site.example/register?type=user&ref=";

    private AccountApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        if (!store.has("sms")) store.add("sms", new JsonArray());
        // every business's refer code and invite text, which InviteFragment shares
        for (com.google.gson.JsonElement b : store.getAsJsonArray("businesses")) invite(store, b.getAsJsonObject());

        // the phone number (98...) is kept on the session, and the code goes out as the SMS: into the store, and printed
        api.route("/user/auth/knock", c -> {
            String mobile = c.need("mb");
            if (!mobile.matches("98\\d{10}")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "mobile number is not valid");
            session(c).addProperty("mobile", mobile);
            String code = String.valueOf(10000 + RANDOM.nextInt(90000));
            sendSms(store, mobile, code, "sms");
            JsonObject r = new JsonObject();
            r.addProperty("code", "");
            return r;
        });
        // the same code again, spoken by a call
        api.route("/user/auth/sayCode", c -> {
            String mobile = knocked(c);
            sendSms(store, mobile, lastCode(store, mobile), "call");
            return null;
        });
        api.route("/user/auth/login", c -> {
            String mobile = knocked(c);
            if (!c.need("cd").equals(lastCode(store, mobile))) throw new ApiStub.Refused(WRONG_CODE, "The code is not right.");
            JsonObject user = null;
            for (com.google.gson.JsonElement e : store.getAsJsonArray("users")) {
                if (mobile.equals(e.getAsJsonObject().get("mobile").getAsString())) user = e.getAsJsonObject();
            }
            if (user == null) {
                user = new JsonObject();
                user.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
                user.addProperty("mobile", mobile);
                user.addProperty("email", "");
                user.add("roles", new JsonArray());
                user.addProperty("status", 1);
                user.addProperty("balance", 0);
                // every user has a page of their own as the first of their businesses, nameless until the profile is filled in
                JsonObject page = new JsonObject();
                page.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
                // registering as a user gives the page the alias typed with the number (bn)
                page.addProperty("name", c.req.getOrDefault("bn", ""));
                page.add("owner", user.get("_id"));
                invite(store, page);
                store.getAsJsonArray("businesses").add(page);
                JsonArray businesses = new JsonArray();
                businesses.add(page.get("_id"));
                user.add("businesses", businesses);
                store.getAsJsonArray("users").add(user);
            }
            JsonObject session = session(c);
            session.add("user", user.get("_id"));
            // a log in starts on the user's own page
            session.remove("business");
            // a business signed up with the number comes as the form's fields (bs), and is made as /business/create makes one
            if (c.get("bs") != null) {
                createBusiness(api, api.new Call(ApiStub.fields(com.google.gson.JsonParser.parseString(c.get("bs")).getAsJsonObject()), session));
            }
            JsonObject r = new JsonObject();
            r.add("session", api.sessionView(session));
            return r;
        });
        api.route("/user/profile/get", c -> profile(api, c));
        // the alias (bn) names the user's own page, the first of their businesses
        api.route("/user/profile/edit", c -> {
            String alias = c.need("bn");
            JsonObject page = api.find("businesses", c.user().getAsJsonArray("businesses").get(0).getAsString());
            page.addProperty("name", alias);
            if (c.req.containsKey("referCode")) c.user().addProperty("referredBy", c.get("referCode"));
            return profile(api, c);
        });
        // the settings menu of the store, each value the user's own where they set one
        api.route("/user/profile/getSettings", c -> {
            JsonObject values = settings(c.user());
            JsonObject r = new JsonObject();
            r.add("menu", withValues(store.getAsJsonArray("settingsMenu"), values, ownsBusiness(api, c)));
            return r;
        });
        api.route("/user/profile/setSettings", c -> {
            JsonObject values = settings(c.user());
            for (java.util.Map.Entry<String, String> e : c.req.entrySet()) values.addProperty(e.getKey(), Integer.parseInt(e.getValue()));
            return null;
        });
        // the user's sessions: this one apart, the others paged (pg from 1, lm a page)
        api.route("/session/actives", c -> {
            String user = c.user().get("_id").getAsString();
            JsonArray others = new JsonArray();
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : store.getAsJsonObject("sessions").entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                if (s != c.session && s.has("user") && user.equals(s.get("user").getAsString())) others.add(activeView(s));
            }
            int limit = Integer.parseInt(c.need("lm"));
            int from = (Integer.parseInt(c.need("pg")) - 1) * limit;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(from + limit, others.size()); i++) page.add(others.get(i));
            JsonObject r = new JsonObject();
            r.add("session", activeView(c.session));
            r.add("sessions", page);
            return r;
        });
        // a terminated session is gone: its token is refused from then on
        api.route("/session/terminate", c -> {
            String user = c.user().get("_id").getAsString();
            String id = c.need("id");
            JsonObject sessions = store.getAsJsonObject("sessions");
            for (String device : sessions.keySet()) {
                JsonObject s = sessions.getAsJsonObject(device);
                if (id.equals(s.get("_id").getAsString()) && s.has("user") && user.equals(s.get("user").getAsString()) && s != c.session) {
                    sessions.remove(device);
                    return null;
                }
            }
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no such session");
        });
        api.route("/session/terminateAll", c -> {
            String user = c.user().get("_id").getAsString();
            JsonObject sessions = store.getAsJsonObject("sessions");
            for (String device : new java.util.ArrayList<>(sessions.keySet())) {
                JsonObject s = sessions.getAsJsonObject(device);
                if (s != c.session && s.has("user") && user.equals(s.get("user").getAsString())) sessions.remove(device);
            }
            return null;
        });
        api.route("/session/switchBusiness", c -> {
            String id = c.need("bi");
            if (!c.user().getAsJsonArray("businesses").contains(new com.google.gson.JsonPrimitive(id))) {
                throw new ApiStub.Refused(ApiStub.NOT_FOUND, "not your business");
            }
            c.session.addProperty("business", id);
            JsonObject r = new JsonObject();
            r.add("business", api.find("businesses", id));
            return r;
        });
        // the business is disabled and leaves the user's list; the session goes on as switchTo
        api.route("/business/disable", c -> {
            JsonArray businesses = c.user().getAsJsonArray("businesses");
            String id = c.need("bi");
            if (businesses.size() < 2 || !businesses.remove(new com.google.gson.JsonPrimitive(id))) {
                throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "this business can't be disabled");
            }
            api.find("businesses", id).addProperty("disabled", true);
            String to = c.req.getOrDefault("switchTo", businesses.get(0).getAsString());
            c.session.addProperty("business", businesses.contains(new com.google.gson.JsonPrimitive(to)) ? to : businesses.get(0).getAsString());
            JsonObject r = new JsonObject();
            r.add("business", api.find("businesses", c.session.get("business").getAsString()));
            return r;
        });
        // a new business of the user (the form of BBusinessUserRegister), the session's active business from now on
        api.route("/business/create", c -> {
            JsonObject r = new JsonObject();
            r.add("business", createBusiness(api, c));
            return r;
        });
        // the user's business bi takes the form's name, place, services, address and contact
        api.route("/business/edit", c -> {
            String id = c.need("bi");
            if (!c.user().getAsJsonArray("businesses").contains(new com.google.gson.JsonPrimitive(id))) {
                throw new ApiStub.Refused(ApiStub.NOT_FOUND, "not your business");
            }
            JsonObject business = api.find("businesses", id);
            fillBusiness(api, business, c);
            JsonObject r = new JsonObject();
            r.add("business", business);
            return r;
        });
        // the session stays, without its user
        api.route("/user/auth/logout", c -> {
            c.user();
            c.session.remove("user");
            c.session.remove("business");
            return null;
        });
    }

    /** JResUser: the user and the session's active business (else the user's own page). */
    private static JsonObject profile(ApiStub api, ApiStub.Call c) {
        JsonObject r = new JsonObject();
        r.add("user", api.userView(c.user()));
        r.add("business", activeBusiness(api, c));
        return r;
    }

    /** The session's active business, else the user's own page. */
    static JsonObject activeBusiness(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        return api.find("businesses", c.session.has("business") ? c.session.get("business").getAsString()
                : user.getAsJsonArray("businesses").get(0).getAsString());
    }

    /** A new business of the session's user from the form's fields, which becomes the session's active business. */
    private static JsonObject createBusiness(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        JsonObject business = new JsonObject();
        business.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        business.add("owner", user.get("_id"));
        business.addProperty("rvCount", 0);
        api.store().getAsJsonArray("businesses").add(business);
        fillBusiness(api, business, c);
        invite(api.store(), business);
        user.getAsJsonArray("businesses").add(business.get("_id"));
        c.session.add("business", business.get("_id"));
        return business;
    }

    /** The form's fields on the business; its profile (as businessProfiles holds it) for what JBusiness doesn't carry. */
    private static void fillBusiness(ApiStub api, JsonObject business, ApiStub.Call c) {
        JsonObject store = api.store();
        if (!store.has("businessProfiles")) store.add("businessProfiles", new JsonObject());
        String id = business.get("_id").getAsString();
        JsonObject profile = store.getAsJsonObject("businessProfiles").has(id) ? store.getAsJsonObject("businessProfiles").getAsJsonObject(id) : new JsonObject();
        store.getAsJsonObject("businessProfiles").add(id, profile);
        business.addProperty("name", c.need("nm"));
        JsonObject region = api.find("regions", c.need("ri"));
        if (region == null || api.find("regions", c.need("ci")) == null) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "choose the business's place");
        business.add("regionName", region.get("name"));
        profile.addProperty("city", c.get("ci"));
        profile.addProperty("region", c.get("ri"));
        JsonArray point = new JsonArray();
        point.add(Double.parseDouble(c.need("ln")));
        point.add(Double.parseDouble(c.need("lt")));
        profile.add("point", point);
        profile.addProperty("address", c.need("ad"));
        JsonArray services = new JsonArray();
        for (com.google.gson.JsonElement s : com.google.gson.JsonParser.parseString(c.need("sr")).getAsJsonArray()) {
            String service = s.getAsJsonObject().get("_id").getAsString();
            if (api.find("services", service) == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no service " + service);
            services.add(service);
        }
        if (services.size() == 0) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "choose the business's field");
        profile.add("services", services);
        for (String[] key : new String[][]{{"dc", "description"}, {"pn", "phone"}}) {
            if (c.get(key[0]) != null) profile.addProperty(key[1], c.get(key[0]));
        }
        if (c.get("nc") != null) c.user().addProperty("nationalCode", c.get("nc"));
        profile.addProperty("status", 1);
        profile.addProperty("isProv", false);
    }

    /**
     * The business's refer code (up to four letters of its name, else USER, and two digits that no other business's code
     * has) in the invite text it shares, kept as its referCode; a business that has one keeps it.
     */
    static void invite(JsonObject store, JsonObject business) {
        if (business.has("referCode")) return;
        String name = business.get("name").getAsString();
        String letters = name.toUpperCase(java.util.Locale.ENGLISH).replaceAll("[^A-Z0-9]", "");
        String prefix = letters.isEmpty() ? "USER" : letters.substring(0, Math.min(4, letters.length()));
        int n = Math.floorMod(business.get("_id").getAsString().hashCode(), 90);
        String code = prefix + (10 + n);
        for (int i = 1; i < 90 && taken(store, code); i++) code = prefix + (10 + (n + i) % 90);
        business.addProperty("referCode", (name.isEmpty() ? "Join me" : "Join " + name) + " on Welveto with my code " + code + ": " + INVITE_LINK + code);
    }

    private static boolean taken(JsonObject store, String code) {
        for (com.google.gson.JsonElement b : store.getAsJsonArray("businesses")) {
            JsonObject business = b.getAsJsonObject();
            if (business.has("referCode") && business.get("referCode").getAsString().endsWith("ref=" + code)) return true;
        }
        return false;
    }

    private static JsonObject settings(JsonObject user) {
        if (!user.has("settings")) user.add("settings", new JsonObject());
        return user.getAsJsonObject("settings");
    }

    /** The active business is one of the user's own, not their page. */
    private static boolean ownsBusiness(ApiStub api, ApiStub.Call c) {
        JsonArray businesses = c.user().getAsJsonArray("businesses");
        return c.session.has("business") && !businesses.get(0).equals(c.session.get("business"));
    }

    private static JsonArray withValues(JsonArray menu, JsonObject values, boolean owner) {
        JsonArray out = new JsonArray();
        for (com.google.gson.JsonElement e : menu) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (item.has("ownersOnly") && !owner) continue;
            String key = item.get("key").getAsString();
            if (values.has(key)) item.add("defaultValue", values.get(key));
            if (item.has("children")) item.add("children", withValues(item.getAsJsonArray("children"), values, owner));
            out.add(item);
        }
        return out;
    }

    /** JActiveSession */
    private static JsonObject activeView(JsonObject s) {
        JsonObject a = new JsonObject();
        a.add("_id", s.get("_id"));
        a.add("user", s.get("user"));
        a.addProperty("platform", s.has("platform") ? s.get("platform").getAsInt() : 0);
        a.add("device_name", s.get("dn"));
        a.addProperty("os_version", s.has("os") ? s.get("os").getAsString() : "");
        a.addProperty("updatedAt", s.has("updatedAt") ? s.get("updatedAt").getAsString() : "2026-01-01T00:00:00.000Z");
        return a;
    }

    private static JsonObject session(ApiStub.Call c) {
        if (c.session == null) throw new ApiStub.Refused(ApiStub.INVALID_SESSION, "start a session first");
        return c.session;
    }

    private static String knocked(ApiStub.Call c) {
        JsonObject s = session(c);
        if (!s.has("mobile")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "send the mobile number first");
        return s.get("mobile").getAsString();
    }

    private static void sendSms(JsonObject store, String mobile, String code, String by) {
        JsonObject sms = new JsonObject();
        sms.addProperty("mobile", mobile);
        sms.addProperty("code", code);
        sms.addProperty("by", by);
        store.getAsJsonArray("sms").add(sms);
        System.out.println("[api-stub] " + by + " to " + mobile + ": " + code);
    }

    /** The code last sent to this phone. */
    static String lastCode(JsonObject store, String mobile) {
        String code = null;
        for (com.google.gson.JsonElement e : store.getAsJsonArray("sms")) {
            JsonObject sms = e.getAsJsonObject();
            if (mobile.equals(sms.get("mobile").getAsString())) code = sms.get("code").getAsString();
        }
        return code;
    }
}
