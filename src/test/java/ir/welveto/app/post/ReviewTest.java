/*
 * Submits a business review from the reviews tab, and checks the stored review, the business's
 * counters and the user's own review list. openSubmitReview moves the pager to position 1 and
 * waits until the submit button can be found. It then clicks the button and searches the whole
 * fragment tree of the activity for the form. The second test sends text without picking a face
 * and expects the reviews array to keep its size.
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.app.businessreview.ReviewTabsFragment;
import ir.welveto.app.app.review.SubmitReviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rate and review a business from its reviews tab; the reviews the user gave, from the profile link. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest extends PostTestBase {

    /**
     * A depth-first search: each fragment is matched before its children, and only added fragments
     * are searched inside, because getChildFragmentManager throws for a fragment not attached to a
     * host. It returns null when no fragment of the type has a view.
     */
    private static Fragment find(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f;
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The submit form of Sangak House's reviews tab. */
    private View openSubmitReview() {
        openSangakHouse();
        ((ViewPager2) current().requireView().findViewById(R.id.vp_business)).setCurrentItem(1, false);
        waitFor("the reviews tab", () -> {
            // texts is called only to lay out the lists under the screen, so the tab's rows are
            // bound and the button can be found.
            texts(current().requireView());
            return current().requireView().findViewById(R.id.submit_review_button) != null;
        });
        click(current().requireView(), R.id.submit_review_button);
        Fragment[] form = new Fragment[1];
        // The search starts at the activity's manager because the form may sit under other
        // fragments rather than beside the current one.
        waitFor("the review form", () -> (form[0] = find(main.getSupportFragmentManager(), SubmitReviewFragment.class)) != null);
        return form[0].requireView();
    }

    @Test
    public void aReviewIsKeptTheRateCountedAgainAndItIsListedInMyReviews() {
        logIn("09121110007");
        int reviews = entries("reviews", "business", "biz-sangak").size();
        View form = openSubmitReview();
        click(form, R.id.icon_sad_text);
        type(form, R.id.review_text_edit_text, "Burnt twice this week.");
        click(form, R.id.submit_button);
        waitFor("the review", () -> entries("reviews", "text", "Burnt twice this week.").size() == 1);
        JsonObject business = entries("businesses", "_id", "biz-sangak").get(0);
        assertEquals(reviews + 1, business.get("rvCount").getAsInt());
        double sum = 0;
        // Sums the rate of every review of this business, the new one included.
        for (JsonObject r : entries("reviews", "business", "biz-sangak")) sum += r.get("rate").getAsInt();
        // The expected rate is the mean rounded to one decimal. For example, rates summing to 13
        // over 3 reviews give 130 / 3 = 43.33, which rounds to 43, and 43 / 10.0 gives 4.3. The
        // 0.001 tolerance absorbs floating point error.
        assertEquals(Math.round(sum * 10 / (reviews + 1)) / 10.0, business.get("rate").getAsDouble(), 0.001);

        openLink("welveto://profile/reviews");
        waitFor("my reviews", () -> current() instanceof ReviewTabsFragment
                && texts(current().requireView()).contains("Burnt twice this week."));
    }

    @Test
    public void aReviewWithNoRatingIsNotSent() {
        logIn("09121110008");
        int reviews = store().getAsJsonArray("reviews").size();
        View form = openSubmitReview();
        type(form, R.id.review_text_edit_text, "No face picked.");
        click(form, R.id.submit_button);
        idle();
        assertEquals(reviews, store().getAsJsonArray("reviews").size());
    }
}
