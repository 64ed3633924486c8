/*
 * Opens a post's comment list from the post's comment row, and checks what sending a comment does
 * to the list and to the store. While the post is left for the comment list, openComments swaps
 * the thread's uncaught exception handler. An error thrown after the post's view is gone is then
 * recorded and asserted to be null, instead of ending the run. Each test logs in with its own
 * number before opening the comments.
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.comment.CommentListFragment;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A post's comments, from the post's comment row: the list, and a comment sent. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends PostTestBase {

    private View openComments() {
        // the post, left at once, is not touched after its view is gone: an uncaught error would close the app
        Throwable[] crash = new Throwable[1];
        // The previous handler is saved and restored in the finally block, so later code keeps the
        // usual handling even when a wait fails.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            openLink("welveto://posts/post-1");
            rowOf(R.id.recyclerView, "Fresh sangak bread").findViewById(ResourceIds.comment_container).performClick();
            waitFor("the comments", () -> current() instanceof CommentListFragment
                    && texts(current().requireView()).contains("Do you deliver to Niavaran?"));
            // With a condition that is never true, runUntil only stops at its limit of 1000. This
            // gives a late error from the left post time to surface while the recording handler is
            // still in place.
            AppStartDriver.runUntil(() -> false, 1000);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // The message is the caught error's text, or "null" when nothing was caught.
        assertNull(String.valueOf(crash[0]), crash[0]);
        return current().requireView();
    }

    @Test
    public void aSentCommentIsKeptAndShowsInTheList() {
        logIn("09121110003");
        // The post's cmCount is read before sending, so the last assertion can expect it exactly
        // one higher.
        int count = post("post-1").get("cmCount").getAsInt();
        View screen = openComments();
        type(screen, R.id.et_comment, "Is there whole wheat sangak?");
        click(screen, R.id.send_button_view);
        waitFor("the comment in the list", () -> texts(current().requireView()).contains("Is there whole wheat sangak?"));
        assertEquals(1, entries("comments", "text", "Is there whole wheat sangak?").size());
        assertEquals(count + 1, post("post-1").get("cmCount").getAsInt());
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        logIn("09121110004");
        int comments = store().getAsJsonArray("comments").size();
        View screen = openComments();
        // A comment of spaces only must leave the number of stored comments unchanged.
        type(screen, R.id.et_comment, "   ");
        click(screen, R.id.send_button_view);
        idle();
        assertEquals(comments, store().getAsJsonArray("comments").size());
    }
}
