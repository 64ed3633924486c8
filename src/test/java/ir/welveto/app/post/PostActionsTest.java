/*
 * Exercises the like, bookmark and share icons on a home feed post's row, and the bookmark list
 * reached through a deep link. The first test reads store counts before each action. It expects
 * exactly one new like and one new bookmark, then the bookmark count back at its start once the
 * bookmark is taken back from the list. The second test runs without logging in. It expects both
 * icons to open the log in screen on the profile tab, with nothing added to the store. The third
 * reads the started chooser.
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.auth.login.LoginFragment;
import ir.welveto.app.app.bookmark.BookmarkFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Like, bookmark and share a post of the home feed; the bookmark list. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest extends PostTestBase {

    private static final String POST = "Fresh sangak bread";

    @Test
    public void aLikeAndABookmarkAreKeptAndTheBookmarkListShowsThePostUntilItIsTakenBack() {
        logIn("09121110001");
        select(MainActivity.TAB_HOME);
        int likes = post("post-1").get("lkCount").getAsInt();
        // Likes and bookmarks are matched on fi equal to the post's id.
        int liked = entries("likes", "fi", "post-1").size();
        int booked = entries("bookmarks", "fi", "post-1").size();

        rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.like_icon).performClick();
        waitFor("the like", () -> post("post-1").get("lkCount").getAsInt() == likes + 1);
        assertEquals(liked + 1, entries("likes", "fi", "post-1").size());
        // The row is looked up again on each check rather than kept, so the condition reads
        // whichever row view currently shows the post.
        waitFor("the new count", () -> String.valueOf(likes + 1).equals(
                ((TextView) rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.like_count_text)).getText().toString()));

        rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.bookmark_icon).performClick();
        waitFor("the bookmark", () -> entries("bookmarks", "fi", "post-1").size() == booked + 1);

        openLink("welveto://profile/bookmarks");
        waitFor("the bookmark list", () -> current() instanceof BookmarkFragment);
        rowOf(R.id.rv_bookmark, POST).findViewById(ResourceIds.bookmark_icon).performClick();
        // Both must hold: the bookmark count back at its starting value, and no row of the
        // bookmark list showing the post; row returns null when none does.
        waitFor("the bookmark taken back", () -> entries("bookmarks", "fi", "post-1").size() == booked
                && row(current().requireView().findViewById(R.id.rv_bookmark), POST) == null);
    }

    @Test
    public void loggedOutLikeAndBookmarkOpenTheLogInInstead() {
        int likes = store().getAsJsonArray("likes").size();
        int bookmarks = store().getAsJsonArray("bookmarks").size();
        select(MainActivity.TAB_HOME);
        rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.like_icon).performClick();
        idle();
        // Instead of recording the like, the app moved to the profile tab.
        assertEquals(MainActivity.TAB_PROFILE, main.getFragNavController().getCurrentStackIndex());
        assertTrue(current() instanceof LoginFragment);

        // Selecting home again brings back the feed for the bookmark check.
        select(MainActivity.TAB_HOME);
        rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.bookmark_icon).performClick();
        idle();
        assertTrue(current() instanceof LoginFragment);
        assertEquals(likes, store().getAsJsonArray("likes").size());
        assertEquals(bookmarks, store().getAsJsonArray("bookmarks").size());
    }

    @Test
    public void shareStartsTheChooserWithThePostsLink() {
        select(MainActivity.TAB_HOME);
        rowOf(R.id.recyclerView, POST).findViewById(ResourceIds.share_icon).performClick();
        // The started activity is read right after the click, with no wait.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT. Its EXTRA_TEXT must hold both the
        // business's name and the post's deep link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Sangak House") && text.contains("welveto://posts/post-1"));
    }
}
