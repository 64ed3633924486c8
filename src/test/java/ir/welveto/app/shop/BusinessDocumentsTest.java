/*
 * Drives the owner's business-verification screen from start to finish. It logs in as the owner,
 * opens the documents list through its deep link, and waits until each document type's row shows
 * its state. It then picks a gallery image for the shop-front type and submits it. The result is
 * checked three ways: the row turns to "In progress" while another type stays as it was, the store
 * gains a media entry tied to the business and that document type, and a fresh visit to the same
 * link rebuilds the list showing the new state. setUp resets library state before the base setup
 * runs.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.posting.PostingTestBase;
import ir.welveto.app.app.business.validation.BusinessValidationFragment;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The business's documents: each type's state, and a photo of one uploaded for review. */
@RunWith(RobolectricTestRunner.class)
public class BusinessDocumentsTest extends ShopTestBase {

    @Override
    @Before
    public void setUp() {
        // FileProvider keeps each authority's folders from the first test's data directory
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // as Android does for the app's content providers before the app starts: Picasso's gives Picasso.get() its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The base setup runs last, so the cleared cache and the registered provider are both in
        // place before it.
        super.setUp();
    }

    /** The document type's row and the state it shows. */
    private static View stateOf(RecyclerView list, String type, String state) {
        View row = row(list, type);
        // Null when the row is missing or lacks the state's text, so one null check in a wait
        // condition covers both cases; a row showing "Active" does not match "In progress".
        return row != null && texts(row).contains(state) ? row : null;
    }

    @Test
    public void theOwnerUploadsAShopFrontPhotoAndSeesItUnderReview() throws Exception {
        logIn("09121110011");
        switchTo("Sangak House");
        openLink("welveto://profile/businessValidation");
        waitFor("the documents", () -> current() instanceof BusinessValidationFragment);
        RecyclerView list = current().requireView().findViewById(R.id.rv_validation);
        waitFor("the documents' states", () -> stateOf(list, "Owner's national card", "Active") != null
                && stateOf(list, "Business licence", "In progress") != null);
        // Before the upload, the shop-front row must exist but not yet be under review.
        assertTrue(row(list, "Shop front photo") != null && stateOf(list, "Shop front photo", "In progress") == null);

        // The camera permission is granted before the card inside the row is clicked, so the click
        // runs with it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        row(list, "Shop front photo").findViewById(R.id.cvg_validation).performClick();
        idle();
        PostingTestBase.pickFromGallery(main);
        idle();
        click(current().requireView(), R.id.btn_submit);
        waitFor("the shop front photo under review", () -> stateOf(list, "Shop front photo", "In progress") != null);
        // Only the submitted type changes: the lease row is still not under review.
        assertTrue(row(list, "Lease or deed") != null && stateOf(list, "Lease or deed", "In progress") == null);

        JsonObject uploaded = null;
        // Keeps the last media entry whose "ft", owner id and "documentType" all match; the has
        // check skips entries with no "documentType" before it is read.
        for (JsonElement e : store().getAsJsonArray("media")) {
            JsonObject m = e.getAsJsonObject();
            if ("15".equals(m.get("ft").getAsString()) && "biz-sangak".equals(m.get("fi").getAsString())
                    && m.has("documentType") && "3".equals(m.get("documentType").getAsString())) uploaded = m;
        }
        assertNotNull("the photo in the store", uploaded);

        // a second visit lists the documents again
        androidx.fragment.app.Fragment first = current();
        openLink("welveto://profile/businessValidation");
        waitFor("the documents again", () -> current() instanceof BusinessValidationFragment && current() != first
                && stateOf(current().requireView().findViewById(R.id.rv_validation), "Shop front photo", "In progress") != null);
    }
}
