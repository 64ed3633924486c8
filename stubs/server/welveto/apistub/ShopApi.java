// Part of the API stand-in (see ApiStub): the shop paths over the same store. Posts for the buy screen,
// the address book, the basket (prices, discounts and delivery computed from the store's posts), the
// payment gateway's stand-in page (it never pays: it sends the buyer back to welveto://pay/<token> unpaid),
// payment info, the buyer's orders and the seller's sales, and the user's wallet.
package welveto.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class ShopApi {

    /** An order's status, as JSell's TYPE_* constants number them. */
    static final int NEW = 0, ACCEPTED = 1, SENT = 2, DELIVERED = 3, REJECTED = 4;
    static final int ONLINE_PAYMENT = 1;
    static final int IPG_REQUESTED = 1;
    static final String DOCUMENT = "15";
    /** What the buyer reads of each status. */
    static final String[] STATES = {"Waiting for the seller", "Being prepared", "Sent", "Delivered", "Rejected by the seller"};
    /** What an order's date is, as the buyer's list shows it before the date. */
    static final String DATE_TITLE = "Ordered at";
    /** How long a new order waits for the seller (valid until its date plus this), and an accepted one for its sending. */
    static final long VALID_FOR = 24 * 3600000L;

    private ShopApi() {
    }

    static void addTo(ApiStub api) {
        JsonObject store = api.store();
        for (String key : new String[]{"addresses", "baskets", "orders", "payments"}) {
            if (!store.has(key)) store.add(key, new JsonArray());
        }


        // ---- the address book of the logged-in user

        api.route("/address/list", c -> {
            JsonObject user = c.user();
            JsonArray list = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("addresses")) {
                if (e.getAsJsonObject().get("user").equals(user.get("_id"))) list.add(addressView(api, e.getAsJsonObject()));
            }
            return list;
        });
        api.route("/address/create", c -> {
            JsonObject address = new JsonObject();
            address.addProperty("_id", newId());
            address.add("user", c.user().get("_id"));
            setAddress(api, address, c);
            store.getAsJsonArray("addresses").add(address);
            return null;
        });
        api.route("/address/edit", c -> {
            setAddress(api, ownAddress(api, c, c.need("addressId")), c);
            return null;
        });
        api.route("/address/remove", c -> {
            store.getAsJsonArray("addresses").remove(ownAddress(api, c, c.need("addressId")));
            return null;
        });

        // ---- the basket: submit the cart, see its prices, pay through the gateway

        api.route("/shop/basket/submit", c -> {
            JsonObject user = c.user();
            JsonArray sellers = new JsonArray();
            for (JsonElement s : JsonParser.parseString(c.need("sellers")).getAsJsonArray()) {
                JsonObject seller = s.getAsJsonObject();
                JsonArray items = new JsonArray();
                for (JsonElement i : seller.getAsJsonArray("items")) items.add(priced(api, i.getAsJsonObject()));
                JsonObject business = api.find("businesses", seller.get("business").getAsString());
                if (business == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The seller was not found.");
                JsonObject out = new JsonObject();
                out.add("business", business.get("_id"));
                out.add("items", items);
                out.addProperty("deliveryPrice", business.has("deliveryPrice") ? business.get("deliveryPrice").getAsLong() : 0);
                sellers.add(out);
            }
            JsonObject basket = new JsonObject();
            basket.addProperty("_id", newId());
            basket.add("user", user.get("_id"));
            basket.add("sellers", sellers);
            store.getAsJsonArray("baskets").add(basket);
            JsonObject r = new JsonObject();
            JsonObject b = new JsonObject();
            b.add("_id", basket.get("_id"));
            r.add("basket", b);
            return r;
        });
        api.route("/shop/basket/inquiry", c -> inquiry(api, basket(api, c), c));
        // the buyer's orders are made, one a seller, unpaid; the answer is the gateway's page for the payment
        api.route("/shop/basket/pay", c -> {
            JsonObject basket = basket(api, c);
            JsonObject prices = inquiry(api, basket, c);
            JsonObject address = ownAddress(api, c, c.need("addressID"));
            JsonObject payment = new JsonObject();
            payment.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            payment.add("amount", prices.get("totalPrice"));
            payment.add("user", c.user().get("_id"));
            payment.addProperty("paid", false);
            JsonArray orders = new JsonArray();
            for (JsonElement s : basket.getAsJsonArray("sellers")) {
                JsonObject order = order(api, c, s.getAsJsonObject(), address);
                order.add("payment", payment.get("token"));
                store.getAsJsonArray("orders").add(order);
                orders.add(order.get("_id"));
            }
            payment.add("orders", orders);
            store.getAsJsonArray("payments").add(payment);
            JsonObject r = new JsonObject();
            r.addProperty("deeplink", api.baseUrl() + "/gateway/" + payment.get("token").getAsString());
            return r;
        });
        // the gateway's page: it shows the amount and only leads back to the app, unpaid, past the payment's screens ("back", else 2)
        api.page("/gateway/", token -> {
            JsonObject payment = payment(api, token);
            if (payment == null) return null;
            return "<html><body><h1>Payment gateway (stand-in)</h1><p>Amount: " + payment.get("amount").getAsLong()
                    + "</p><p>This stand-in takes no payment.</p><a href=\"welveto://pay/" + token + "?back=" + (payment.has("back") ? payment.get("back").getAsInt() : 2) + "\">Back to the shop</a></body></html>";
        });
        api.route("/payment/info", c -> {
            JsonObject payment = payment(api, c.need("id"));
            if (payment == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The payment was not found.");
            boolean paid = payment.get("paid").getAsBoolean();
            boolean deal = payment.has("deal"); // a safe payment deal made in a conversation
            JsonObject r = new JsonObject();
            r.addProperty("success", paid);
            r.addProperty("title", paid ? "Payment successful" : "Payment not made");
            r.add("hash", payment.get("token"));
            r.addProperty("typeTitle", deal ? "Safe payment" : "Shop order");
            r.addProperty("typeDescription", deal ? (paid ? "The seller has your payment for the deal." : "The deal is kept; you can pay it from the conversation.")
                    : paid ? "The seller has your order." : "Your cart is kept; you can pay again.");
            r.addProperty("amount", payment.get("amount").getAsString());
            JsonArray actions = new JsonArray();
            JsonObject action = new JsonObject();
            // a deal leads back to its conversation; an unpaid cart's action only closes the screen, to Home
            action.addProperty("name", deal ? "Back to the conversation" : paid ? "My orders" : "Back to Home");
            action.addProperty("url", deal ? "welveto://chat?dialog=" + api.find("deals", payment.get("deal").getAsString()).get("dialog").getAsString()
                    : paid ? "welveto://profile/orders" : "");
            action.addProperty("backColor", "FF6D00");
            action.addProperty("textColor", "FFFFFF");
            actions.add(action);
            r.add("actions", actions);
            return r;
        });

        // ---- the buyer's orders

        api.route("/order/list", c -> {
            JsonObject user = c.user();
            JsonArray list = new JsonArray();
            for (JsonObject order : page(api, c, "buyer", user.get("_id"))) {
                list.add(orderView(api, order));
            }
            return list;
        });
        api.route("/order/get", c -> {
            JsonObject r = new JsonObject();
            r.add("order", orderView(api, buyersOrder(api, c)));
            return r;
        });
        // the buyer confirms that a sent order arrived
        api.route("/order/submitDeliver", c -> {
            JsonObject order = buyersOrder(api, c);
            step(order, SENT, DELIVERED, "deliveredAt");
            return null;
        });

        // ---- the seller's sales: paid orders of the session's business

        api.route("/merchant/order/list", c -> {
            JsonArray list = new JsonArray();
            for (JsonObject order : page(api, c, "seller", sellingBusiness(api, c).get("_id"))) list.add(sellView(api, order));
            return list;
        });
        api.route("/merchant/order/get", c -> {
            JsonObject r = new JsonObject();
            r.add("order", sellView(api, sellersOrder(api, c)));
            return r;
        });
        api.route("/merchant/order/prepare", c -> {
            sellingBusiness(api, c);
            return store.getAsJsonObject("orderTypes");
        });
        api.route("/merchant/order/accept", c -> {
            step(sellersOrder(api, c), NEW, ACCEPTED, "acceptedBySellerAt");
            return null;
        });
        api.route("/merchant/order/sentAt", c -> {
            JsonObject order = sellersOrder(api, c);
            JsonObject sentType = type(store, "sentTypes", c.need("sentType"));
            step(order, ACCEPTED, SENT, "sentAt");
            order.add("sentType", sentType);
            order.addProperty("trackingCode", c.get("dtc"));
            return null;
        });
        api.route("/merchant/order/reject", c -> {
            JsonObject order = sellersOrder(api, c);
            JsonObject rejectType = type(store, "rejectTypes", c.need("rejectType"));
            int status = order.get("status").getAsInt();
            if (status != NEW && status != ACCEPTED) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "A sent order cannot be rejected.");
            order.addProperty("status", REJECTED);
            order.addProperty("rejectedBySellerAt", now());
            order.add("rejectType", rejectType);
            order.addProperty("rejectDescription", c.get("description"));
            return null;
        });

        // ---- the business's documents: the types asked for, and the images uploaded for them (media of type 15)

        api.route("/business/document/list", c -> {
            JsonObject business = sellingBusiness(api, c);
            JsonArray documents = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("media")) {
                JsonObject m = e.getAsJsonObject();
                if (!DOCUMENT.equals(text(m, "ft")) || !business.get("_id").getAsString().equals(text(m, "fi"))) continue;
                JsonObject document = new JsonObject();
                document.add("_id", m.get("_id"));
                document.addProperty("documentType", Integer.parseInt(m.get("documentType").getAsString()));
                document.add("media", m);
                document.addProperty("status", m.has("status") ? m.get("status").getAsInt() : 0);
                documents.add(document);
            }
            JsonObject r = new JsonObject();
            r.add("documentTypes", store.getAsJsonArray("documentTypes"));
            r.add("documents", documents);
            return r;
        });

        // ---- the shop's payment gateway: the request to activate it, its balance from the sales, and withdrawals

        api.route("/shop/ipg/mine", c -> {
            JsonObject business = sellingBusiness(api, c);
            JsonObject r = new JsonObject();
            r.add("businessIPG", business.has("ipg") ? business.get("ipg") : JsonNull.INSTANCE);
            JsonObject iban = new JsonObject();
            iban.addProperty("freezeSymbol", true);
            iban.addProperty("ibanCharAccept", false);
            iban.addProperty("ibanSymbol", "IR");
            r.add("iban", iban);
            return r;
        });
        api.route("/shop/ipg/activate", c -> {
            JsonObject business = sellingBusiness(api, c);
            JsonObject user = c.user();
            String iban = c.need("iban");
            if (!iban.matches("IR\\d{24}")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The IBAN is not valid.");
            JsonObject ipg = new JsonObject();
            ipg.addProperty("_id", newId());
            for (String k : new String[]{"address", "email", "firstName", "lastName", "nationalCode", "phoneNumber", "postalCode"}) {
                ipg.addProperty(k, c.need(k));
            }
            ipg.addProperty("iban", iban);
            ipg.add("mobile", user.get("mobile"));
            ipg.addProperty("birthday", "");
            ipg.addProperty("status", IPG_REQUESTED);
            business.add("ipg", ipg);
            JsonObject r = new JsonObject();
            r.add("url", JsonNull.INSTANCE);
            return r;
        });
        api.route("/shop/ipg/balance", c -> balance(api, sellingBusiness(api, c)));
        api.route("/shop/ipg/withdraw", c -> {
            JsonObject business = sellingBusiness(api, c);
            long amount = Long.parseLong(c.need("amount"));
            if (amount <= 0) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The amount is not valid.");
            if (amount > balance(api, business).get("balance").getAsLong()) {
                throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The amount is more than the balance.");
            }
            if (!business.has("withdrawals")) business.add("withdrawals", new JsonArray());
            JsonObject w = new JsonObject();
            w.addProperty("amount", amount);
            w.addProperty("date", now());
            business.getAsJsonArray("withdrawals").add(w);
            return null;
        });
        addWallet(api);
    }

    /**
     * The user's wallet: its transactions (filtered by the last days, a shop or a kind of payment), bank cards,
     * and a cash-out of the balance to an IBAN.
     */
    private static void addWallet(ApiStub api) {
        JsonObject store = api.store();
        for (String key : new String[]{"transactions", "cards"}) {
            if (!store.has(key)) store.add(key, new JsonArray());
        }
        api.route("/user/transaction/list", c -> {
            JsonObject user = c.user();
            String since = c.get("dateType") == null ? "" : now(System.currentTimeMillis() - Long.parseLong(c.get("dateType")) * 86400000L);
            java.util.List<JsonObject> mine = new java.util.ArrayList<>();
            JsonArray shops = new JsonArray(), kinds = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("transactions")) {
                JsonObject t = e.getAsJsonObject();
                if (!t.get("user").equals(user.get("_id"))) continue;
                if (t.has("business")) {
                    JsonObject shop = new JsonObject();
                    shop.add("_id", t.get("business"));
                    shop.add("name", api.find("businesses", t.get("business").getAsString()).get("name"));
                    if (!shops.contains(shop)) shops.add(shop);
                }
                JsonObject kind = new JsonObject();
                kind.add("type", t.get("serviceType"));
                kind.add("name", t.get("serviceName"));
                if (!kinds.contains(kind)) kinds.add(kind);
                if (t.get("createdAt").getAsString().compareTo(since) < 0) continue;
                if (c.get("businessId") != null && !c.get("businessId").equals(text(t, "business"))) continue;
                if (c.get("serviceType") != null && !c.get("serviceType").equals(t.get("serviceType").getAsString())) continue;
                mine.add(0, t);
            }
            int from = (Integer.parseInt(c.get("pg") == null ? "1" : c.get("pg")) - 1) * PAGE;
            JsonArray list = new JsonArray();
            for (JsonObject t : mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE, mine.size()))) list.add(t);
            JsonArray dates = new JsonArray();
            for (int days : new int[]{7, 30, 365}) {
                JsonObject d = new JsonObject();
                d.addProperty("type", days);
                d.addProperty("name", "Last " + days + " days");
                dates.add(d);
            }
            JsonObject r = new JsonObject();
            r.add("userTransactions", list);
            r.add("serviceTypes", kinds);
            r.add("paidShops", shops);
            r.add("dateList", dates);
            return r;
        });
        api.route("/user/card/list", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("cards")) {
                JsonObject card = e.getAsJsonObject();
                if (card.get("user").equals(c.user().get("_id")) && !card.get("disabled").getAsBoolean()) list.add(card);
            }
            return list;
        });
        api.route("/user/card/create", c -> {
            JsonObject user = c.user();
            String number = c.need("cardNumber");
            if (!number.matches("\\d{16}")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The card number is not valid.");
            for (JsonElement e : store.getAsJsonArray("cards")) {
                JsonObject card = e.getAsJsonObject();
                if (card.get("user").equals(user.get("_id")) && !card.get("disabled").getAsBoolean()
                        && card.get("cardNumber").getAsString().equals(number)) {
                    throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "This card is already saved.");
                }
            }
            JsonObject card = new JsonObject();
            card.addProperty("_id", newId());
            card.add("user", user.get("_id"));
            card.addProperty("cardNumber", number);
            card.addProperty("createdAt", now());
            card.addProperty("disabled", false);
            store.getAsJsonArray("cards").add(card);
            return card;
        });
        api.route("/user/card/disable", c -> {
            JsonObject card = api.find("cards", c.need("cardId"));
            if (card == null || !card.get("user").equals(c.user().get("_id"))) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The card was not found.");
            card.addProperty("disabled", true);
            return null;
        });
        api.route("/user/transaction/prepare", c -> {
            c.user();
            JsonObject r = new JsonObject();
            r.addProperty("ibanSymbol", "IR");
            r.addProperty("ibanCharAccept", false);
            r.addProperty("freezeSymbol", true);
            r.addProperty("minAmount", MIN_CASH_OUT);
            return r;
        });
        api.route("/user/transaction/validation", c -> {
            long amount = cashOut(c);
            JsonObject r = new JsonObject();
            r.addProperty("title", "Cash out");
            r.addProperty("message", amount + " will be paid to " + c.need("iban") + " in " + c.need("name") + "'s name.");
            return r;
        });
        api.route("/user/transaction/withdraw", c -> {
            long amount = cashOut(c);
            JsonObject user = c.user();
            user.addProperty("balance", user.get("balance").getAsLong() - amount);
            JsonObject t = new JsonObject();
            t.addProperty("_id", newId());
            t.add("user", user.get("_id"));
            t.addProperty("amount", -amount);
            t.addProperty("cause", "Cash out to " + c.need("iban"));
            t.addProperty("hash", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            t.addProperty("type", 2);
            t.addProperty("serviceType", 2);
            t.addProperty("serviceName", "Cash out");
            t.addProperty("createdAt", now());
            store.getAsJsonArray("transactions").add(t);
            JsonObject r = new JsonObject();
            r.add("remainBalance", user.get("balance"));
            return r;
        });
    }

    static final long MIN_CASH_OUT = 10000;

    /** A cash-out's amount, refused below the least amount, past the user's balance or to a malformed IBAN. */
    private static long cashOut(ApiStub.Call c) {
        long amount = Long.parseLong(c.need("amount").replace(",", ""));
        c.need("name");
        c.need("nationalCode");
        if (amount < MIN_CASH_OUT) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The least amount is " + MIN_CASH_OUT + ".");
        if (amount > c.user().get("balance").getAsLong()) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The amount is more than the balance.");
        if (!c.need("iban").matches("IR\\d{24}")) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The IBAN is not valid.");
        return amount;
    }

    // ---- posts and prices

    /**
     * A cart line priced from the store: the inventory entry that matches its filters (or the post itself),
     * less the post's offer; refused past that entry's inventory.
     */
    private static JsonObject priced(ApiStub api, JsonObject item) {
        JsonObject post = api.find("posts", item.get("post").getAsString());
        if (post == null) throw new ApiStub.Refused(ApiStub.NOT_FOUND, "A post of the cart was not found.");
        JsonArray filters = item.has("filters") ? item.getAsJsonArray("filters") : new JsonArray();
        long price = post.get("price").getAsLong();
        int inventory = post.has("inventory") ? post.get("inventory").getAsInt() : 0;
        String variant = post.get("title").getAsString();
        if (post.has("inventoryFilters") && post.getAsJsonArray("inventoryFilters").size() > 0) {
            JsonObject entry = null;
            for (JsonElement e : post.getAsJsonArray("inventoryFilters")) {
                if (sameFilters(e.getAsJsonObject().getAsJsonArray("filters"), filters)) entry = e.getAsJsonObject();
            }
            if (entry == null) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, variant + " has no such option.");
            price = entry.get("price").getAsLong();
            inventory = entry.get("inventory").getAsInt();
            variant += " (" + filterNames(post, filters) + ")";
        }
        int count = item.get("count").getAsInt();
        if (count < 1) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The count of " + variant + " is not valid.");
        if (count > inventory) throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "Only " + inventory + " of " + variant + " are left.");
        long unit = post.has("offPrice") && !post.get("offPrice").isJsonNull()
                ? price * post.get("offPrice").getAsLong() / post.get("price").getAsLong() : price;
        JsonObject line = new JsonObject();
        line.add("post", post.get("_id"));
        line.add("filters", filters);
        line.addProperty("price", unit);
        line.addProperty("originalPrice", price);
        line.addProperty("count", count);
        return line;
    }

    private static boolean sameFilters(JsonArray a, JsonArray b) {
        if (a.size() != b.size()) return false;
        for (JsonElement x : a) {
            boolean found = false;
            for (JsonElement y : b) {
                found |= x.getAsJsonObject().get("_id").equals(y.getAsJsonObject().get("_id"))
                        && x.getAsJsonObject().get("value").getAsLong() == y.getAsJsonObject().get("value").getAsLong();
            }
            if (!found) return false;
        }
        return true;
    }

    private static String filterNames(JsonObject post, JsonArray filters) {
        StringBuilder names = new StringBuilder();
        for (JsonElement f : filters) {
            for (JsonElement pf : post.has("filters") ? post.getAsJsonArray("filters") : new JsonArray()) {
                JsonObject p = pf.getAsJsonObject();
                if (p.get("_id").equals(f.getAsJsonObject().get("_id"))
                        && p.get("value").getAsLong() == f.getAsJsonObject().get("value").getAsLong()) {
                    if (names.length() > 0) names.append(" / ");
                    names.append(p.get("name").getAsString());
                }
            }
        }
        return names.toString();
    }

    private static JsonObject basket(ApiStub api, ApiStub.Call c) {
        JsonObject basket = api.find("baskets", c.need("basketID"));
        if (basket == null || !basket.get("user").equals(c.user().get("_id"))) {
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The basket was not found.");
        }
        return basket;
    }

    /** The basket's prices: each seller's items and delivery, the discount of a known code, and the total. */
    private static JsonObject inquiry(ApiStub api, JsonObject basket, ApiStub.Call c) {
        long items = 0, offs = 0, delivery = 0;
        JsonArray sellersInfo = new JsonArray();
        for (JsonElement s : basket.getAsJsonArray("sellers")) {
            JsonObject seller = s.getAsJsonObject();
            for (JsonElement i : seller.getAsJsonArray("items")) {
                JsonObject line = i.getAsJsonObject();
                items += line.get("originalPrice").getAsLong() * line.get("count").getAsInt();
                offs += (line.get("originalPrice").getAsLong() - line.get("price").getAsLong()) * line.get("count").getAsInt();
            }
            delivery += seller.get("deliveryPrice").getAsLong();
            JsonObject info = new JsonObject();
            info.add("business", seller.get("business"));
            info.add("deliveryPrice", seller.get("deliveryPrice"));
            sellersInfo.add(info);
        }
        long total = items - offs + delivery;
        JsonObject r = new JsonObject();
        JsonArray info = new JsonArray();
        info.add(infoItem("Items", items));
        info.add(infoItem("Offers", offs));
        info.add(infoItem("Delivery", delivery));
        r.add("sellersInfo", sellersInfo);
        r.add("info", info);
        JsonArray methods = new JsonArray();
        JsonObject online = new JsonObject();
        online.addProperty("id", ONLINE_PAYMENT);
        online.addProperty("title", "Online payment");
        online.addProperty("action", "Pay online");
        methods.add(online);
        r.add("paymentMethods", methods);
        r.addProperty("totalPrice", total);
        r.add("discountInfo", JsonNull.INSTANCE);
        return r;
    }

    private static JsonObject infoItem(String title, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject payment(ApiStub api, String token) {
        for (JsonElement e : api.store().getAsJsonArray("payments")) {
            if (e.getAsJsonObject().get("token").getAsString().equals(token)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- orders

    private static JsonObject order(ApiStub api, ApiStub.Call c, JsonObject seller, JsonObject address) {
        JsonObject user = c.user();
        JsonObject order = new JsonObject();
        order.addProperty("_id", newId());
        order.addProperty("idc", String.valueOf(1000 + api.store().getAsJsonArray("orders").size() + 1));
        order.add("buyer", user.get("_id"));
        order.add("seller", seller.get("business"));
        order.add("items", seller.get("items"));
        order.add("deliveryPrice", seller.get("deliveryPrice"));
        order.addProperty("status", NEW);
        order.addProperty("paymentStatus", 0);
        JsonObject identity = c.get("identityInfo") == null ? new JsonObject() : JsonParser.parseString(c.get("identityInfo")).getAsJsonObject();
        order.add("identityInfo", identity);
        order.addProperty("description", c.get("description"));
        order.add("address", address.deepCopy());
        order.addProperty("date", now());
        return order;
    }

    private static final int PAGE = 10;

    /** One page (pg, from 1) of the orders whose field is the given id, newest first, of the status tp when given. */
    private static java.util.List<JsonObject> page(ApiStub api, ApiStub.Call c, String field, JsonElement id) {
        java.util.List<JsonObject> all = new java.util.ArrayList<>();
        String tp = c.get("tp");
        for (JsonElement e : api.store().getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get(field).equals(id)) continue;
            if ("seller".equals(field) && o.get("paymentStatus").getAsInt() != 1) continue;
            if (tp != null && !tp.isEmpty() && o.get("status").getAsInt() != Integer.parseInt(tp)) continue;
            all.add(0, o);
        }
        int from = (Integer.parseInt(c.get("pg") == null ? "1" : c.get("pg")) - 1) * PAGE;
        return all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
    }

    private static JsonObject buyersOrder(ApiStub api, ApiStub.Call c) {
        JsonObject order = api.find("orders", c.need("orderId"));
        if (order == null || !order.get("buyer").equals(c.user().get("_id"))) {
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The order was not found.");
        }
        return order;
    }

    /** The session's business, or the user's first one, when the user owns it. */
    private static JsonObject sellingBusiness(ApiStub api, ApiStub.Call c) {
        JsonObject user = c.user();
        JsonArray mine = user.getAsJsonArray("businesses");
        JsonElement id = c.session.has("business") && mine.contains(c.session.get("business")) ? c.session.get("business")
                : mine.size() > 0 ? mine.get(0) : null;
        JsonObject business = id == null ? null : api.find("businesses", id.getAsString());
        if (business == null) throw new ApiStub.Refused(ApiStub.UNAUTHORIZED, "Only a business sells.");
        return business;
    }

    private static JsonObject sellersOrder(ApiStub api, ApiStub.Call c) {
        JsonObject business = sellingBusiness(api, c);
        JsonObject order = api.find("orders", c.need("orderId"));
        if (order == null || !order.get("seller").equals(business.get("_id")) || order.get("paymentStatus").getAsInt() != 1) {
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The order was not found.");
        }
        return order;
    }

    /** Moves an order from one status to the next, with the time of the step; refused from any other status. */
    private static void step(JsonObject order, int from, int to, String at) {
        if (order.get("status").getAsInt() != from) {
            throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The order is not in the state for this step.");
        }
        order.addProperty("status", to);
        order.addProperty(at, now());
    }

    private static JsonObject type(JsonObject store, String kind, String id) {
        for (JsonElement e : store.getAsJsonObject("orderTypes").getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "Unknown " + kind + " " + id + ".");
    }

    /** What buyer and seller both see of an order: its items with their posts, the address and the prices. */
    private static JsonObject common(ApiStub api, JsonObject order) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"_id", "idc", "status", "paymentStatus", "identityInfo", "description", "date", "sentAt",
                "finalizedAt", "acceptedBySellerAt", "deliveredAt", "rejectedBySellerAt", "sentType"}) {
            if (order.has(k)) o.add(k, order.get(k));
        }
        o.addProperty("type", 1);
        if (order.has("rejectType")) {
            JsonObject review = new JsonObject();
            review.add("reject", order.get("rejectType"));
            review.add("description", order.get("rejectDescription"));
            o.add("review", review);
        }
        JsonArray items = new JsonArray();
        long sum = 0;
        for (JsonElement e : order.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject post = api.find("posts", line.get("post").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("_id", line.get("post").getAsString() + line.get("filters"));
            item.add("postInfo", PostApi.postView(api, post, null));
            JsonArray filters = new JsonArray();
            for (JsonElement f : line.getAsJsonArray("filters")) {
                for (JsonElement pf : post.has("filters") ? post.getAsJsonArray("filters") : new JsonArray()) {
                    if (pf.getAsJsonObject().get("_id").equals(f.getAsJsonObject().get("_id"))
                            && pf.getAsJsonObject().get("value").equals(f.getAsJsonObject().get("value"))) filters.add(pf);
                }
            }
            item.add("filters", filters);
            item.add("price", line.get("price"));
            item.add("count", line.get("count"));
            items.add(item);
            sum += line.get("price").getAsLong() * line.get("count").getAsInt();
        }
        o.add("items", items);
        JsonObject address = order.getAsJsonObject("address");
        o.add("city", regionView(api, address.get("city").getAsString()));
        o.add("region", regionView(api, address.get("region").getAsString()));
        o.add("addressText", address.get("address"));
        o.add("addressDescription", address.get("description"));
        o.add("postalCode", address.get("postalCode"));
        long delivery = order.get("deliveryPrice").getAsLong();
        JsonArray priceInfo = new JsonArray();
        priceInfo.add(infoItem("Items", sum));
        priceInfo.add(infoItem("Delivery", delivery));
        priceInfo.add(infoItem("Total", sum + delivery));
        o.add("priceInfo", priceInfo);
        o.addProperty("totalPrice", sum + delivery);
        o.addProperty("paymentMethodTitle", "Online payment");
        o.addProperty("paymentTitle", order.get("paymentStatus").getAsInt() == 1 ? "Paid online" : "Not paid");
        return o;
    }

    private static JsonObject orderView(ApiStub api, JsonObject order) {
        JsonObject o = common(api, order);
        o.add("seller", api.find("businesses", order.get("seller").getAsString()));
        o.addProperty("dateTitle", DATE_TITLE);
        o.addProperty("paperFactor", false);
        o.addProperty("deliveryTitle", order.get("paymentStatus").getAsInt() != 1 ? "Not paid" : STATES[order.get("status").getAsInt()]);
        return o;
    }

    private static JsonObject sellView(ApiStub api, JsonObject order) {
        JsonObject o = common(api, order);
        JsonObject buyer = api.find("users", order.get("buyer").getAsString());
        o.add("buyer", api.find("businesses", buyer.getAsJsonArray("businesses").get(0).getAsString()));
        o.addProperty("expireAt", now(time(order.get("date").getAsString()) + VALID_FOR));
        if (order.has("acceptedBySellerAt")) o.addProperty("deliveryExpireAt", now(time(order.get("acceptedBySellerAt").getAsString()) + VALID_FOR));
        return o;
    }

    /** Delivered paid sales make the balance, less what was withdrawn; paid sales on their way are blocked. */
    private static JsonObject balance(ApiStub api, JsonObject business) {
        long balance = 0, blocked = 0;
        for (JsonElement e : api.store().getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("seller").equals(business.get("_id")) || o.get("paymentStatus").getAsInt() != 1) continue;
            long total = o.get("deliveryPrice").getAsLong();
            for (JsonElement i : o.getAsJsonArray("items")) {
                total += i.getAsJsonObject().get("price").getAsLong() * i.getAsJsonObject().get("count").getAsInt();
            }
            int status = o.get("status").getAsInt();
            if (status == DELIVERED) balance += total;
            else if (status != REJECTED) blocked += total;
        }
        for (JsonElement w : business.has("withdrawals") ? business.getAsJsonArray("withdrawals") : new JsonArray()) {
            balance -= w.getAsJsonObject().get("amount").getAsLong();
        }
        JsonObject r = new JsonObject();
        r.addProperty("balance", balance);
        r.addProperty("blockedBalance", blocked);
        return r;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---- addresses

    private static JsonObject ownAddress(ApiStub api, ApiStub.Call c, String id) {
        JsonObject address = api.find("addresses", id);
        if (address == null || !address.get("user").equals(c.user().get("_id"))) {
            throw new ApiStub.Refused(ApiStub.NOT_FOUND, "The address was not found.");
        }
        return address;
    }

    private static void setAddress(ApiStub api, JsonObject address, ApiStub.Call c) {
        String city = c.need("cityId");
        String region = c.need("regionId");
        if (api.find("regions", city) == null || api.find("regions", region) == null) {
            throw new ApiStub.Refused(ApiStub.BAD_REQUEST, "The city or region is not known.");
        }
        address.addProperty("address", c.need("address"));
        address.addProperty("postalCode", c.need("postalCode"));
        address.addProperty("addressTitle", c.get("adTitle"));
        address.addProperty("description", c.get("description"));
        address.addProperty("city", city);
        address.addProperty("region", region);
        JsonArray point = new JsonArray();
        point.add(Double.parseDouble(c.need("ln")));
        point.add(Double.parseDouble(c.need("lt")));
        address.add("point", point);
    }

    private static JsonObject addressView(ApiStub api, JsonObject stored) {
        JsonObject a = stored.deepCopy();
        a.add("city", regionView(api, stored.get("city").getAsString()));
        a.add("region", regionView(api, stored.get("region").getAsString()));
        JsonObject user = api.find("users", stored.get("user").getAsString());
        a.add("business", user.getAsJsonArray("businesses").get(0));
        a.remove("user");
        return a;
    }

    private static JsonObject regionView(ApiStub api, String id) {
        JsonObject r = api.find("regions", id).deepCopy();
        r.remove("parent");
        return r;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static String now() {
        return now(System.currentTimeMillis());
    }

    static String now(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(at));
    }

    /** A stored date (as now writes it) in milliseconds. */
    static long time(String date) {
        try {
            return PostingApi.iso().parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad date " + date);
        }
    }
}
