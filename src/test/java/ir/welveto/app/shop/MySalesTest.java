/*
 * Checks the seller's side of orders. openNewSale logs in as the owner, switches to the business
 * and opens its sales. It then checks the row's validity line and opens the sale, waiting until
 * the accept button is visible. The tests accept and send a sale; reject one with a reason after a
 * refused submit without one; and open a sale whose post has no images. Each test reads the
 * resulting order in the store.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.mysells.MySellsFragment;
import ir.welveto.app.app.mysells.RejectOrderFragment;
import ir.welveto.app.app.mysells.SellInfoFragment;
import ir.welveto.app.app.mysells.SendOrderFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The seller's sales: ProfileFragment's row, a new order's detail, accepting and sending it, or rejecting it. */
@RunWith(RobolectricTestRunner.class)
public class MySalesTest extends ShopTestBase {

    /** Sangak House's seller opens a new sale from the list of new orders. */
    private View openNewSale(String idc) {
        logIn("09121110011");
        switchTo("Sangak House");
        click(current().requireView(), R.id.btn_profile_sells);
        assertEquals(MySellsFragment.class, current().getClass());
        RecyclerView list = current().requireView().findViewById(R.id.recyclerView);
        // The row is matched by "Reference ID " plus the given code, e.g. "Reference ID 1001".
        waitFor("the new sales", () -> row(list, "Reference ID " + idc) != null);
        // a new sale is valid until a day after the order: the time, then the day and month ("12:30 17 December")
        List<String> texts = texts(row(list, "Reference ID " + idc));
        // The pattern needs a two-digit hour and minute and a one- or two-digit day, in December.
        assertTrue(texts.toString(), texts.contains("Order valid until") && texts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d \\d{1,2} December")));
        row(list, "Reference ID " + idc).performClick();
        idle();
        // The wait holds until the accept button is visible on the sale screen.
        waitFor("the sale", () -> current() instanceof SellInfoFragment
                && current().requireView().findViewById(R.id.btn_accept_order).getVisibility() == View.VISIBLE);
        return current().requireView();
    }

    @Test
    public void theSellerAcceptsANewOrderAndSendsIt() {
        View sale = openNewSale("1001");
        assertTrue(texts(sale).toString(), texts(sale).contains("Fresh sangak bread"));
        click(sale, R.id.btn_accept_order);
        // Accepting reveals the send button, and the store then holds status 1.
        waitFor("the accepted sale", () -> sale.findViewById(R.id.btn_send).getVisibility() == View.VISIBLE);
        JsonObject order = inStore("orders", "_id", "ord-sara-1");
        assertEquals("accepted", 1, order.get("status").getAsInt());

        click(sale, R.id.btn_send);
        assertEquals(SendOrderFragment.class, current().getClass());
        View send = current().requireView();
        click(send, R.id.cvg_sent_type);
        pick("Post office");
        type(send, R.id.et_tracking_code, "PO-7731");
        click(send, R.id.btn_submit);
        // The send button is hidden once the send is done.
        waitFor("the sent sale", () -> current() instanceof SellInfoFragment
                && current().requireView().findViewById(R.id.btn_send).getVisibility() == View.GONE);

        // The same order object is read again after sending: status 2, the chosen "Post office"
        // kept as id "post", and the tracking code as typed.
        assertEquals("sent", 2, order.get("status").getAsInt());
        assertEquals("post", order.getAsJsonObject("sentType").get("id").getAsString());
        assertEquals("PO-7731", order.get("trackingCode").getAsString());
    }

    @Test
    public void theSellerRejectsANewOrderWithAReason() {
        // paid at 21:10 UTC on 16 December, which is 00:40 on the 17th in Tehran: the day shown is the day of the time shown
        inStore("orders", "_id", "ord-sara-4").addProperty("finalizedAt", "2026-12-16T21:10:00.000Z");
        View sale = openNewSale("1004");
        assertTrue(texts(sale).toString(), texts(sale).contains("00:40 17 December"));
        // a seller with no ways of sending still has the reasons to reject
        JsonElement sentTypes = store().getAsJsonObject("orderTypes").remove("sentTypes");
        click(sale, R.id.btn_reject_order);
        assertEquals(RejectOrderFragment.class, current().getClass());
        View reject = current().requireView();
        waitFor("the reasons", () -> reject.findViewById(ResourceIds.cvg_reject_type).getVisibility() == View.VISIBLE);
        store().getAsJsonObject("orderTypes").add("sentTypes", sentTypes);
        // Submitting with no reason picked leaves the order's status at 0.
        click(reject, ResourceIds.btn_submit);
        assertEquals("no reason, nothing sent", 0, inStore("orders", "_id", "ord-sara-4").get("status").getAsInt());

        click(reject, ResourceIds.cvg_reject_type);
        pick("Out of stock");
        type(reject, ResourceIds.et_description, "The oven is broken.");
        // With a reason and a note, the sale screen shows the reason, and the store holds status 4
        // with the reason's id "stock".
        click(reject, ResourceIds.btn_submit);
        waitFor("the rejected sale and its reason", () -> current() instanceof SellInfoFragment
                && "Out of stock".equals(text(current().requireView(), R.id.tv_reject_review_value)));
        JsonObject order = inStore("orders", "_id", "ord-sara-4");
        assertEquals("rejected", 4, order.get("status").getAsInt());
        assertEquals("stock", order.getAsJsonObject("rejectType").get("id").getAsString());
    }

    @Test
    public void aSaleOfAPostWithoutImagesIsListedAndOpens() {
        // the saffron cake's post
        withoutImages("post-3", () -> {
            // The sale of a post with no images is still listed, opens, and names its product.
            View sale = openNewSale("1003");
            assertTrue(texts(sale).toString(), texts(sale).contains("Saffron cake"));
        });
    }
}
