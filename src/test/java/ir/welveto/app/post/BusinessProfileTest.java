/*
 * Drives the business profile screen reached from a home feed post's header, and checks what it
 * shows and what the store records. Each test counts the matching entries before acting and then
 * waits for exactly one more, so entries left by earlier tests do not matter. The about tab is
 * looked up under the tag "f2", which matches the "f" plus item id tag that ViewPager2's
 * FragmentStateAdapter gives the fragment at position 2.
 */
package ir.welveto.app.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A post's business: its profile with the posts, reviews and about tabs, the visit kept, and the call button. */
@RunWith(RobolectricTestRunner.class)
public class BusinessProfileTest extends PostTestBase {

    @Test
    public void aPostsBusinessShowsItsProfileAndTheVisitIsKept() {
        // The count is taken before the business is opened, so the wait below expects one new
        // visit for this opening, whatever earlier tests left.
        int visits = entries("visits", "business", "biz-sangak").size();
        openSangakHouse();
        waitFor("the visit", () -> entries("visits", "business", "biz-sangak").size() == visits + 1);
        View screen = current().requireView();
        assertTrue(texts(screen).contains("4.5"));

        ViewPager2 pages = screen.findViewById(R.id.vp_business);
        assertEquals("posts, reviews and about", 3, pages.getAdapter().getItemCount());
        // Passing false jumps straight to the third tab with no smooth scroll.
        pages.setCurrentItem(2, false);
        waitFor("the about tab", () -> {
            // Right after the jump the about fragment may not exist or have a view yet, so the
            // condition returns false until both are there.
            Fragment about = current().getChildFragmentManager().findFragmentByTag("f2");
            if (about == null || about.getView() == null) return false;
            // Laying out binds the rows of any lists under the about view, so the description and
            // address fields can be found and read.
            layOut(about.requireView());
            TextView description = about.requireView().findViewById(ResourceIds.tv_post_description);
            TextView address = about.requireView().findViewById(ResourceIds.address_text);
            return description != null && "A bakery of sangak bread since 1995. #bread".equals(description.getText().toString())
                    && "Tehran، Tajrish".equals(address.getText().toString());
        });
    }

    @Test
    public void aSecondBusinessShowsItsOwnProfileAndItsVisitIsKept() {
        openSangakHouse();
        // This count is taken after the first business was opened, so only the visit from opening
        // the second one is expected.
        int visits = entries("visits", "business", "biz-fixit").size();
        openBusinessOf("Leaking tap? Same-day repair", "FixIt Plumbing");
        assertFalse(texts(current().requireView()).contains("Sangak House"));
        waitFor("FixIt's visit", () -> entries("visits", "business", "biz-fixit").size() == visits + 1);
    }

    @Test
    public void theCallButtonStartsTheDialerWithTheBusinessNumber() {
        openSangakHouse();
        current().requireView().findViewById(R.id.ll_call_container).performClick();
        // A one-element array lets the lambda hand back the started intent, since a lambda can
        // only capture effectively final locals.
        Intent[] dial = new Intent[1];
        waitFor("the dialer", () -> (dial[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel:02122712233", dial[0].getData().toString());
    }
}
