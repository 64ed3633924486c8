/*
 * Exercises Golden Bakery's my-posts screen, opened by openMyPosts, and the actions reachable from
 * a post's row. These are deleting through the post menu and a confirm dialog, analytics, ordering
 * a promotion, a refused pull-to-refresh, and saving inventory again after a refused save. Each
 * test acts on the UI and then checks the JSON store's posts or promotions, not just the screen.
 * ApiStub's maintenance switch makes the server refuse requests. Every test that turns it on turns
 * it off in a finally block, so a failed wait cannot leave later requests refused.
 */
package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.createpost.InventoryInfoFragment;
import ir.welveto.app.app.postanalytic.PostAnalyticFragment;
import ir.welveto.app.app.events.post.MyPostsFragment;
import ir.welveto.app.app.events.post.PostSelectionMenuFragment;
import ir.welveto.app.app.events.post.PostSellerSettingFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.upgradepost.UpgradePostFragment;
import ir.welveto.app.start.AppStartDriver;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import welveto.apistub.ApiStub;

/** Manage my posts: ProfileFragment → MyPostsFragment (/post/search for the business) → the post's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyPostsTest extends PostingTestBase {

    @Test
    public void aDeletedPostLeavesMyPostsAndTheStore() {
        MyPostsFragment myPosts = openMyPosts();
        assertNotNull(row(listOf(myPosts), "Taftoon bread"));
        // The row's arrow icon opens PostSelectionMenuFragment, found through shown. Its delete
        // entry asks for confirmation in a dialog titled with the localized delete string.
        click(row(listOf(myPosts), "Taftoon bread"), ResourceIds.arrow_icon);
        click(shown(PostSelectionMenuFragment.class).requireView(), ResourceIds.delete_post_container);
        AppStartDriver.pressPositive(dialogTitled(myPosts.getLocalizedString(R.string.my_posts_delete_dialog_post_title)));
        // Lets the delete request and the list update run after the confirmation.
        idle();

        waitFor("the post gone from my posts", () -> row(listOf(myPosts), "Taftoon bread") == null);
        assertNull(postTitled("Taftoon bread"));
        // Golden Bakery must be left with exactly one post in the store once Taftoon bread is
        // gone.
        assertEquals(1, postsOf("biz-golden").size());
    }

    @Test
    public void theAnalyticsShowThePostsRecordedVisitsOnTheChart() {
        MyPostsFragment myPosts = openMyPosts();
        click(row(listOf(myPosts), "Barbari bread"), ResourceIds.analytic_container);

        // The screen counts as ready only when the seen count reads 3, the post's recorded visits.
        waitFor("the visits", () -> current() instanceof PostAnalyticFragment
                && "3".equals(((TextView) current().requireView().findViewById(R.id.tv_seen_count_post_analytic)).getText().toString()));
        BarChart chart = current().requireView().findViewById(R.id.bc_post_analytic);
        // The chart's first data set must hold 7 values.
        assertEquals(7, chart.getData().getDataSets().get(0).getValues().size());
    }

    @Test
    public void aPromotionIsOrderedUnpaidFromTheUpgradeScreen() {
        MyPostsFragment myPosts = openMyPosts();
        click(row(listOf(myPosts), "Barbari bread"), ResourceIds.upgrade_container);

        waitFor("the promotions", () -> current() instanceof UpgradePostFragment
                && row(current().requireView().findViewById(R.id.rv_upgradePost), "Highlight") != null);
        RecyclerView promotions = current().requireView().findViewById(R.id.rv_upgradePost);
        // The post's description is shown as one of the rows in the promotions list, so the same
        // row lookup finds it.
        assertNotNull("the post's header", row(promotions, "Warm barbari every morning."));
        View pay = current().requireView().findViewById(R.id.btn_upgrade_pay);
        // Pay is disabled while nothing is ticked; ticking Highlight enables it.
        assertFalse(pay.isEnabled());
        row(promotions, "Highlight").performClick();
        idle();
        pay.performClick();

        // Pressing pay stores a promotion of 30000 with paid set to false, so the order is
        // recorded before any payment is made.
        waitFor("the promotion in the store", () -> promotionOf("post-golden-1") != null);
        JsonObject promotion = promotionOf("post-golden-1");
        assertEquals(30000, promotion.get("amount").getAsLong());
        assertFalse(promotion.get("paid").getAsBoolean());
    }

    @Test
    public void aPromotionTickedBeforeThePhoneTurnsIsNotPaidFor() {
        MyPostsFragment myPosts = openMyPosts();
        // The size before is kept so that the new promotion can be picked out by index later,
        // whatever the store already held.
        int promotions = store().getAsJsonArray("promotions").size();
        click(row(listOf(myPosts), "Barbari bread"), ResourceIds.upgrade_container);
        waitFor("the promotions", () -> current() instanceof UpgradePostFragment
                && row(current().requireView().findViewById(R.id.rv_upgradePost), "Highlight") != null);
        row(current().requireView().findViewById(R.id.rv_upgradePost), "Highlight").performClick();
        idle();

        // turning the phone builds the screen anew, with every row unticked
        ActivityController<?> rotation = ReflectionHelpers.getField(shadowOf(main), "controller");
        rotation.recreate();
        main = (MainActivity) rotation.get();
        waitFor("the promotions again", () -> current() instanceof UpgradePostFragment
                && row(current().requireView().findViewById(R.id.rv_upgradePost), "Top of the feed") != null);
        // After the rebuild only Top of the feed is ticked.
        row(current().requireView().findViewById(R.id.rv_upgradePost), "Top of the feed").performClick();
        idle();
        current().requireView().findViewById(R.id.btn_upgrade_pay).performClick();

        waitFor("the promotion in the store", () -> store().getAsJsonArray("promotions").size() > promotions);
        // JsonArray.remove(int) returns the entry at the old size, which is the first one added,
        // and takes it out of the store's array. Its amount must be 50000, so the Highlight tick
        // from before the rebuild is not part of the order.
        assertEquals(50000, store().getAsJsonArray("promotions").remove(promotions).getAsJsonObject().get("amount").getAsLong());
    }

    @Test
    public void aPullToRefreshThatTheServerRefusesStopsTheSpinnerAndKeepsThePosts() throws IOException {
        MyPostsFragment myPosts = openMyPosts();
        SwipeRefreshLayout swipe = myPosts.requireView().findViewById(R.id.swipe_refresh);
        ApiStub.shared().setMaintenance(true);
        try {
            // a pull shows the spinner, then asks the list's listener to reload
            swipe.setRefreshing(true);
            // setRefreshing(true) does not notify the listener, so the listener is fetched from
            // the private mListener field and called directly.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            // Even a refused reload must stop the spinner. Afterwards the same fragment stays
            // current and the rows loaded earlier remain.
            waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        } finally {
            ApiStub.shared().setMaintenance(false);
        }
        assertSame(myPosts, current());
        assertNotNull(row(listOf(myPosts), "Barbari bread"));
    }

    @Test
    public void theSellersOfferIsKeptWhenTheInventoryIsSavedAgainAfterAFailedSave() throws IOException {
        // Gives the seeded sangak post one 10 percent offer before logging in, so the app loads
        // the offer with the post. Both saves below must end with that one offer still in the
        // store.
        postTitled("Fresh sangak bread").add("off", JsonParser.parseString("[{\"_id\":\"off-sangak\",\"percent\":10,"
                + "\"startDate\":\"2026-12-01T00:00:00.000Z\",\"endDate\":\"2027-01-01T00:00:00.000Z\",\"status\":1,\"createdBy\":1,\"active\":1}]"));
        // A different seeded user, who can switch to Sangak House, logs in here.
        logIn("09121110011");
        switchTo("Sangak House");
        click(current().requireView(), R.id.btn_profile_my_posts);
        waitFor("my posts", () -> current() instanceof MyPostsFragment && row(listOf(current()), "Fresh sangak bread") != null);
        click(row(listOf(current()), "Fresh sangak bread"), ResourceIds.seller_setting_container);
        waitFor("the inventory page", () -> current() instanceof PostSellerSettingFragment && inventoryPage() != null);
        click(current().requireView(), R.id.txt_inventory);
        // The progress overlay is fetched once and reused, so each wait below sees it go GONE
        // again when a save finishes, whether it was refused or accepted.
        View overlay = inventoryPage().requireView().findViewById(ResourceIds.transparent_progress_layout_container);

        ApiStub.shared().setMaintenance(true);
        try {
            // The first submit, made while maintenance is on, is refused. The second submit, with
            // maintenance off, is the save whose stored offers are checked.
            click(inventoryPage().requireView(), ResourceIds.btn_submit);
            waitFor("the refused save", () -> overlay.getVisibility() == View.GONE);
        } finally {
            ApiStub.shared().setMaintenance(false);
        }
        click(inventoryPage().requireView(), ResourceIds.btn_submit);
        waitFor("the save", () -> overlay.getVisibility() == View.GONE);

        JsonArray offers = postTitled("Fresh sangak bread").getAsJsonArray("off");
        assertEquals(1, offers.size());
        assertEquals(10, offers.get(0).getAsJsonObject().get("percent").getAsInt());
    }

    private InventoryInfoFragment inventoryPage() {
        // The inventory page is a child of PostSellerSettingFragment; only a child whose view has
        // been created counts.
        for (Fragment f : current().getChildFragmentManager().getFragments()) if (f instanceof InventoryInfoFragment && f.getView() != null) return (InventoryInfoFragment) f;
        return null;
    }

    /**
     * The store refers to a post by its id string; returns the first promotion that matches, or
     * null.
     */
    private static JsonObject promotionOf(String postId) {
        for (JsonElement e : store().getAsJsonArray("promotions")) {
            if (postId.equals(e.getAsJsonObject().get("post").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }
}
