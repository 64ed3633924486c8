/*
 * Covers a post opened from its business profile's post list, and a post's photo and hashtag
 * opened from the post screen. The first test waits until the business's list lays out exactly two
 * children and opens the second one. It expects the single post screen to show that post's title
 * and price, with a section of the business's other posts. The second taps the photo slider with a
 * down and up event, checks the full screen photo and goes back. It then fires the description's
 * first clickable span and expects the hashtag list to hold as many posts as the store has texts
 * containing "#saffron".
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.base.FullScreenPhotoFragment;
import ir.welveto.app.app.components.widgets.mySlider.MySlider;
import ir.welveto.app.app.createpost.SinglePostFragment;
import ir.welveto.app.app.events.post.MyPostsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A post opened from its business's list: the post with its price, then the business's other posts; a post's photo full screen and its hashtag's posts. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest extends PostTestBase {

    @Test
    public void aPostOfTheBusinessListOpensWithItsPriceAndTheOtherPosts() {
        openSangakHouse();
        // A one-element array carries the list out of the lambda.
        RecyclerView[] posts = new RecyclerView[1];
        waitFor("the business's posts", () -> {
            posts[0] = current().requireView().findViewById(R.id.rv_business_detail);
            // Laying out the list binds its visible rows, so getChildCount reflects the posts it
            // shows; the wait holds out for exactly 2.
            if (posts[0] != null) layOut(posts[0]);
            return posts[0] != null && posts[0].getChildCount() == 2;
        });
        // newest first: post-1, then post-3
        posts[0].getChildAt(1).findViewById(R.id.small_post_container_roundView).performClick();
        waitFor("the post", () -> current() instanceof SinglePostFragment);
        waitFor("the post and the business's other posts", () -> {
            List<String> t = texts(current().requireView());
            return t.contains("Saffron cake") && t.contains("250,000 Toman")
                    && t.contains("Other posts of business") && t.contains("Fresh sangak bread");
        });
    }

    @Test
    public void aPostsPhotoOpensFullScreenAndItsHashtagListsThePostsThatCarryIt() {
        openLink("welveto://posts/post-3");
        MySlider slider = rowOf(R.id.recyclerView, "Saffron cake").findViewById(ResourceIds.post_image_slider);
        // The down and up share one position, 20 by 20 in the slider's own coordinates, and are 40
        // apart in event time, so they form a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 20, 0));
        waitFor("the photo full screen", () -> current() instanceof FullScreenPhotoFragment);
        // The first slider item's image link must end with "cake".
        assertTrue(((FullScreenPhotoFragment) current()).getSliderItems().get(0).getImageLink().endsWith("cake"));
        click(current().requireView(), ResourceIds.tv_ic_back);
        waitFor("the post again", () -> current() instanceof SinglePostFragment);

        TextView text = rowOf(R.id.recyclerView, "Saffron cake").findViewById(ResourceIds.tv_post_description);
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span of the description is fired by calling onClick directly, with
        // no touch on the text.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        int tagged = 0;
        // Expected posts are counted from the store: every post with a text field containing
        // "#saffron" counts once.
        for (com.google.gson.JsonElement p : store().getAsJsonArray("posts")) {
            if (p.getAsJsonObject().has("text") && p.getAsJsonObject().get("text").getAsString().contains("#saffron")) tagged++;
        }
        // tagged is copied into an effectively final local so the lambda below can read it.
        int expected = tagged;
        waitFor("the hashtag's posts", () -> {
            if (!(current() instanceof MyPostsFragment)) return false;
            RecyclerView list = current().requireView().findViewById(R.id.rv_my_post_list);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == expected;
        });
        // Checked after the wait because an empty expectation would be met by an empty list.
        assertTrue(expected > 0);
    }
}
