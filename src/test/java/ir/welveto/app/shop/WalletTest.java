/*
 * Drives the wallet screens the way a user does, then checks both the screens and the records the
 * API kept in store(). openWallet logs in and waits for the transaction list. openCards goes on
 * from there to the bank cards. The tests build on these in order: the wallet must be open before
 * its card list or its cash-out can be reached. card() and inStore() read the store directly, so
 * each assertion about a card, a transaction or the balance checks what the server saved, not only
 * what the screen shows.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.bankcard.BankCardsFragment;
import ir.welveto.app.app.bankcard.CashOutFragment;
import ir.welveto.app.app.bankcard.TransactionListFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wallet: ProfileFragment's row, the transactions, the bank cards and a cash-out of the balance. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends ShopTestBase {

    /** Sara's wallet, with the refund of a rejected order in it, and her saved card. */
    private View openWallet() {
        logIn("09121110002");
        click(current().requireView(), R.id.btn_profile_wallet);
        assertEquals(TransactionListFragment.class, current().getClass());
        View wallet = current().requireView();
        // row returns null until the list has bound a row with that text, so waiting on it also
        // waits for the transactions to load. The refund row is one the store already holds for
        // this account.
        waitFor("the transactions", () -> row(wallet.findViewById(R.id.recyclerView), "Refund of order 1000") != null);
        return wallet;
    }

    private View openCards(View wallet) {
        click(wallet, R.id.btn_card_list);
        assertEquals(BankCardsFragment.class, current().getClass());
        View cards = current().requireView();
        // The saved card is matched in its dashed form, as the list shows it.
        waitFor("the saved card", () -> row(cards.findViewById(ResourceIds.recyclerView), "6037-9912-3456-7890") != null);
        return cards;
    }

    /**
     * Looks a card up in the store by its number in digits only, as the store keeps it, while the
     * screens show it in groups of four with dashes. Returns null when no card has that number.
     */
    private static JsonObject card(String number) {
        for (JsonElement e : store().getAsJsonArray("cards")) {
            if (e.getAsJsonObject().get("cardNumber").getAsString().equals(number)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void theUserSavesACardRemovesOneAndCashesOutTheBalance() {
        View wallet = openWallet();
        // Read before the cash-out so the end of the test can check that the server took exactly
        // the paid amount off it: with a balance of 120000, the expected value is 70000.
        long balance = userOf(main).get("balance").getAsLong();
        View cards = openCards(wallet);

        type(cards, ResourceIds.et_card_number, "6219-8610-1234-5678");
        click(cards, ResourceIds.btn_submit_card);
        RecyclerView list = cards.findViewById(ResourceIds.recyclerView);
        waitFor("the new card", () -> row(list, "6219-8610-1234-5678") != null);
        // A card saved from the form is kept with disabled set to false.
        assertFalse(card("6219861012345678").get("disabled").getAsBoolean());

        // The remove icon asks for confirmation first; pressing the dialog's positive button
        // confirms it.
        row(list, "6219-8610-1234-5678").findViewById(ResourceIds.tv_ic_remove).performClick();
        idle();
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        // Removing hides the card from the list, but the store keeps its record and only marks it
        // disabled, so card() still finds it below.
        waitFor("the card removed", () -> row(list, "6219-8610-1234-5678") == null);
        assertTrue(card("6219861012345678").get("disabled").getAsBoolean());

        // Back returns from the card list to the transactions, where the cash-out button is.
        main.onBackPressed();
        idle();
        click(current().requireView(), R.id.btn_cashOut);
        assertEquals(CashOutFragment.class, current().getClass());
        View cashOut = current().requireView();
        waitFor("the IBAN's symbol", () -> cashOut.findViewById(R.id.tv_iban_freezed_symbol).getVisibility() == View.VISIBLE);
        type(cashOut, R.id.et_name, "Sara Karimi");
        type(cashOut, R.id.et_national_code, "0012345678");
        type(cashOut, R.id.et_amount, "50000");
        // The IBAN is typed without a country prefix. The confirmation below must show it with IR
        // in front, and the transaction's cause uses the same prefixed form.
        type(cashOut, R.id.et_iban, "120170000000123456789012");
        click(cashOut, R.id.btn_submit);
        waitFor("the confirmation", () -> AppStartDriver.shownDialog() != null);
        // The failure message lists every text in the dialog, so a mismatch shows what was said
        // instead.
        assertTrue(texts(AppStartDriver.shownDialog().getWindow().getDecorView()).toString(),
                texts(AppStartDriver.shownDialog().getWindow().getDecorView()).contains("50000 will be paid to IR120170000000123456789012 in Sara Karimi's name."));
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        // Confirming sends the request; a second dialog then reports it received, and dismissing
        // that one returns to the transactions.
        waitFor("the cash-out done", () -> AppStartDriver.shownDialog() != null
                && texts(AppStartDriver.shownDialog().getWindow().getDecorView()).contains("Request received"));
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("the wallet again", () -> current() instanceof TransactionListFragment);

        assertEquals(balance - 50000, userOf(main).get("balance").getAsLong());
        // The paid transaction is found by its cause text and must hold the amount as a negative
        // number.
        JsonObject paid = inStore("transactions", "cause", "Cash out to IR120170000000123456789012");
        assertNotNull(paid);
        assertEquals(-50000, paid.get("amount").getAsLong());
    }

    @Test
    public void aMalformedCardNumberIsNotSent() {
        click(openWallet(), R.id.btn_card_list);
        View cards = current().requireView();
        // The card count before submitting; a rejected number must leave it unchanged.
        int saved = store().getAsJsonArray("cards").size();
        // Only twelve digits in three groups, short of the sixteen the check asks for, so the
        // screen shows a toast and sends nothing.
        type(cards, ResourceIds.et_card_number, "6219-8610-1234");
        click(cards, ResourceIds.btn_submit_card);
        assertEquals("Please enter a valid 16-digit card number", ShadowToast.getTextOfLatestToast());
        assertEquals(saved, store().getAsJsonArray("cards").size());
    }
}
