/*
 * Drives a purchase from the feed to the payment gateway and back to the app. cartWithLargeCakes
 * fills the cart, and payForTheCart walks the receiver and payment screens. payForTheCart ends by
 * reading the gateway page the app opened in a browser and returning the app link on that page.
 * The first test checks the store's payment and order for that link's token, then opens the link
 * while unpaid and again after marking the payment paid. The second test lowers the inventory
 * under a filled cart and expects the server's refusal with no new basket.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.buy.BuyInfoFragment;
import ir.welveto.app.app.buy.BuyPaymentInfoFragment;
import ir.welveto.app.app.buy.BuyReceiverFragment;
import ir.welveto.app.app.cart.CartFragment;
import ir.welveto.app.app.paymentstatus.PaymentStatusFragment;
import ir.welveto.app.start.AppStartDriver;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buy and pay: the cart, the receiver and address, the prices and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyAndPayTest extends ShopTestBase {

    /** From the feed to the cart: the large cake, this many. */
    private View cartWithLargeCakes(int count) {
        click(feedRow("Saffron cake"), R.id.btn_purchase);
        waitFor("the buy screen's options", () -> current() instanceof BuyInfoFragment
                && ((ViewGroup) current().requireView().findViewById(R.id.cvg_buy_filter)).getChildCount() > 0);
        View buy = current().requireView();
        // Tag "2" selects the large size, among the options the wait above made sure were drawn.
        buy.findViewWithTag("2").performClick();
        idle();
        // The quantity starts at one and each click on the view's first child adds one, so this
        // takes count − 1 clicks: count 2 gives one click, and count 1 or less gives none.
        for (int i = 1; i < count; i++) ((ViewGroup) buy.findViewById(R.id.quantity_view)).getChildAt(0).performClick();
        click(buy, R.id.btn_add_shopping_cart);
        // Adding to the cart must land on the cart screen, whose view is returned for the next
        // step.
        assertEquals(CartFragment.class, current().getClass());
        return current().requireView();
    }

    /** The gateway's page, as the browser that the app opened shows it, and the link back to the app on it. */
    private static String gatewayLinkBack() throws Exception {
        // Takes the next activity start that Robolectric recorded; null means the app started
        // none.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the gateway was not opened", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String html;
        // The page is fetched from the intent's URL and read whole as UTF-8.
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"(welveto://pay/[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1);
    }

    private String payForTheCart(View cart) throws Exception {
        // Each click is followed by a wait for the next screen or list, so no click lands on a
        // screen that is not yet shown.
        click(cart, R.id.btn_submit);
        waitFor("the receiver screen", () -> current() instanceof BuyReceiverFragment);
        RecyclerView receiver = current().requireView().findViewById(R.id.recyclerView);
        waitFor("the addresses", () -> row(receiver, "12 Shariati St.") != null);
        click(current().requireView(), R.id.btn_submit);
        waitFor("the payment screen", () -> current() instanceof BuyPaymentInfoFragment);
        View pay = current().requireView();
        RecyclerView info = laidOut(pay.findViewById(ResourceIds.rv_buy_pay_info));
        // The payment summary must name the seller before a payment method is chosen and
        // submitted.
        assertTrue(texts(info).toString(), texts(info).contains("Sangak House"));
        info.findViewById(ResourceIds.cvg_payment_method_parent).performClick();
        click(pay, ResourceIds.btn_submit);
        return gatewayLinkBack();
    }

    @Test
    public void theBuyerPaysOnTheGatewayStandInWhichLeadsBackUnpaid() throws Exception {
        logIn("09121110002");
        String back = payForTheCart(cartWithLargeCakes(2));

        // the store: one unpaid order to the bakery, two large cakes and the delivery, to Sara's address
        String token = back.substring("welveto://pay/".length(), back.indexOf('?'));
        JsonObject payment = inStore("payments", "token", token);
        assertFalse(payment.get("paid").getAsBoolean());
        // Two large cakes at 400,000 make 800,000, so 820,000 leaves 20,000 for the delivery.
        assertEquals(820000, payment.get("amount").getAsLong());
        JsonObject order = inStore("orders", "payment", token);
        assertEquals("biz-sangak", order.get("seller").getAsString());
        // While the payment is unpaid, the order's payment status holds 0.
        assertEquals(0, order.get("paymentStatus").getAsInt());
        assertEquals(2, order.getAsJsonArray("items").get(0).getAsJsonObject().get("count").getAsInt());
        assertEquals("12 Shariati St.", order.getAsJsonObject("address").get("address").getAsString());

        // the gateway's link back to the app: the payment's status, unpaid
        openLink(back);
        waitFor("the unpaid status", () -> current() instanceof PaymentStatusFragment
                && "Payment not made".equals(ownText(current().requireView(), ResourceIds.tv_payment_status)));
        // With the payment unpaid, the payment id line is hidden.
        assertEquals(View.GONE, current().requireView().findViewById(ResourceIds.tv_payment_id).getVisibility());

        // had the gateway taken the payment (only a test can say so), the same link shows it paid
        payment.addProperty("paid", true);
        openLink(back);
        waitFor("the paid status", () -> current() instanceof PaymentStatusFragment
                && "Payment successful".equals(ownText(current().requireView(), ResourceIds.tv_payment_status)));
        assertEquals(token, ownText(current().requireView(), ResourceIds.tv_payment_id));
    }

    @Test
    public void aQuantityPastTheInventoryIsRefusedWithTheServersMessage() {
        logIn("09121110002");
        View cart = cartWithLargeCakes(2);
        // meanwhile one large cake was sold elsewhere
        JsonObject large = null;
        // Finds the large size's entry among the cake post's inventory filters; the cart already
        // holds two of it.
        for (JsonElement e : inStore("posts", "_id", "post-3").getAsJsonArray("inventoryFilters")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals("inv-cake-large")) large = e.getAsJsonObject();
        }
        large.addProperty("inventory", 1);
        // The basket count before the refused submit, which must be unchanged afterwards.
        int baskets = store().getAsJsonArray("baskets").size();
        try {
            click(cart, R.id.btn_submit);
            waitFor("the refusal", () -> AppStartDriver.shownDialog() != null);
        } finally {
            // Set back in finally, so the inventory is restored even when the wait fails.
            large.addProperty("inventory", 2);
        }
        // The dialog carries the server's text naming the one left; the screen stays on the cart
        // and no basket is added.
        assertTrue(texts(AppStartDriver.shownDialog().getWindow().getDecorView()).contains("Only 1 of Saffron cake (Large) are left."));
        assertEquals(CartFragment.class, current().getClass());
        assertEquals(baskets, store().getAsJsonArray("baskets").size());
    }
}
