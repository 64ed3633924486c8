package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.postanalytic.PostAnalyticFragment;
import ir.welveto.app.app.events.post.MyPostsFragment;
import ir.welveto.app.app.events.post.PostSelectionMenuFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manage my posts: ProfileFragment → MyPostsFragment (/post/search for the business) → the post's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyPostsTest extends PostingTestBase {

    @Test
    public void aDeletedPostLeavesMyPostsAndTheStore() {
        MyPostsFragment myPosts = openMyPosts();
        assertNotNull(row(listOf(myPosts), "Taftoon bread"));
        click(row(listOf(myPosts), "Taftoon bread"), ResourceIds.arrow_icon);
        click(shown(PostSelectionMenuFragment.class).requireView(), ResourceIds.delete_post_container);
        AppStartDriver.pressPositive(dialogTitled(myPosts.getLocalizedString(R.string.my_posts_delete_dialog_post_title)));
        idle();

        waitFor("the post gone from my posts", () -> row(listOf(myPosts), "Taftoon bread") == null);
        assertNull(postTitled("Taftoon bread"));
        assertEquals(1, postsOf("biz-golden").size());
    }

    @Test
    public void theAnalyticsShowThePostsRecordedVisitsOnTheChart() {
        MyPostsFragment myPosts = openMyPosts();
        click(row(listOf(myPosts), "Barbari bread"), ResourceIds.analytic_container);

        waitFor("the visits", () -> current() instanceof PostAnalyticFragment
                && "3".equals(((TextView) current().requireView().findViewById(R.id.tv_seen_count_post_analytic)).getText().toString()));
        BarChart chart = current().requireView().findViewById(R.id.bc_post_analytic);
        assertEquals(7, chart.getData().getDataSets().get(0).getValues().size());
    }
}
