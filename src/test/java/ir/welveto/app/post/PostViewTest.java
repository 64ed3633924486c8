package ir.welveto.app.post;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.app.createpost.SinglePostFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A post opened from its business's list: the post with its price, then the business's other posts. */
@RunWith(RobolectricTestRunner.class)
public class PostViewTest extends PostTestBase {

    @Test
    public void aPostOfTheBusinessListOpensWithItsPriceAndTheOtherPosts() {
        openSangakHouse();
        RecyclerView[] posts = new RecyclerView[1];
        waitFor("the business's posts", () -> {
            posts[0] = current().requireView().findViewById(R.id.rv_business_detail);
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
}
