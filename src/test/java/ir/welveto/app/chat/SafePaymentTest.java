/*
 * Drives the safe-payment flow end to end, first from the seller's side and then from the buyer's.
 * The first test works the app's screens as the owner of "Sangak House". It activates safe
 * payment, checks that the form refuses bad amounts, and offers a 90000 deal to Sara. It then
 * checks the stored deal, the message that carries it, and that closing the banner is recorded.
 * The second test creates a deal over REST through an OwnerSocket. Sara then pays from the
 * conversation on the page the browser intent opens, and its return link must show an unpaid
 * safe-payment status. Every session is logged out before the class, after each test and after the
 * class.
 */
package ir.welveto.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.chat.ChatMessageFragment;
import ir.welveto.app.app.chat.auth.target.ChatMainFragment;
import ir.welveto.app.app.paymentstatus.PaymentStatusFragment;
import ir.welveto.app.app.safepayment.PreviewSafePaymentFragment;
import ir.welveto.app.app.safepayment.create.NewSafePaymentFragment;
import ir.welveto.app.app.safepayment.SafePaymentFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Safe payment from a conversation: the business that was contacted activates it and offers a deal to the customer. */
@RunWith(RobolectricTestRunner.class)
public class SafePaymentTest extends MainActivityTestBase {

    /**
     * Runs both before and after the class, so sessions left behind by other test classes cannot
     * leak in, and none leak out.
     */
    @BeforeClass
    @AfterClass
    public static void logOutEverySession() {
        ChatTest.logOutEverySession();
    }

    @After
    public void logOut() {
        // Leaves the app before the logout so that no screen is still using a session when it
        // ends.
        ChatTest.leaveTheApp();
        logOutEverySession();
    }

    boolean shows(String text) {
        // Null-safe on both the fragment and its view, so it can be polled by waitFor while
        // screens change. It matches whole texts, not substrings.
        return current() != null && current().getView() != null && ChatTest.texts(current().requireView()).contains(text);
    }

    static JsonObject dealOf(String dialog) {
        // With no "deals" array in the store yet it answers null, which the wait for a new deal
        // relies on.
        if (!store().has("deals")) return null;
        JsonObject found = null;
        for (JsonElement e : store().getAsJsonArray("deals")) {
            // No early exit: when several deals share a dialog, the last one in the array is
            // returned.
            if (dialog.equals(e.getAsJsonObject().get("dialog").getAsString())) found = e.getAsJsonObject();
        }
        return found;
    }

    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idles so the spinner's selection listener runs before the next step reads the form.
        idle();
    }

    @Test
    public void theSellerActivatesSafePaymentAndOffersADealInTheConversation() {
        logIn("09120000101");
        switchTo("Sangak House");
        select(MainActivity.TAB_CHAT);
        waitFor("the dialog list", () -> current() instanceof ChatMainFragment && shows("Sara"));
        View list = current().requireView().findViewById(R.id.recyclerView);
        View row = null;
        // Keeps the last row that shows "Sara". If no row matches, row stays null and the click
        // below fails.
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            if (ChatTest.texts(((android.view.ViewGroup) list).getChildAt(i)).contains("Sara")) row = ((android.view.ViewGroup) list).getChildAt(i);
        }
        row.findViewById(R.id.primary_layout_container).performClick();
        waitFor("the safe payment banner", () -> current() instanceof ChatMessageFragment
                && current().requireView().findViewById(R.id.cvg_safe_payment).getVisibility() == View.VISIBLE);

        click(current().requireView(), R.id.cvg_safe_payment);
        waitFor("the activation form", () -> current() instanceof SafePaymentFragment);
        View form = current().requireView();
        type(form, R.id.et_safe_payment_alias, "Reza Sangaki");
        type(form, R.id.et_safe_payment_credit_card, "6037991234567890");
        type(form, R.id.et_safe_payment_national_code, "0012345678");
        ((CheckBox) form.findViewById(R.id.cb_safe_payment)).setChecked(true);
        click(form, R.id.btn_safe_payment);
        waitFor("the deal form", () -> current() instanceof NewSafePaymentFragment);
        // The card number typed on the form must reach the business record in the store unchanged.
        assertEquals("6037991234567890", ChatTest.find("businesses", "biz-sangak").getAsJsonObject("safePayment").get("cardNumber").getAsString());

        View deal = current().requireView();
        // The shipping types arrive after the form opens, so the picks wait until the spinner
        // holds all three entries.
        waitFor("the shipping types", () -> ((Spinner) deal.findViewById(R.id.sp_shipping_type)).getCount() == 3);
        type(deal, R.id.et_product_name, "Two loaves");
        type(deal, R.id.et_product_description, "Fresh sangak bread");
        pick(deal.findViewById(R.id.sp_shipping_type), 1);
        pick(deal.findViewById(R.id.sp_shipping_time), 1);

        // no amount, an amount of zero, or past the limit that prepare gave, is refused on the form
        for (String refused : new String[]{"", "0", "60000000"}) {
            type(deal, R.id.et_product_price, refused);
            click(deal, R.id.btn_safe_payment);
            // Checked without waiting: a refused amount must leave the form on screen right after
            // the click.
            assertTrue(current() instanceof NewSafePaymentFragment);
        }
        type(deal, R.id.et_product_price, "90000");
        click(deal, R.id.btn_safe_payment);
        waitFor("the preview with its commission", () -> current() instanceof PreviewSafePaymentFragment
                && ChatTest.texts(current().requireView()).stream().anyMatch(t -> t.contains("2700")));

        click(current().requireView(), R.id.btn_submit_safe_payment);
        waitFor("the deal in the store", () -> dealOf("dlg-sara-sangak") != null);
        JsonObject kept = dealOf("dlg-sara-sangak");
        assertEquals(90000, kept.get("price").getAsLong());
        assertEquals("page-chat-sara", kept.get("buyer").getAsString());
        // A new deal starts unpaid.
        assertTrue(!kept.get("paid").getAsBoolean());
        waitFor("back in the conversation", () -> current() instanceof ChatMessageFragment);
        assertTrue("the deal went into the conversation", ChatTest.messagesOf("dlg-sara-sangak").stream()
                .anyMatch(m -> kept.get("_id").getAsString().equals(String.valueOf(m.has("deal") ? m.get("deal").getAsString() : null))));

        // the seller closes the banner: its conversations no longer offer safe payment
        JsonObject sangak = ChatTest.find("businesses", "biz-sangak");
        // The finally step removes the closed flag even when a wait or assertion fails, so later
        // tests that depend on that flag still find the banner open.
        try {
            waitFor("the banner", () -> current().requireView().findViewById(R.id.cvg_safe_payment).getVisibility() == View.VISIBLE);
            click(current().requireView(), R.id.btn_safe_payment_close);
            waitFor("the closed banner in the store", () -> sangak.has("safePaymentBannerClosed"));
            assertEquals(View.GONE, current().requireView().findViewById(R.id.cvg_safe_payment).getVisibility());
        } finally {
            sangak.remove("safePaymentBannerClosed");
        }
    }

    @Test
    public void theBuyerPaysADealOnTheGatewayStandInWhichLeadsBackUnpaid() throws Exception {
        // The deal is set up over REST as the seller, so this test starts directly from the
        // buyer's side.
        OwnerSocket seller = new OwnerSocket(ChatTest.SANGAK_OWNER, "biz-sangak", ChatTest::smsCode);
        try {
            seller.rest("/safePayment/seller/activate", "fullName=Reza+Sangaki&nationalCode=0012345678&cardNumber=6037991234567890");
            // A code of 0 in the answer marks the deal as created; the socket is closed whatever
            // happens.
            assertEquals(0, seller.rest("/safePayment/seller/newDeal", "dialogID=dlg-sara-sangak&title=Ten+loaves&description=Sangak"
                    + "&price=150000&shippingType=1&shippingTime=1").get("code").getAsInt());
        } finally {
            seller.close();
        }
        JsonObject deal = dealOf("dlg-sara-sangak");

        logIn(ChatTest.SARA);
        select(MainActivity.TAB_CHAT);
        waitFor("the dialog list", () -> current() instanceof ChatMainFragment && shows("Sangak House"));
        ViewGroup list = current().requireView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every row that shows "Sangak House", not only the first one.
            if (ChatTest.texts(list.getChildAt(i)).contains("Sangak House")) list.getChildAt(i).findViewById(R.id.primary_layout_container).performClick();
        }
        waitFor("the deal's pay button", () -> current() instanceof ChatMessageFragment && shows("Pay 150000"));
        ViewGroup messages = current().requireView().findViewById(R.id.recyclerView);
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (ChatTest.texts(messages.getChildAt(i)).contains("Pay 150000")) messages.getChildAt(i).findViewById(R.id.roundView_chat_hint_action).performClick();
        }
        // Lets the click's work finish so the started activity is recorded before it is read.
        idle();

        // Tapping pay starts an ACTION_VIEW intent. The test fetches its URL itself and checks
        // that the page shows the deal's amount.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String html;
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("Amount: 150000"));
        Matcher back = Pattern.compile("href=\"(welveto://pay/[^\"]+)\"").matcher(html);
        assertTrue(html, back.find());
        ChatTest.openLink(main, back.group(1));
        waitFor("the payment's status", () -> current() instanceof PaymentStatusFragment && shows("Payment not made"));
        // A deal's payment must offer a way back to the conversation and none to the cart.
        assertTrue("a deal's payment answers as a deal", shows("Safe payment") && shows("Back to the conversation") && !shows("Back to the cart"));
        JsonObject payment = null;
        for (JsonElement e : store().getAsJsonArray("payments")) {
            // JsonElement.equals compares values, so this finds the payment whose token is the
            // deal's payment field.
            if (e.getAsJsonObject().get("token").equals(deal.get("payment"))) payment = e.getAsJsonObject();
        }
        assertFalse(payment.get("paid").getAsBoolean());
        assertFalse(deal.get("paid").getAsBoolean());
        // its action leads back to the deal's conversation
        ((ViewGroup) current().requireView().findViewById(ResourceIds.cvg_payment_action)).getChildAt(0).performClick();
        waitFor("the conversation again", () -> current() instanceof ChatMessageFragment && shows("Pay 150000"));
    }
}
