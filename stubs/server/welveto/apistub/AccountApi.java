// Part of the API stand-in (see ApiStub): the account paths, log in by phone and SMS code, profile,
// settings, sessions and log out, over the same store.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

final class AccountApi {

    static final int WRONG_CODE = 1101;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        if (!store.has("sms")) store.add("sms", new JsonArray());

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
                store.getAsJsonArray("businesses").add(page);
                JsonArray businesses = new JsonArray();
                businesses.add(page.get("_id"));
                user.add("businesses", businesses);
                store.getAsJsonArray("users").add(user);
            }
            JsonObject session = session(c);
            session.add("user", user.get("_id"));
            JsonObject r = new JsonObject();
            r.add("session", api.sessionView(session));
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
