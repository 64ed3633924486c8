/*
 * Covers the seller's payment gateway: the activation form, its saved request, and cash-out from
 * the sales balance. openCashOut goes from the seller's sales screen, once the balance card shows,
 * to the cash-out screen. One test reads the terms, fills and submits the form, and checks both
 * the store and the reloaded form. Two tests try a withdrawal within the balance and one past it.
 * The last seeds a saved request and checks how its IBAN is shown.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.base.WebFragment;
import ir.welveto.app.app.cashout.CashOutFragment;
import ir.welveto.app.app.cashout.IpgActivationFragment;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.app.mysells.MySellsFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop gateway: the request to activate it, its balance from the sales, and cash-out through app/cashout/CashOutFragment. */
@RunWith(RobolectricTestRunner.class)
public class ShopGatewayTest extends ShopTestBase {

    private View openCashOut() {
        logIn("09121110011");
        switchTo("Sangak House");
        click(current().requireView(), R.id.btn_profile_sells);
        assertEquals(MySellsFragment.class, current().getClass());
        View sales = current().requireView();
        // The balance is tapped only once its card is visible.
        waitFor("the balance", () -> sales.findViewById(R.id.cvg_balance).getVisibility() == View.VISIBLE);
        click(sales, R.id.tv_balance);
        assertEquals(CashOutFragment.class, current().getClass());
        return current().requireView();
    }

    @Test
    public void theSellerAsksForTheShopGatewayAfterReadingItsTerms() {
        logIn("09121110011");
        switchTo("Sangak House");
        openLink("welveto://profile/ipgActivation");
        waitFor("the activation form", () -> current() instanceof IpgActivationFragment
                && current().requireView().findViewById(R.id.tv_iban_freezed_symbol).getVisibility() == View.VISIBLE);
        View form = current().requireView();
        TextView terms = form.findViewById(R.id.tv_accept_terms);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        idle();
        assertEquals(WebFragment.class, current().getClass());
        main.onBackPressed();
        idle();

        type(form, R.id.et_email, "sangak@mail.example");
        type(form, R.id.et_name, "Hassan");
        type(form, R.id.et_last_name, "Sangaki");
        type(form, R.id.et_national_code, "0012345679");
        // The IBAN is typed as digits only, and the store keeps it with "IR" in front:
        // "120170000000987654321098" becomes "IR120170000000987654321098".
        type(form, R.id.et_iban, "120170000000987654321098");
        type(form, R.id.et_address, "Tajrish square, Shemiran street");
        type(form, R.id.et_postal_code, "1965913511");
        type(form, R.id.et_phone, "02122712233");
        ((CheckBox) form.findViewById(R.id.cb_accept_terms)).setChecked(true);
        click(form, R.id.btn_submit);
        // The wait ends once the business record in the store gains an "ipg" object.
        waitFor("the request in the store", () -> inStore("businesses", "_id", "biz-sangak").has("ipg"));
        JsonObject ipg = inStore("businesses", "_id", "biz-sangak").getAsJsonObject("ipg");
        assertEquals("IR120170000000987654321098", ipg.get("iban").getAsString());
        assertEquals("Tajrish square, Shemiran street", ipg.get("address").getAsString());

        // the form again: the request as the stand-in keeps it
        main.onBackPressed();
        idle();
        openLink("welveto://profile/ipgActivation");
        // Reopening loads the saved request, recognised by the last name being filled back in.
        waitFor("the saved request", () -> current() instanceof IpgActivationFragment
                && "Sangaki".equals(((MyEditTextWithError) current().requireView().findViewById(R.id.et_last_name)).getText()));
    }

    @Test
    public void theSellerWithdrawsFromTheBalanceOfDeliveredSales() {
        View cashOut = openCashOut();
        // 50,000 is within the balance, so the screen returns to the sales and the store records
        // it as the first withdrawal.
        type(cashOut, ResourceIds.et_amount, "50000");
        click(cashOut, ResourceIds.btn_submit);
        waitFor("the sales again", () -> current() instanceof MySellsFragment);
        assertEquals(50000, inStore("businesses", "_id", "biz-sangak").getAsJsonArray("withdrawals").get(0).getAsJsonObject().get("amount").getAsLong());
    }

    @Test
    public void aWithdrawalPastTheBalanceIsRefused() {
        View cashOut = openCashOut();
        // 100,000,000 is past the balance, so the refusal's text shows in a dialog and the
        // cash-out screen stays.
        type(cashOut, ResourceIds.et_amount, "100000000");
        click(cashOut, ResourceIds.btn_submit);
        waitFor("the refusal", () -> AppStartDriver.shownDialog() != null);
        assertTrue(texts(AppStartDriver.shownDialog().getWindow().getDecorView()).contains("The amount is more than the balance."));
        assertEquals(CashOutFragment.class, current().getClass());
    }

    @Test
    public void theSavedRequestShowsItsIbanAfterTheSymbolOnly() {
        // the request as the stand-in keeps it after a save: the IBAN with its "IR"
        JsonObject sangak = inStore("businesses", "_id", "biz-sangak");
        // The request is seeded on the business record as after a save, with "IR" in the IBAN.
        sangak.add("ipg", JsonParser.parseString("{\"_id\": \"ipg-sangak\", \"address\": \"Tajrish square\", \"birthday\": \"\","
                + " \"email\": \"sangak@mail.example\", \"firstName\": \"Hassan\", \"lastName\": \"Sangaki\", \"mobile\": \"989121110011\","
                + " \"nationalCode\": \"0012345679\", \"phoneNumber\": \"02122712233\", \"postalCode\": \"1965913511\","
                + " \"iban\": \"IR120170000000987654321098\", \"status\": 1}"));
        try {
            logIn("09121110011");
            switchTo("Sangak House");
            openLink("welveto://profile/ipgActivation");
            waitFor("the saved request", () -> current() instanceof IpgActivationFragment
                    && "Sangaki".equals(((MyEditTextWithError) current().requireView().findViewById(R.id.et_last_name)).getText()));
            // the form shows "IR" in its own label, so the field holds the digits only
            assertEquals("120170000000987654321098", ((MyEditTextWithError) current().requireView().findViewById(R.id.et_iban)).getText());
        } finally {
            // The seeded request is removed in finally, even when an assertion fails.
            sangak.remove("ipg");
        }
    }
}
