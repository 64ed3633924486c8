/*
 * Checks the buyer's order list, reached from the profile's orders button, and an order's detail.
 * orderShown waits for the detail screen to fill its price block and returns its view. One test
 * confirms that a sent order arrived and checks the store's status and delivery time. The other
 * opens an order whose post has no images.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.ordercart.OrderHistoryFragment;
import ir.welveto.app.app.ordercart.OrderInfoFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buyer's orders: ProfileFragment's row, the list, an order's detail and confirming delivery. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest extends ShopTestBase {

    private View orderShown() {
        // The wait holds until the price block has children, not just until the fragment's type
        // matches.
        waitFor("the order", () -> current() instanceof OrderInfoFragment
                && ((android.view.ViewGroup) current().requireView().findViewById(R.id.cvg_price_info)).getChildCount() > 0);
        return current().requireView();
    }

    @Test
    public void theBuyerConfirmsThatASentOrderArrived() {
        logIn("09121110002");
        click(current().requireView(), R.id.btn_profile_orders);
        assertEquals(OrderHistoryFragment.class, current().getClass());
        RecyclerView list = current().requireView().findViewById(ResourceIds.recyclerView);
        // Rows are found by the order's reference text.
        waitFor("the orders", () -> row(list, "1002") != null);
        assertTrue(texts(row(list, "1002")).contains("Sent"));
        assertTrue(texts(row(list, "1002")).contains("Sangak House"));

        row(list, "1002").performClick();
        idle();
        View order = orderShown();
        assertTrue(texts(order).toString(), texts(order).contains("Sent"));
        click(order, R.id.btn_order_received);
        // Confirming goes through the dialog's positive button, after which the list returns.
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("the order list again", () -> current() instanceof OrderHistoryFragment);

        // After confirming, the store's order holds status 3 and gains a "deliveredAt" field.
        assertEquals(3, inStore("orders", "_id", "ord-sara-2").get("status").getAsInt());
        assertTrue(inStore("orders", "_id", "ord-sara-2").has("deliveredAt"));
    }

    @Test
    public void anOrderOfAPostWithoutImagesIsListedAndOpens() {
        // the saffron cake's post
        withoutImages("post-3", () -> {
            logIn("09121110002");
            click(current().requireView(), R.id.btn_profile_orders);
            RecyclerView list = current().requireView().findViewById(ResourceIds.recyclerView);
            waitFor("the orders", () -> row(list, "1003") != null);
            row(list, "1003").performClick();
            idle();
            // An order of a post with no images is still listed, and its detail names the product.
            assertTrue(texts(orderShown()).contains("Saffron cake"));
        });
    }
}
