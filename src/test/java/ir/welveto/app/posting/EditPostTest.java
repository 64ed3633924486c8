/*
 * Edits a post's title starting from my posts. The row's arrow opens the post menu, its edit entry
 * opens the create form filled with the post, and submitting returns to the same my posts
 * fragment. The test then checks that the list shows the new title. It also checks that the stored
 * post with that title kept its id, so the post was changed rather than added anew.
 */
package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.app.createpost.CreatePostFragment;
import ir.welveto.app.app.events.post.MyPostsFragment;
import ir.welveto.app.app.events.post.PostSelectionMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edit a post: my posts → the post's menu → the form filled from /post/get → /post/edit. */
@RunWith(RobolectricTestRunner.class)
public class EditPostTest extends PostingTestBase {

    @Test
    public void anEditedTitleIsStoredAndShowsInMyPosts() {
        MyPostsFragment myPosts = openMyPosts();
        click(row(listOf(myPosts), "Barbari bread"), ResourceIds.arrow_icon);
        PostSelectionMenuFragment menu = shown(PostSelectionMenuFragment.class);
        assertNotNull("the post's menu", menu);
        click(menu.requireView(), ResourceIds.edit_post_container);
        // The form counts as filled only once its title field reads the post's current title.
        waitFor("the filled form", () -> current() instanceof CreatePostFragment
                && "Barbari bread".equals(title(current().requireView().findViewById(R.id.et_title))));

        type(current().requireView(), R.id.et_title, "Barbari bread with sesame");
        click(current().requireView(), R.id.btn_submit);

        // current() == myPosts requires the very same fragment instance to be back, not a new one.
        waitFor("my posts with the new title", () -> current() == myPosts && row(listOf(myPosts), "Barbari bread with sesame") != null);
        assertEquals("Barbari bread with sesame", PostingTestBase.postTitled("Barbari bread with sesame").get("title").getAsString());
        assertEquals("post-golden-1", PostingTestBase.postTitled("Barbari bread with sesame").get("_id").getAsString());
    }

    /**
     * Reads the text of the EditText held by the custom field.
     */
    private static String title(MyEditTextWithError field) {
        EditText edit = field.getEditText();
        return edit.getText().toString();
    }
}
