/*
 * Checks the cart tab and the cart's contents and totals. The first test finds a login gate on the
 * cart tab while logged out, and the cart itself after logging in from that gate. The second test
 * adds a cake through the buy screen and a bread straight from the feed. It changes the bread's
 * count with the row buttons and checks the total after each step. It then pauses, stops and
 * restarts the app and finds the cake still in the cart.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.app.buy.BuyInfoFragment;
import ir.welveto.app.app.cart.CartFragment;
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The shopping cart: a post's buy button, the buy screen's options and quantity, tab 2, and a restart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest extends ShopTestBase {

    @Test
    public void aLogInFromTheCartsGateShowsTheCartOnTab2() {
        // The gate's view is kept for its login button.
        View gate = select(MainActivity.TAB_CART).requireView();
        assertEquals(ChatAuthenticationFragment.class, current().getClass());
        click(gate, R.id.btn_login);
        logIn("09121110002");
        assertEquals(CartFragment.class, select(MainActivity.TAB_CART).getClass());
    }

    @Test
    public void aCakeAndABreadGoIntoTheCartWhichChangesAndOutlivesARestart() {
        logIn("09121110002");

        // the cake has sizes: its buy button opens the buy screen
        click(feedRow("Saffron cake"), R.id.btn_purchase);
        waitFor("the buy screen's options", () -> current() instanceof BuyInfoFragment
                && ((ViewGroup) current().requireView().findViewById(R.id.cvg_buy_filter)).getChildCount() > 0);
        View buy = current().requireView();
        buy.findViewWithTag("2").performClick();  // Large: 400,000, two left
        idle();
        ViewGroup quantity = buy.findViewById(R.id.quantity_view);
        // The quantity starts at one, so this click makes two.
        quantity.getChildAt(0).performClick();
        quantity.getChildAt(0).performClick();  // no third: only two are left
        // 2 × 400,000 = 800,000.
        assertTrue(text(buy, R.id.tv_total_price), text(buy, R.id.tv_total_price).contains("800,000"));
        click(buy, R.id.btn_add_shopping_cart);
        assertEquals(CartFragment.class, current().getClass());

        // the bread has no options: its buy button puts one in the cart at once
        click(feedRow("Fresh sangak bread"), R.id.btn_purchase);
        View cart = select(MainActivity.TAB_CART).requireView();
        RecyclerView rows = cart.findViewById(R.id.rv_shopping_cart);
        idle();
        // One row for each product: the cake and the bread.
        assertEquals(2, rows.getAdapter().getItemCount());
        View cake = row(rows, "Saffron cake");
        assertEquals("2", text(cake, R.id.txt_basket_count));
        assertTrue(texts(cake).contains("Sangak House"));
        // 800,000 plus one bread makes 830,000, so a bread costs 30,000.
        assertTrue(ownText(cart, R.id.tv_total_price), ownText(cart, R.id.tv_total_price).contains("830,000"));

        click(row(rows, "Fresh sangak bread"), R.id.iv_add_cart);
        // 830,000 + 30,000 for the second bread.
        assertTrue(ownText(cart, R.id.tv_total_price), ownText(cart, R.id.tv_total_price).contains("860,000"));
        click(row(rows, "Fresh sangak bread"), R.id.iv_mines_cart);
        // Two removals from a count of two drop the row itself, and the total falls back to the
        // cakes' 800,000.
        click(row(rows, "Fresh sangak bread"), R.id.iv_mines_cart);
        assertNull(row(rows, "Fresh sangak bread"));
        assertTrue(ownText(cart, R.id.tv_total_price), ownText(cart, R.id.tv_total_price).contains("800,000"));

        // the app stops and starts again: the cart is still there
        Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        restart();
        // After the restart the list is looked up again on the new cart screen, where only the
        // cake's row remains.
        rows = select(MainActivity.TAB_CART).requireView().findViewById(R.id.rv_shopping_cart);
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(row(rows, "Saffron cake"));
    }
}
