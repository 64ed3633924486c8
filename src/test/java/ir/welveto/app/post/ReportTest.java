/*
 * Reports a post, a business and an order through the report reasons screen, and checks the single
 * report the store keeps for each. report picks a reason row and waits through shown for the
 * description dialog's view. It then types the words and submits. reportOf waits for a report with
 * exactly those words and asserts there is only one. Each kept report carries a type code in ft
 * and the reported item's id in fi: the tests expect 2 for a post, 1 for a business and 7 for an
 * order. Each test logs in with its own number first.
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.events.post.PostSelectionMenuFragment;
import ir.welveto.app.app.ordercart.OrderInfoFragment;
import ir.welveto.app.app.reportmenu.ReportDescriptionDialogFragment;
import ir.welveto.app.app.reportmenu.ReportMenuFragment;

import ir.welveto.app.start.AppStartDriver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reports from the post menu, the business profile and an order's detail: the reasons, then the words, kept by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends PostTestBase {

    /**
     * shown searches the fragments of the current fragment's parent manager, so it finds dialogs
     * and menus added beside the current screen. A fragment counts only once its view exists.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        // An Object array holds the result because a generic T[] cannot be created and the lambda
        // can only capture effectively final locals.
        Object[] found = new Object[1];
        waitFor("a " + type.getSimpleName(), () -> {
            // When several fragments match, the last one in the manager's list is kept.
            for (Fragment f : current().getParentFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Picks the reason on the report screen and sends the words with it. */
    private void report(String reason, String words) {
        rowOf(R.id.rv_report, reason).performClick();
        View dialog = shown(ReportDescriptionDialogFragment.class).requireView();
        type(dialog, R.id.et_reportDescription, words);
        click(dialog, R.id.btn_submit);
    }

    private JsonObject reportOf(String words) {
        waitFor("the report", () -> !entries("reports", "text", words).isEmpty());
        List<JsonObject> kept = entries("reports", "text", words);
        // Exactly one is required, so a report stored twice fails the test.
        assertEquals(1, kept.size());
        return kept.get(0);
    }

    @Test
    public void aPostIsReportedFromItsMenuForANestedReason() {
        logIn("09121110005");
        openLink("welveto://posts/post-3");
        // The post screen's fragment is kept so the end of the test can check that this very
        // instance is shown again.
        Fragment post = current();
        rowOf(R.id.recyclerView, "Saffron cake").findViewById(ResourceIds.arrow_icon).performClick();
        click(shown(PostSelectionMenuFragment.class).requireView(), ResourceIds.report_post_container);
        waitFor("the report reasons", () -> current() instanceof ReportMenuFragment);
        // This reason opens a second level of reasons instead of the description dialog.
        rowOf(R.id.rv_report, "Wrong information").performClick();
        waitFor("the reasons under it", () -> current() instanceof ReportMenuFragment
                && texts(current().requireView()).contains("The price"));
        report("The price", "The cake costs 300,000 in the shop.");

        JsonObject kept = reportOf("The cake costs 300,000 in the shop.");
        assertEquals(2, kept.get("ft").getAsInt());
        assertEquals("post-3", kept.get("fi").getAsString());
        // section holds the id of the nested reason that was picked.
        assertEquals("rr-price", kept.get("section").getAsString());

        // the success dialog's button leaves both levels of reasons for the post
        waitFor("the success dialog", () -> AppStartDriver.shownDialog() != null);
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        idle();
        // assertSame compares instances, so a newly created post screen would fail even if it were
        // of the same type.
        assertSame(post, current());
    }

    @Test
    public void aBusinessIsReportedFromItsProfile() {
        logIn("09121110006");
        openSangakHouse();
        click(current().requireView(), R.id.nav_bar_report_text);
        waitFor("the report reasons", () -> current() instanceof ReportMenuFragment);
        report("Not a real business", "No shop at this address.");

        JsonObject kept = reportOf("No shop at this address.");
        assertEquals(1, kept.get("ft").getAsInt());
        assertEquals("biz-sangak", kept.get("fi").getAsString());
    }

    @Test
    public void anOrderIsReportedFromItsDetail() {
        logIn("09121110002");
        openLink("welveto://profile/order?id=ord-sara-5");
        waitFor("the order's report button", () -> current() instanceof OrderInfoFragment
                && current().requireView().findViewById(R.id.nav_bar_dummy_text).hasOnClickListeners());
        click(current().requireView(), R.id.nav_bar_dummy_text);
        waitFor("the report reasons", () -> current() instanceof ReportMenuFragment);
        report("It arrived damaged", "The box came crushed.");

        JsonObject kept = reportOf("The box came crushed.");
        assertEquals(7, kept.get("ft").getAsInt());
        assertEquals("ord-sara-5", kept.get("fi").getAsString());
    }
}
