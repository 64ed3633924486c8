/*
 * Drives the owner's path from the profile's export button through the export screen's child
 * pages, and then checks what reached the store. The path runs through the post grid, the edit
 * form, the service picker opened from that form, and back to the form. It ends with the published
 * dialog and the site's record in the store. The page helper finds those children inside the
 * ExportPostFragment on the current navigation stack, so each step fetches its page again instead
 * of holding an old view. The assertions read the JSON store under sites/site-golden to see what
 * the submit sent.
 */
package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.fastadapter.FastAdapter;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.app.eventmap.ServiceSelectionFragment;
import ir.welveto.app.app.events.business.sticky.ExportPostEditFragment;
import ir.welveto.app.app.events.business.sticky.ExportPostFragment;
import ir.welveto.app.app.events.business.sticky.ExportPostItem;
import ir.welveto.app.app.events.business.sticky.ExportPostListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Export posts to the business's own site: ProfileFragment → ExportPostFragment (/site/get, the posts from /post/search) → /site/submit. */
@RunWith(RobolectricTestRunner.class)
public class ExportPostTest extends PostingTestBase {

    /** The export screen's page of this type, once its view is there. */
    private <T extends Fragment> T page(Class<T> type) {
        // Searches the current tab's stack instead of using current(), because the list and form
        // pages are children of the export fragment, not stack entries.
        Fragment export = main.getFragNavController().getCurrentStack().stream()
                .filter(f -> f instanceof ExportPostFragment).findFirst().orElse(null);
        // Returns null until the export fragment exists and is attached, so waitFor conditions can
        // poll this before the screen has opened.
        if (export == null || !export.isAdded()) return null;
        for (Fragment f : export.getChildFragmentManager().getFragments()) {
            // A child whose view is not yet created is skipped, so any page returned here can be
            // passed to requireView.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /**
     * The id must belong to a MyEditTextWithError, because the text is read from the field inside
     * that wrapper.
     */
    private static String text(View screen, int id) {
        return ((MyEditTextWithError) screen.findViewById(id)).getEditText().getText().toString();
    }

    /** The service list's row of this name → its container, as a tap. */
    private void tapService(String name) {
        // The wait polls for the row by name, because the rows are filled in after the list screen
        // appears; the tap goes to the row's container view.
        RecyclerView services = current().requireView().findViewById(R.id.rv_service);
        waitFor(name, () -> row(services, name) != null);
        click(row(services, name), ResourceIds.business_field_item_container);
    }

    @Test
    public void aChosenPostIsPublishedToTheSiteWithItsServiceAndNewTitle() {
        logIn(OWNER);
        switchTo("Golden Bakery");
        click(current().requireView(), R.id.btn_profile_export);
        waitFor("the business's posts", () -> page(ExportPostListFragment.class) != null
                && gridOf(page(ExportPostListFragment.class)).getAdapter().getItemCount() > 0);
        RecyclerView posts = gridOf(page(ExportPostListFragment.class));
        // Called only for its side effect of measuring and laying out the grid, so that
        // findViewHolderForAdapterPosition below has holders; the returned row is ignored.
        row(posts, ""); // lays the grid out
        FastAdapter<?> adapter = (FastAdapter<?>) posts.getAdapter();
        // Chooses the post by its data id, post-golden-1, instead of by on-screen text, and clicks
        // that holder's item view.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if ("post-golden-1".equals(((ExportPostItem) adapter.getItem(i)).getData().getId())) {
                posts.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // btn_select_post moves from the grid to the edit form, which is expected to open
        // pre-filled with the chosen post's title.
        click(page(ExportPostListFragment.class).requireView(), R.id.btn_select_post);
        waitFor("the post's form", () -> page(ExportPostEditFragment.class) != null
                && "Barbari bread".equals(text(page(ExportPostEditFragment.class).requireView(), R.id.et_title)));
        type(page(ExportPostEditFragment.class).requireView(), R.id.et_title, "Barbari bread, warm");

        click(page(ExportPostEditFragment.class).requireView(), R.id.view_service);
        waitFor("the site's services", () -> current() instanceof ServiceSelectionFragment);
        // Food is tapped before Bakery; the form then shows Bakery and the store records
        // svc-bakery, so the service sent is the last one tapped.
        tapService("Food");
        tapService("Bakery");
        click(current().requireView(), R.id.btn_accept);
        waitFor("the service in the form", () -> page(ExportPostEditFragment.class) != null
                && "Bakery".equals(text(page(ExportPostEditFragment.class).requireView(), R.id.et_service)));
        // a cleared price is refused on the form, not sent as 0
        View form = page(ExportPostEditFragment.class).requireView();
        // Clearing the price and pressing next must leave et_price in its error state; the later
        // press, after typing 20000, is the one that submits.
        type(form, R.id.et_price, "");
        click(form, R.id.btn_next_post);
        assertTrue(((MyEditTextWithError) form.findViewById(R.id.et_price)).isErrorState());
        type(form, R.id.et_price, "20000");
        click(form, R.id.btn_next_post);

        // The site's posts array becomes non-empty only once the submit has reached the server's
        // store.
        waitFor("the site's posts in the store", () -> find("sites", "site-golden").getAsJsonArray("posts").size() > 0);
        // Finds the dialog once by the app's string resource and once by the literal text;
        // dialogTitled throws when no dialog matches, so equality shows the resource reads exactly
        // that sentence.
        assertEquals(dialogTitled(main.getString(R.string.export_post_msg_published_dialog_title)), dialogTitled("The posts are on your site."));
        JsonObject exported = null;
        // Each entry wraps the exported post in a post object and keeps the chosen service id
        // beside it, at the entry's top level.
        for (JsonElement e : find("sites", "site-golden").getAsJsonArray("posts")) {
            if (e.getAsJsonObject().getAsJsonObject("post").get("id").getAsString().equals("post-golden-1")) exported = e.getAsJsonObject();
        }
        // The stored post carries the edited title, and price 20000 read as a long.
        assertEquals("Barbari bread, warm", exported.getAsJsonObject("post").get("title").getAsString());
        assertEquals(20000, exported.getAsJsonObject("post").get("price").getAsLong());
        assertEquals("svc-bakery", exported.get("service").getAsString());
    }

    /**
     * Looked up from the page's view on every call.
     */
    private static RecyclerView gridOf(Fragment page) {
        return page.requireView().findViewById(R.id.recyclerView);
    }
}
