package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.events.social.SocialPostsFragment;
import ir.welveto.app.app.events.social.SocialSelectionFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Import posts from social media: ProfileFragment → SocialSelectionFragment → the network's page → SocialPostsFragment. */
@RunWith(RobolectricTestRunner.class)
public class SocialImportTest extends PostingTestBase {

    private RecyclerView openSocialSelection() {
        click(current().requireView(), R.id.btn_profile_social);
        // Waits until the list shows an Instagram row, not just until the screen is current.
        waitFor("the social networks", () -> current() instanceof SocialSelectionFragment
                && row(current().requireView().findViewById(R.id.recyclerView), "Instagram") != null);
        return current().requireView().findViewById(R.id.recyclerView);
    }

    /** Instagram's row → the authorisation page that the app opened in the browser → the link chosen on it, followed as the browser does. */
    private String connectInstagram(String choice) throws Exception {
        click(row(openSocialSelection(), "Instagram"), ResourceIds.region_item_container);
        // The app opens the authorisation page as an ACTION_VIEW intent. Robolectric records that
        // intent on the application instead of starting a browser.
        waitFor("the browser", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Looks for an anchor whose text begins with the choice, such as Allow as golden.bakery or
        // Cancel, and takes its href from group 1.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + choice).matcher(page(browser.getDataString()));
        assertTrue(choice, link.find());
        Matcher back = Pattern.compile("href=\"(welveto://[^\"]+)\"").matcher(page(link.group(1)));
        assertTrue(back.find());
        return back.group(1);
    }

    /**
     * Reads the whole response body as UTF-8 with plain java.net, outside the app.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Counts, instead of finding, the business's connections, so tests can compare before and
     * after.
     */
    private static int connectionsOf(String businessId) {
        int n = 0;
        for (JsonElement e : store().getAsJsonArray("socialConnections")) {
            if (businessId.equals(e.getAsJsonObject().get("business").getAsString())) n++;
        }
        return n;
    }

    @Test
    public void aConnectedAccountsPostIsImportedAsAPost() throws Exception {
        logIn(OWNER);
        switchTo("Golden Bakery");
        // Taking the count first lets the checks hold however many connections the store seeds for
        // biz-golden.
        int before = connectionsOf("biz-golden");
        openLink(connectInstagram("Allow as golden.bakery"));
        dialogTitled(main.getString(R.string.social_selection_connect_success)).dismiss();
        assertEquals(before + 1, connectionsOf("biz-golden"));

        main.onBackPressed();
        idle();
        // The new connection appears as a row named Golden Bakery Isfahan. Its primary layout
        // opens that account's posts, and the wait expects exactly two.
        click(row(openSocialSelection(), "Golden Bakery Isfahan"), ResourceIds.primary_layout_container);
        waitFor("the account's posts", () -> current() instanceof SocialPostsFragment
                && listOf(current(), R.id.recyclerView).getAdapter().getItemCount() == 2);
        RecyclerView posts = listOf(current(), R.id.recyclerView);
        // Ticks the first post's check box directly. The by-position row helper lays the list out
        // first, so a holder exists.
        row(posts, 0).<CheckBox>findViewById(ResourceIds.small_post_check_box).setChecked(true);
        idle();
        click(current().requireView(), R.id.btn_social_import);

        // The imported post is found by its socialPost id. It must belong to biz-golden, use the
        // social post's caption as text, and have first media hash ig-walnut-bread.
        waitFor("the imported post", () -> postImportedFrom("igp-golden-1") != null);
        JsonObject post = postImportedFrom("igp-golden-1");
        assertEquals("biz-golden", post.get("business").getAsString());
        assertEquals("Our new walnut bread is out of the oven!", post.get("text").getAsString());
        assertEquals("ig-walnut-bread", post.getAsJsonArray("media").get(0).getAsJsonObject().get("hash").getAsString());
        // The first row must show its imported label once the import is stored.
        waitFor("the imported label", () -> row(posts, 0).findViewById(ResourceIds.imported_label_container).getVisibility() == View.VISIBLE);

        // a finger swipes the account's row open and taps its bin, through the window: one delete, no refusal shown
        main.onBackPressed();
        waitFor("the connections", () -> current() instanceof SocialSelectionFragment
                && row(listOf(current(), R.id.recyclerView), "Golden Bakery Isfahan") != null);
        View account = row(listOf(current(), R.id.recyclerView), "Golden Bakery Isfahan");
        int[] at = new int[2];
        account.getLocationInWindow(at);
        float y = at[1] + account.getHeight() / 2f;
        // Starts 20 px inside the row's left edge and moves 300 px to the right along the row's
        // vertical centre, swiping the row open so delete_text is revealed.
        swipe(at[0] + 20, at[0] + 320, y);
        int[] bin = new int[2];
        account.findViewById(ResourceIds.delete_text).getLocationInWindow(bin);
        // a finger that lands on the bin and swipes the row closed deletes nothing
        swipe(bin[0] + 10, bin[0] - 140, y);
        // runUntil returns false here, meaning the count never fell back to before within 1000 ms.
        // So the closing swipe that began on the bin deleted nothing.
        assertFalse(AppStartDriver.runUntil(() -> connectionsOf("biz-golden") == before, 1000));
        swipe(at[0] + 20, at[0] + 320, y);
        // A tap is a down and an up at the same point, sharing one down time, 10 px into the bin.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, bin[0] + 10, y);
        touch(down, MotionEvent.ACTION_UP, bin[0] + 10, y);
        waitFor("the disconnect", () -> connectionsOf("biz-golden") == before);
        // No dialog may appear within 2000 ms after the disconnect.
        assertFalse(AppStartDriver.runUntil(() -> AppStartDriver.shownDialog() != null, 2000));
    }

    @Test
    public void theFailureLinkShowsTheFailureAndMakesNoConnection() throws Exception {
        logIn(OWNER);
        int before = connectionsOf("biz-golden");
        // The Cancel link leads back with a failure. It must show the refusal dialog and leave the
        // connection count unchanged.
        openLink(connectInstagram("Cancel"));

        assertNotNull(dialogTitled("The access was refused."));
        assertEquals(before, connectionsOf("biz-golden"));
    }

    private void touch(long down, int action, float x, float y) {
        // Each event carries the gesture's down time, the current uptime as its event time, and
        // meta state 0.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void swipe(float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, fromX, y);
        // Ten moves split the distance evenly; for 20 to 320 each step is 30 px, with float
        // division keeping fractions.
        for (int step = 1; step <= 10; step++) touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y);
        touch(down, MotionEvent.ACTION_UP, toX, y);
        // Lets the row's response to the gesture run before the caller checks anything.
        idle();
    }

    private static RecyclerView listOf(androidx.fragment.app.Fragment screen, int id) {
        return screen.requireView().findViewById(id);
    }

    /** The row at this position, the list laid out at the screen's size first. */
    private View row(RecyclerView list, int position) {
        // Calls the text lookup only to measure and lay out the list, then returns the holder's
        // view at that adapter position.
        row(list, "");
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JsonObject postImportedFrom(String socialPostId) {
        for (JsonElement e : store().getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            // Only posts that have a socialPost field are compared.
            if (p.has("socialPost") && socialPostId.equals(p.get("socialPost").getAsString())) return p;
        }
        return null;
    }
}
