/*
 * Checks home's feed against the store served to the app: paging, the sort chips and service tags,
 * a banner click, seen-item reports and refresh. The class adds nine posts to the store before its
 * tests and removes them afterwards, so the feed runs past one page.
 * pullToRefreshBringsTheNewestPost adds and removes its own post within the test. The tests read
 * the feed through postTitles and drive it by laying it out, scrolling and tapping.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.app.category.CategoryFragment;
import ir.welveto.app.app.feed.home.FeedAdapter;
import ir.welveto.app.app.home.HomeFragment;
import ir.welveto.app.app.search.SearchFragment;
import ir.welveto.app.models.JFeedItem;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Tab 0's feed: its pages, the service tags and sort chips, the banner, seen items and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends BrowseTestBase {

    /** Nine older posts in Tehran, so that the city's feed runs to a second page (ten a page). */
    @BeforeClass
    public static void addOlderPosts() {
        // Each added post gets a later day as i grows, so in a newest-first feed offer 9 comes
        // before offer 1.
        for (int i = 1; i <= 9; i++) {
            store().getAsJsonArray("posts").add(JsonParser.parseString("{\"_id\": \"older-" + i + "\", \"title\": \"Older offer " + i
                    + "\", \"text\": \"From the archive.\", \"postAt\": \"2026-12-0" + i + "T09:00:00.000Z\", \"lkCount\": 0, \"cmCount\": 0,"
                    + " \"type\": 1, \"status\": 1, \"price\": 900000, \"media\": [], \"service\": \"svc-home\", \"business\": \"biz-fixit\","
                    + " \"region\": \"5afc7cf89cf7594dac023687\"}"));
        }
    }

    @AfterClass
    public static void removeAddedPosts() {
        JsonArray posts = store().getAsJsonArray("posts");
        // Walks from the end, so removing one index does not shift the posts still to be checked.
        for (int i = posts.size() - 1; i >= 0; i--) {
            String id = posts.get(i).getAsJsonObject().get("_id").getAsString();
            if (id.startsWith("older-")) posts.remove(i);
        }
    }

    private RecyclerView feed() {
        return current().requireView().findViewById(R.id.recyclerView);
    }

    @Test
    public void theFeedShowsItsFirstPageAndTheNextOneAsTheListScrolls() {
        List<String> titles = postTitles(feed());
        // Twelve posts match in all, at ten a page, so only ten are present before any scrolling.
        assertEquals(10, titles.size());
        assertEquals(Arrays.asList("Leaking tap? Same-day repair", "Fresh sangak bread", "Saffron cake"), titles.subList(0, 3));
        assertFalse("Isfahan's post is not in Tehran's feed", titles.contains("Isfahan coffee tasting"));
        layOutAll(feed());
        assertTrue(texts(feed()).contains("Leaking tap? Same-day repair"));

        // the user keeps scrolling down until the next page is there (a screen 1600 pixels high)
        waitFor("the second page", () -> {
            // Gives the list a real size of 1080 by 1600, so a layout binds only the rows that fit
            // and scrolling can reach the end of the loaded page.
            feed().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            feed().layout(0, 0, 1080, 1600);
            // Scrolling back to the top first makes each pass move the list down again, so every
            // pass is a fresh scroll toward the end.
            feed().scrollBy(0, -20000);
            feed().scrollBy(0, 20000);
            return postTitles(feed()).size() == 12;
        });
        // The second page holds the last two posts, the oldest of the added offers.
        assertEquals(Arrays.asList("Older offer 2", "Older offer 1"), postTitles(feed()).subList(10, 12));
    }

    @Test
    public void aSortChipAndAServiceTagChangeWhatTheFeedHolds() {
        // the sort row's first showing reloads the feed with its selection
        layOutAll(feed());
        // Lets the reload started by the sort row finish, then lays the new rows out so that
        // position 0, the sort row, has a view.
        idle();
        layOutAll(feed());
        RecyclerView chips = feed().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rv_sort_home);
        // Scrolling the chip row to its second position lets layOutAll create the chip view that
        // tapText needs.
        chips.scrollToPosition(1);
        layOutAll(chips);
        tapText(chips, "Cheapest");
        waitFor("the cheapest first", () -> postTitles(feed()).subList(0, 3)
                .equals(Arrays.asList("Fresh sangak bread", "Saffron cake", "Leaking tap? Same-day repair")));

        tapTag(tags(), "Home services");
        // With the service tag set, the plumbing post heads the feed and the bakery post is gone.
        waitFor("the home services' posts", () -> postTitles(feed()).get(0).equals("Leaking tap? Same-day repair")
                && !postTitles(feed()).contains("Fresh sangak bread"));

        // Clearing the filter drops the service tag, and the bakery post comes back.
        current().requireView().findViewById(R.id.tv_clear_filter_icon).performClick();
        waitFor("all services again", () -> postTitles(feed()).contains("Fresh sangak bread"));
    }

    @Test
    public void theBannerOpensItsLinkAndTheStandInRecordsTheSelect() {
        layOutAll(feed());
        List<JFeedItem> items = ((FeedAdapter) feed().getAdapter()).getItems();
        // Finds the first banner in the adapter's items; its index is also its adapter position.
        int banner = 0;
        while (items.get(banner).getType() != JFeedItem.TYPE_BANNER) banner++;
        feed().findViewHolderForAdapterPosition(banner).itemView.performClick();
        waitFor("the categories", () -> current() instanceof CategoryFragment);

        // The click is recorded in the store's feedSelects under the banner's id; the test expects
        // exactly one such entry, with a tp of 7.
        List<JsonObject> selects = entries("feedSelects", "id", "banner-categories");
        assertEquals(1, selects.size());
        assertEquals(7, selects.get(0).get("tp").getAsInt());
    }

    @Test
    public void itemsSeenOnHomeAreReportedOnceTheUserLeavesIt() {
        layOutAll(feed());
        click(current().requireView(), R.id.search_button_view);
        waitFor("the search", () -> current() instanceof SearchFragment);
        main.onBackPressed();
        waitFor("home", () -> current() instanceof HomeFragment);

        // The report reaches the store only after the round trip away from home, so the test waits
        // on the store rather than the screen.
        waitFor("the seen posts in the store", () -> !entries("seenFeedItems", "id", "post-2").isEmpty());
        JsonObject seen = entries("seenFeedItems", "id", "post-2").get(0);
        assertEquals(0, seen.get("tp").getAsInt());
        assertEquals(0, seen.get("source").getAsInt());
    }

    @Test
    public void pullToRefreshBringsTheNewestPost() {
        store().getAsJsonArray("posts").add(JsonParser.parseString("{\"_id\": \"fresh-cookies\", \"title\": \"Fresh cookies\", \"text\": \"Out of the oven.\","
                + " \"postAt\": \"2026-12-17T07:00:00.000Z\", \"lkCount\": 0, \"cmCount\": 0, \"type\": 1, \"status\": 1, \"price\": 50000,"
                + " \"media\": [], \"service\": \"svc-bakery\", \"business\": \"biz-sangak\", \"region\": \"5afc7cf89cf7594dac0236a1\"}"));
        // Taken before the try so that the finally block can remove the added post from the end of
        // this same array.
        JsonArray posts = store().getAsJsonArray("posts");
        try {
            SwipeRefreshLayout swipe = current().requireView().findViewById(R.id.swipe_refresh);
            // The listener is read from the layout's private field and called directly, which is
            // what a pull gesture triggers; setRefreshing alone does not call it.
            SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
            listener.onRefresh();

            waitFor("the new post on top", () -> postTitles(feed()).get(0).equals("Fresh cookies"));
        } finally {
            // The added post is the array's last element, so removing the last element restores
            // the store for the other tests.
            posts.remove(posts.size() - 1);
        }
    }
}
