// Part of the API stand-in (see ApiStub): the chat, over the same store. Dialogs between two businesses (or a business and
// a bot, which only writes to it) and their messages are served on the Socket.IO side (SocketStub: dialog/dialog and dialog/message), with "not" events pushed
// to the sessions of the other side; finding or starting a dialog and media messages are REST paths.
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
import java.util.UUID;

final class ChatApi {

    static final int PAGE = 20;

    private final ApiStub api;
    private final JsonObject store;

    private ChatApi(ApiStub api) {
        this.api = api;
        this.store = api.store();
        for (String key : new String[]{"dialogs", "messages", "bots", "blocks"}) if (!store.has(key)) store.add(key, new JsonArray());
    }

    static void addTo(ApiStub api) {
        ChatApi chat = new ChatApi(api);
        SocketStub socket = api.socket();

        // the viewer's dialogs, newest first, in pages before "ca"; the pinned ones come apart with the first page
        socket.route("/dialog/dialog/list", c -> {
            String me = chat.me(c);
            String type = c.get("tp");
            String before = c.get("ca");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : chat.store.getAsJsonArray("dialogs")) {
                JsonObject d = e.getAsJsonObject();
                if (!chat.sides(d, me) || has(d, "removed", me)) continue;
                // a broadcast is listed for its business only: the requester sees the responses in its request
                if (d.get("type").getAsInt() == 2 && !me.equals(d.get("business").getAsString())) continue;
                if (type != null && !type.equals(d.get("type").getAsString())) continue;
                if (before != null && d.get("lastAt").getAsString().compareTo(before) >= 0) continue;
                mine.add(d);
            }
            mine.sort((a, b) -> b.get("lastAt").getAsString().compareTo(a.get("lastAt").getAsString()));
            JsonArray data = new JsonArray();
            JsonArray pinned = new JsonArray();
            for (JsonObject d : mine) {
                if (has(d, "pinned", me)) {
                    if (before == null) pinned.add(chat.view(d, me));
                } else if (data.size() < PAGE) data.add(chat.view(d, me));
            }
            JsonObject r = new JsonObject();
            r.add("data", data);
            r.add("pinned", pinned);
            return r;
        });
        socket.route("/dialog/dialog/pin", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            mark(d, "pinned", me, Boolean.parseBoolean(c.need("pn")));
            return chat.answer(d, me);
        });
        // the dialog leaves the viewer's list; the other side keeps it
        socket.route("/dialog/dialog/remove", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            mark(d, "removed", me, true);
            return chat.answer(d, me);
        });
        // mute ("mu", a date) or unmute (null)
        socket.route("/dialog/dialog/edit", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            if (!d.has("muted")) d.add("muted", new JsonObject());
            String mu = c.get("mu");
            if (mu == null || "null".equals(mu)) d.getAsJsonObject("muted").remove(me);
            else d.getAsJsonObject("muted").addProperty(me, mu);
            return chat.answer(d, me);
        });
        // the viewer has read up to "ca": its unread count drops, and the other side hears of it
        socket.route("/dialog/dialog/seen", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            int before = chat.unread(d, me);
            if (!d.has("seenAt")) d.add("seenAt", new JsonObject());
            String at = c.need("ca");
            JsonElement old = d.getAsJsonObject("seenAt").get(me);
            if (old == null || old.getAsString().compareTo(at) < 0) d.getAsJsonObject("seenAt").addProperty(me, at);
            int seen = before - chat.unread(d, me);
            JsonObject business = api.find("businesses", me);
            business.addProperty("newsD", Math.max(0, (business.has("newsD") ? business.get("newsD").getAsInt() : 0) - seen));
            String other = other(d, me);
            chat.notify(other, null, "dialog", "mSeen", chat.view(d, other));
            JsonObject r = new JsonObject();
            r.addProperty("news", business.get("newsD").getAsInt());
            r.addProperty("seen", seen);
            return r;
        });
        socket.route("/dialog/dialog/info", c -> {
            String me = chat.me(c);
            return chat.info(chat.dialog(c, me), me);
        });
        socket.route("/dialog/dialog/isTyping", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            String other = other(d, me);
            chat.notify(other, null, "dialog", "isTyping", chat.view(d, other));
            return new JsonObject();
        });
        // a page of messages, newest first, before "ca", with what the conversation screen shows about the other side
        socket.route("/dialog/message/list", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            String before = c.get("ca");
            List<JsonObject> page = new ArrayList<>();
            for (JsonObject m : chat.messages(d)) {
                if (before == null || m.get("createdAt").getAsString().compareTo(before) < 0) page.add(m);
            }
            page.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
            JsonArray data = new JsonArray();
            for (JsonObject m : page.subList(0, Math.min(PAGE, page.size()))) data.add(chat.messageView(m));
            JsonObject r = chat.info(d, me);
            r.add("data", data);
            return r;
        });
        socket.route("/dialog/message/send", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            int type = Integer.parseInt(c.need("tp"));
            JsonObject m = chat.newMessage(d, me, type, c.get("rt"));
            if (type == 0 && (c.get("tx") == null || c.get("tx").trim().isEmpty())) {
                throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the message is empty");
            }
            if (c.get("tx") != null) m.addProperty("tx", c.get("tx"));
            if (type == 4) {
                JsonArray point = new JsonArray();
                point.add(Double.parseDouble(c.need("ln")));
                point.add(Double.parseDouble(c.need("lt")));
                m.add("point", point);
            }
            if (type == 5) {
                if (api.find("posts", c.need("pi")) == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no post " + c.get("pi"));
                m.addProperty("post", c.get("pi"));
            }
            return chat.deliver(d, me, m);
        });
        // only the sender's own message; the other side is told
        socket.route("/dialog/message/remove", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            String id = c.need("mi");
            JsonObject m = api.find("messages", id);
            if (m == null || !d.get("_id").equals(m.get("dialog")) || m.has("removed")) {
                throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no message " + id);
            }
            if (!me.equals(m.get("from").getAsString())) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "not your message");
            m.addProperty("removed", true);
            String other = other(d, me);
            JsonObject data = new JsonObject();
            data.addProperty("type", "message");
            data.addProperty("event", "removed");
            data.addProperty("messageID", id);
            data.add("dialog", chat.view(d, other));
            chat.push(other, null, null, data);
            return chat.answer(d, me);
        });

        // the private dialog of the viewer with a business (by id, or by its slug "idc"), started when there is none
        api.route("/dialog/dialog/findOrCreate", c -> {
            String me = chat.me(c);
            JsonObject business = c.get("bi") != null ? api.find("businesses", c.get("bi")) : chat.bySlug(c.get("bidc"));
            if (business == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "business not found");
            String other = business.get("_id").getAsString();
            if (other.equals(me)) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "you can not chat with yourself");
            JsonObject d = chat.privateDialog(me, other);
            mark(d, "removed", me, false);
            return chat.answer(d, me);
        });
        // the user blocks (bl true) or unblocks a bot
        api.route("/bot/block", c -> {
            if (api.find("bots", c.need("bi")) == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no bot " + c.get("bi"));
            return PostApi.block(api, c, "bot", c.get("bi"));
        });
        // an image or voice message: the file part "ma" is kept by the core and served under /m/<hash>
        api.route("/dialog/message/send", c -> {
            String me = chat.me(c);
            JsonObject d = chat.dialog(c, me);
            int type = Integer.parseInt(c.need("tp"));
            if (type != 1 && type != 3) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "only images and voices are files");
            JsonObject m = chat.newMessage(d, me, type, c.get("rt"));
            JsonObject media = new JsonObject();
            media.addProperty("_id", newId());
            media.addProperty("hash", c.need("ma"));
            media.addProperty("type", type);
            media.addProperty("mimeType", type == 1 ? "image/jpeg" : "audio/m4a");
            JsonObject info = new JsonObject();
            if (c.get("voiceMetrics") != null) info.add("voiceMetrics", JsonParser.parseString(c.get("voiceMetrics")));
            if (type == 1) {
                // an image's size, which the conversation lays its bubble out by
                try {
                    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(api.uploads.get(c.get("ma"))));
                    if (image != null) {
                        info.addProperty("w", image.getWidth());
                        info.addProperty("h", image.getHeight());
                    }
                } catch (java.io.IOException e) {
                    throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the file can not be read");
                }
            }
            media.add("i", info);
            JsonArray list = new JsonArray();
            list.add(media);
            m.add("media", list);
            return chat.deliver(d, me, m);
        });

        // ---- safe payment: a seller (the business that was contacted) offers a deal in the conversation
        api.route("/safePayment/seller/activate", c -> {
            JsonObject business = api.find("businesses", chat.me(c));
            if (c.need("fullName").trim().length() < 3) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the name is too short");
            if (!c.need("cardNumber").matches("\\d{16}")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the card number must have 16 digits");
            JsonObject seller = new JsonObject();
            for (String key : new String[]{"fullName", "nationalCode", "cardNumber"}) seller.addProperty(key, c.need(key));
            business.add("safePayment", seller);
            return null;
        });
        api.route("/safePayment/seller/prepare", c -> {
            String me = chat.seller(c);
            chat.dialog(c.get("dialogID"), me);
            JsonObject config = chat.safePaymentConfig();
            JsonObject r = new JsonObject();
            r.addProperty("minPrice", config.get("minPrice").getAsString());
            r.addProperty("maxPrice", config.get("maxPrice").getAsString());
            r.add("shippingTypes", config.get("shippingTypes"));
            return r;
        });
        api.route("/safePayment/seller/commission", c -> {
            long price = chat.dealPrice(c);
            JsonObject r = new JsonObject();
            r.addProperty("commission", String.valueOf(chat.commission(price)));
            return r;
        });
        // the deal is kept unpaid and goes into the conversation as a message with its pay action
        api.route("/safePayment/seller/newDeal", c -> {
            String me = chat.seller(c);
            JsonObject d = chat.dialog(c.get("dialogID"), me);
            long price = chat.dealPrice(c);
            JsonObject deal = new JsonObject();
            deal.addProperty("_id", newId());
            deal.add("dialog", d.get("_id"));
            deal.addProperty("seller", me);
            deal.addProperty("buyer", other(d, me));
            for (String key : new String[]{"title", "description"}) deal.addProperty(key, c.need(key));
            deal.addProperty("price", price);
            deal.addProperty("commission", chat.commission(price));
            deal.addProperty("shippingType", Integer.parseInt(c.need("shippingType")));
            deal.addProperty("shippingTime", Integer.parseInt(c.need("shippingTime")));
            deal.addProperty("paid", false);
            if (!chat.store.has("deals")) chat.store.add("deals", new JsonArray());
            chat.store.getAsJsonArray("deals").add(deal);
            // the buyer pays the price on the shop's gateway stand-in (ShopApi), which takes no payment
            JsonObject payment = new JsonObject();
            payment.addProperty("token", newId());
            payment.addProperty("amount", price);
            payment.add("user", chat.ownerOf(deal.get("buyer").getAsString()));
            payment.addProperty("paid", false);
            payment.add("deal", deal.get("_id"));
            payment.addProperty("back", 0); // the way back from the gateway leads to the conversation
            if (!chat.store.has("payments")) chat.store.add("payments", new JsonArray());
            chat.store.getAsJsonArray("payments").add(payment);
            deal.add("payment", payment.get("token"));
            JsonObject m = chat.newMessage(d, me, 0, null);
            m.addProperty("tx", c.get("title") + ": " + price);
            m.addProperty("deal", deal.get("_id").getAsString());
            JsonObject pay = new JsonObject();
            pay.addProperty("name", "Pay " + price);
            pay.addProperty("url", api.baseUrl() + "/gateway/" + payment.get("token").getAsString());
            pay.addProperty("backColor", "2E7D32");
            pay.addProperty("textColor", "FFFFFF");
            JsonArray actions = new JsonArray();
            actions.add(pay);
            m.add("actions", actions);
            chat.deliver(d, me, m);
            return null;
        });
        // the seller does not want the safe payment banner in its conversations
        api.route("/safePayment/seller/bannerClosed", c -> {
            api.find("businesses", chat.me(c)).addProperty("safePaymentBannerClosed", true);
            return null;
        });

        // ---- service requests: a request goes to the businesses of its service near its point, each as a broadcast
        // dialog; what a business writes there is its response, and the requester accepts one as a private dialog
        // the app asks with no service, so the samples say what any request should tell
        api.route("/request/request/prepare", c -> {
            JsonObject r = new JsonObject();
            r.add("samples", chat.store.getAsJsonArray("requestSamples"));
            return r;
        });
        api.route("/request/request/create", c -> {
            String me = chat.me(c);
            JsonObject service = api.find("services", c.need("si"));
            if (service == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no service " + c.get("si"));
            if (c.need("dc").trim().isEmpty()) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the description is empty");
            JsonObject region = PostingApi.nearestRegion(api, Double.parseDouble(c.need("lt")), Double.parseDouble(c.need("ln")));
            JsonObject request = new JsonObject();
            request.addProperty("_id", newId());
            request.addProperty("requester", me);
            request.add("service", service.get("_id"));
            request.add("region", region.get("_id"));
            request.addProperty("description", c.get("dc").trim());
            request.addProperty("createdAt", now());
            request.addProperty("status", 1);
            if (c.get("ma") != null) {
                JsonObject media = new JsonObject();
                media.addProperty("_id", newId());
                media.addProperty("hash", c.get("ma"));
                media.addProperty("type", 0);
                media.addProperty("mimeType", "image/jpeg");
                JsonArray list = new JsonArray();
                list.add(media);
                request.add("media", list);
            }
            if (!chat.store.has("requests")) chat.store.add("requests", new JsonArray());
            chat.store.getAsJsonArray("requests").add(request);
            JsonObject own = chat.newDialog(1, me, me);
            own.add("request", request.get("_id"));
            request.add("dialog", own.get("_id"));
            chat.notify(me, null, "request", "submitted", chat.view(own, me));
            int sent = 0;
            for (JsonElement e : chat.store.getAsJsonArray("businesses")) {
                String target = e.getAsJsonObject().get("_id").getAsString();
                if (target.equals(me) || !chat.serves(target, service, region)) continue;
                JsonObject broadcast = chat.newDialog(2, target, me);
                broadcast.add("request", request.get("_id"));
                chat.notify(target, service.get("name").getAsString(), "request", "broadcast", chat.view(broadcast, target));
                sent++;
            }
            request.addProperty("sentTo", sent);
            JsonObject r = chat.store.getAsJsonObject("requestCompletion").deepCopy();
            r.addProperty("titleSent", r.get("titleSent").getAsString().replace("{count}", sent + (sent == 1 ? " business" : " businesses")));
            for (String key : new String[]{"animationSending", "animationSent"}) r.addProperty(key, api.baseUrl() + "/m/" + r.get(key).getAsString());
            r.add("request", chat.requestView(request, false));
            return r;
        });
        socket.route("/request/request/get", c -> {
            JsonObject r = new JsonObject();
            r.add("request", chat.requestView(chat.request(c.need("ri"), chat.me(c)), true));
            return r;
        });
        // the requester takes a business's response: their private dialog, which the business hears of
        socket.route("/request/response/accept", c -> {
            String me = chat.me(c);
            JsonObject request = chat.request(c.need("ri"), me);
            JsonObject broadcast = api.find("dialogs", c.need("br"));
            if (broadcast == null || !request.get("_id").equals(broadcast.get("request"))) {
                throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no response " + c.get("br"));
            }
            broadcast.addProperty("accepted", true);
            String business = broadcast.get("business").getAsString();
            JsonObject d = chat.privateDialog(me, business);
            mark(d, "removed", me, false);
            JsonObject data = new JsonObject();
            data.addProperty("type", "request");
            data.addProperty("event", "responseAccepted");
            data.add("dialog", chat.view(d, business));
            chat.push(business, null, null, data);
            return chat.answer(d, me);
        });
    }

    // ---- dialogs

    /** The private dialog of two businesses, started by the first when there is none. */
    JsonObject privateDialog(String me, String other) {
        for (JsonElement e : store.getAsJsonArray("dialogs")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("type").getAsInt() == 0 && sides(d, me) && sides(d, other)) return d;
        }
        return newDialog(0, me, other);
    }

    /** {dialog}: the answer (JResDialog) of the calls that change one. */
    JsonObject answer(JsonObject d, String me) {
        JsonObject r = new JsonObject();
        r.add("dialog", view(d, me));
        return r;
    }

    JsonObject newDialog(int type, String business, String second) {
        JsonObject d = new JsonObject();
        d.addProperty("_id", newId());
        d.addProperty("type", type);
        d.addProperty("business", business);
        d.addProperty("secondBusiness", second);
        d.addProperty("lastAt", now());
        store.getAsJsonArray("dialogs").add(d);
        return d;
    }

    // ---- service requests

    /** The business works in the service (or one under it) and in the request's city. */
    boolean serves(String business, JsonObject service, JsonObject region) {
        JsonObject place = PostApi.profile(api, api.find("businesses", business));
        if (!place.has("services") || str(place, "region") == null) return false;
        boolean inService = false;
        for (com.google.gson.JsonElement id : place.getAsJsonArray("services")) {
            for (JsonObject s = api.find("services", id.getAsString()); s != null && !inService; s = api.find("services", str(s, "parent"))) {
                inService = s.get("_id").equals(service.get("_id"));
            }
        }
        return inService && city(api.find("regions", str(place, "region"))).equals(city(region));
    }

    static String city(JsonObject region) {
        return str(region, "parent") != null ? str(region, "parent") : str(region, "_id");
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    JsonObject request(String id, String me) {
        JsonObject request = api.find("requests", id);
        if (request == null || !me.equals(request.get("requester").getAsString())) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no request " + id);
        return request;
    }

    /** A request as the app reads it (JRequest); with its responses, the broadcasts whose business wrote in them. */
    JsonObject requestView(JsonObject request, boolean withResponses) {
        JsonObject v = new JsonObject();
        for (String key : new String[]{"_id", "description", "createdAt", "status", "media"}) if (request.has(key)) v.add(key, request.get(key));
        v.add("service", api.find("services", request.get("service").getAsString()));
        v.add("region", api.region(request.get("region").getAsString()));
        JsonObject requester = api.find("businesses", request.get("requester").getAsString());
        JsonObject who = new JsonObject();
        who.add("_id", requester.get("_id"));
        who.add("name", requester.get("name"));
        v.add("requester", who);
        JsonArray responses = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("dialogs")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("type").getAsInt() != 2 || !request.get("_id").equals(d.get("request"))) continue;
            JsonArray messages = new JsonArray();
            for (JsonObject m : messages(d)) messages.add(messageView(m));
            if (messages.size() == 0) continue;
            JsonObject response = new JsonObject();
            response.add("_id", d.get("_id"));
            response.add("broadcast", broadcastView(d, request));
            response.add("messages", messages);
            response.add("createdAt", messages.get(0).getAsJsonObject().get("createdAt"));
            response.addProperty("status", d.has("accepted") ? 1 : 0);
            responses.add(response);
        }
        v.addProperty("responseCount", responses.size());
        if (withResponses) v.add("responses", responses);
        return v;
    }

    /** A broadcast dialog as its business reads it (JBroadcast). */
    JsonObject broadcastView(JsonObject d, JsonObject request) {
        JsonObject v = new JsonObject();
        v.add("_id", d.get("_id"));
        v.add("business", api.find("businesses", d.get("business").getAsString()));
        v.add("description", request.get("description"));
        JsonObject requester = new JsonObject();
        requester.add("name", api.find("businesses", request.get("requester").getAsString()).get("name"));
        v.add("requester", requester);
        JsonObject service = api.find("services", request.get("service").getAsString());
        v.add("service", service);
        v.add("title", service.get("name"));
        v.add("request", request.get("_id"));
        v.add("region", api.region(request.get("region").getAsString()));
        return v;
    }

    // ---- safe payment

    JsonObject safePaymentConfig() {
        return store.getAsJsonObject("safePayment");
    }

    /** The business acting as seller: it must have activated safe payment. */
    String seller(ApiStub.Call c) {
        String me = me(c);
        if (!api.find("businesses", me).has("safePayment")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "activate safe payment first");
        return me;
    }

    /** The deal's price, refused when it is outside the configured limits. */
    long dealPrice(ApiStub.Call c) {
        JsonObject config = safePaymentConfig();
        long price;
        try {
            price = Long.parseLong(c.need("price"));
        } catch (NumberFormatException e) {
            throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the price is not a number");
        }
        long min = config.get("minPrice").getAsLong();
        long max = config.get("maxPrice").getAsLong();
        if (price < min || price > max) {
            throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The price must be between " + min + " and " + max + ".");
        }
        return price;
    }

    long commission(long price) {
        return price * safePaymentConfig().get("commissionPercent").getAsLong() / 100;
    }

    JsonObject dialog(String id, String me) {
        JsonObject d = api.find("dialogs", id);
        if (d == null || !sides(d, me)) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no dialog " + id);
        return d;
    }

    // ---- dialogs and messages as each side sees them

    /** The business the session acts as: the one it switched to, else the user's first. */
    String me(ApiStub.Call c) {
        JsonObject user = c.user();
        if (c.session.has("business")) return c.session.get("business").getAsString();
        return user.getAsJsonArray("businesses").get(0).getAsString();
    }

    JsonObject dialog(ApiStub.Call c, String me) {
        return dialog(c.need("di"), me);
    }

    boolean sides(JsonObject d, String business) {
        return business.equals(d.get("business").getAsString()) || business.equals(str(d, "secondBusiness"));
    }

    static String other(JsonObject d, String me) {
        String first = d.get("business").getAsString();
        return me.equals(first) ? str(d, d.has("bot") ? "bot" : "secondBusiness") : first;
    }

    /** The other side of a dialog: a business, or a bot. */
    JsonObject side(String id) {
        JsonObject business = api.find("businesses", id);
        return business != null ? business : api.find("bots", id);
    }

    /** The owner of the business has blocked the other side (a business or a bot). */
    boolean blocks(String business, String other) {
        JsonElement owner = ownerOf(business);
        for (JsonElement e : store.getAsJsonArray("blocks")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("user").equals(owner) && other.equals(str(b, b.has("bot") ? "bot" : "business"))) return true;
        }
        return false;
    }

    JsonObject bySlug(String slug) {
        for (JsonElement e : store.getAsJsonArray("businesses")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("_id").getAsString().equals(slug) || b.has("idc") && b.get("idc").getAsString().equals(slug)) return b;
        }
        return null;
    }

    List<JsonObject> messages(JsonObject d) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (d.get("_id").equals(m.get("dialog")) && !m.has("removed")) out.add(m);
        }
        return out;
    }

    int unread(JsonObject d, String me) {
        JsonElement seen = d.has("seenAt") ? d.getAsJsonObject("seenAt").get(me) : null;
        int n = 0;
        for (JsonObject m : messages(d)) {
            if (!me.equals(m.get("from").getAsString())
                    && (seen == null || m.get("createdAt").getAsString().compareTo(seen.getAsString()) > 0)) n++;
        }
        return n;
    }

    /** A dialog as the app reads it (JDialog) for one side: "business" is that side, "secondBusiness" the other. */
    JsonObject view(JsonObject d, String me) {
        JsonObject other = side(other(d, me));
        JsonObject v = new JsonObject();
        v.add("_id", d.get("_id"));
        v.add("type", d.get("type"));
        v.addProperty("business", me);
        v.add(d.has("bot") ? "secondBot" : "secondBusiness", other);
        v.add("title", other.get("name"));
        JsonObject last = null;
        for (JsonObject m : messages(d)) {
            if (last == null || m.get("createdAt").getAsString().compareTo(last.get("createdAt").getAsString()) >= 0) last = m;
        }
        v.add("lMsg", last == null ? JsonNull.INSTANCE : messageView(last));
        v.addProperty("news", unread(d, me));
        v.add("lastAt", d.get("lastAt"));
        JsonElement mu = d.has("muted") ? d.getAsJsonObject("muted").get(me) : null;
        v.add("mu", mu == null ? JsonNull.INSTANCE : mu);
        v.addProperty("isPinned", has(d, "pinned", me));
        if (d.has("request")) {
            JsonObject request = api.find("requests", d.get("request").getAsString());
            if (d.get("type").getAsInt() == 1) v.add("request", requestView(request, false));
            else v.add("broadcast", broadcastView(d, request));
        }
        return v;
    }

    /** A message as the app reads it (JMessage): its sender as {_id, name}, a shared post as the post. */
    JsonObject messageView(JsonObject m) {
        JsonObject v = new JsonObject();
        v.add("_id", m.get("_id"));
        v.add("type", m.get("type"));
        if (m.has("tx")) v.add("text", m.get("tx"));
        v.add("createdAt", m.get("createdAt"));
        for (String key : new String[]{"media", "point", "actions"}) if (m.has(key)) v.add(key, m.get(key));
        if (m.has("post")) v.add("post", api.find("posts", m.get("post").getAsString()));
        if (m.has("replyTo")) {
            JsonObject to = api.find("messages", m.get("replyTo").getAsString());
            if (to != null) v.add("replyTo", messageView(to));
        }
        JsonObject sender = side(m.get("from").getAsString());
        JsonObject from = new JsonObject();
        from.add("_id", sender.get("_id"));
        from.add("name", sender.get("name"));
        v.add(api.find("bots", m.get("from").getAsString()) != null ? "bot" : "from", from);
        return v;
    }

    /** What the conversation screen shows about the other side (JResMessage without the messages). */
    JsonObject info(JsonObject d, String me) {
        String other = other(d, me);
        JsonObject r = new JsonObject();
        r.add(d.has("bot") ? "secondBot" : "secondBusiness", side(other));
        r.addProperty("isBlocked", blocks(me, other));
        r.addProperty("lastSeenStatus", online(other) ? 0 : 1);
        // the business that was contacted may sell to the other with safe payment, until it closes the banner
        JsonObject mine = api.find("businesses", me);
        boolean seller = me.equals(str(d, "secondBusiness")) && !mine.has("safePaymentBannerClosed");
        r.addProperty("safePaymentAvailable", seller);
        if (seller) {
            r.add("safePaymentTitle", safePaymentConfig().get("title"));
            r.add("safePaymentTerms", safePaymentConfig().get("terms"));
        }
        r.add("dialog", view(d, me));
        return r;
    }

    JsonObject newMessage(JsonObject d, String me, int type, String replyTo) {
        JsonObject m = new JsonObject();
        m.addProperty("_id", newId());
        m.add("dialog", d.get("_id"));
        m.addProperty("from", me);
        m.addProperty("type", type);
        m.addProperty("createdAt", now());
        if (replyTo != null && !replyTo.isEmpty()) {
            JsonObject to = api.find("messages", replyTo);
            if (to == null || !d.get("_id").equals(to.get("dialog"))) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "no message " + replyTo);
            m.addProperty("replyTo", replyTo);
        }
        return m;
    }

    /** Keeps the message, brings the dialog back to both lists, counts it unread for the other side and tells it. */
    JsonObject deliver(JsonObject d, String me, JsonObject m) {
        String other = other(d, me);
        if (d.has("bot")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "the bot takes no messages");
        if (blocks(other, me) || blocks(me, other)) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "this conversation is blocked");
        store.getAsJsonArray("messages").add(m);
        d.add("lastAt", m.get("createdAt"));
        d.remove("removed");
        JsonObject receiver = api.find("businesses", other);
        receiver.addProperty("newsD", (receiver.has("newsD") ? receiver.get("newsD").getAsInt() : 0) + 1);
        JsonObject sender = api.find("businesses", me);
        if (d.get("type").getAsInt() == 2) {
            // a business's response to a request: the requester's request dialog comes up with it
            JsonObject request = api.find("requests", d.get("request").getAsString());
            JsonObject own = api.find("dialogs", request.get("dialog").getAsString());
            own.add("lastAt", m.get("createdAt"));
            JsonObject data = new JsonObject();
            data.addProperty("type", "request");
            data.addProperty("event", "accepted");
            data.add("dialogID", own.get("_id"));
            data.add("request", requestView(request, false));
            data.addProperty("news", 1);
            data.add("lastAt", m.get("createdAt"));
            push(other, sender.get("name").getAsString(), m.has("tx") ? m.get("tx").getAsString() : "", data);
            return answer(d, me);
        }
        // both sides hear of it: the other side, and the sender's other sessions (or its screen, for a deal the server wrote)
        notify(other, sender.get("name").getAsString(), "dialog", "message", view(d, other));
        notify(me, sender.get("name").getAsString(), "dialog", "message", view(d, me));
        return answer(d, me);
    }

    void notify(String business, String title, String type, String event, JsonObject dialog) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("event", event);
        data.add("dialog", dialog);
        push(business, title, dialog.has("lMsg") && !dialog.get("lMsg").isJsonNull() && dialog.getAsJsonObject("lMsg").has("text")
                ? dialog.getAsJsonObject("lMsg").get("text").getAsString() : "", data);
    }

    /** A "not" event to every session whose user owns the business. */
    void push(String business, String title, String subtitle, JsonObject data) {
        JsonObject not = new JsonObject();
        not.addProperty("title", title == null ? "" : title);
        not.addProperty("subtitle", subtitle == null ? "" : subtitle);
        not.add("data", data);
        for (JsonObject session : sessionsOf(business)) api.socket().push(session, "not", not);
    }

    List<JsonObject> sessionsOf(String business) {
        List<JsonObject> out = new ArrayList<>();
        for (java.util.Map.Entry<String, JsonElement> e : store.getAsJsonObject("sessions").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            JsonObject user = s.has("user") ? api.find("users", s.get("user").getAsString()) : null;
            if (user != null && user.getAsJsonArray("businesses").contains(new com.google.gson.JsonPrimitive(business))) out.add(s);
        }
        return out;
    }

    /** The user who owns the business. */
    JsonElement ownerOf(String business) {
        for (JsonElement e : store.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.getAsJsonArray("businesses").contains(new com.google.gson.JsonPrimitive(business))) return user.get("_id");
        }
        return JsonNull.INSTANCE;
    }

    boolean online(String business) {
        for (JsonObject s : sessionsOf(business)) if (api.socket().connected(s)) return true;
        return false;
    }

    static boolean has(JsonObject d, String list, String business) {
        return d.has(list) && d.getAsJsonArray(list).contains(new com.google.gson.JsonPrimitive(business));
    }

    static void mark(JsonObject d, String list, String business, boolean on) {
        if (!d.has(list)) d.add(list, new JsonArray());
        JsonArray a = d.getAsJsonArray(list);
        a.remove(new com.google.gson.JsonPrimitive(business));
        if (on) a.add(business);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static long last;

    /** Now, in the app's date format (its time zone, as the app writes and reads it); each call a later time. */
    static synchronized String now() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(new Date(last));
    }
}
