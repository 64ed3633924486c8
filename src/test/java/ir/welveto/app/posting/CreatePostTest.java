/*
 * Creates posts through tab 3 of the main screen. The owner test switches to the business offered
 * on the create tab's error screen. It then checks that leaving for home and coming back shows a
 * form with the same TextInputLayout hints as before. After that it adds a gallery photo, fills
 * title, description and price, and submits. It waits for home, the published dialog, and a stored
 * post whose business, service, region, price and single media entry match, and finally for the
 * title in the home feed. The second test submits first without a photo, then without a service,
 * and expects each message as a toast with nothing stored.
 */
package ir.welveto.app.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.createpost.CreatePostErrorFragment;
import ir.welveto.app.app.createpost.CreatePostFragment;
import ir.welveto.app.app.home.HomeFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create a post: tab 3, a photo from the gallery through the crop screen, the business's service, the price, the region. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostTest extends PostingTestBase {

    @Test
    public void anOwnersNewPostWithAPhotoIsStoredAndShowsInTheHomeFeed() {
        logIn(OWNER);
        pickTajrishAsMyLocation();
        // on their own page, tab 3 offers the switch to their business, and the form opens as it
        select(MainActivity.TAB_CREATE_POST);
        // Before the switch the tab shows the error fragment, which holds the switch-business
        // button.
        waitFor("the create-post tab", () -> current() instanceof CreatePostErrorFragment);
        click(current().requireView(), ResourceIds.btn_switch_business);
        pickAccount("Golden Bakery");
        idle();
        waitFor("the create-post form", () -> current() instanceof CreatePostFragment);
        // the form shown again keeps each field's name
        List<CharSequence> names = fieldNames(current().requireView());
        select(MainActivity.TAB_HOME);
        select(MainActivity.TAB_CREATE_POST);
        waitFor("the form again", () -> current() instanceof CreatePostFragment && current().getView() != null);
        assertEquals(names, fieldNames(current().requireView()));
        CreatePostFragment create = (CreatePostFragment) current();
        View form = create.requireView();
        addGalleryPhoto(create);
        type(form, R.id.et_title, "Walnut sangak");
        type(form, R.id.et_description, "Sangak with walnuts, Fridays only.");
        type(form, R.id.et_price, "45000");
        click(form, R.id.btn_submit);

        // Both must hold: the home stack is the current one and the store already has the new
        // post.
        waitFor("the home tab", () -> main.getFragNavController().getCurrentStackIndex() == MainActivity.TAB_HOME && postTitled("Walnut sangak") != null);
        dialogTitled("Your post is published.");
        JsonObject post = postTitled("Walnut sangak");
        assertNotNull(post);
        assertEquals("biz-golden", post.get("business").getAsString());
        assertEquals("svc-bakery", post.get("service").getAsString());
        assertEquals("5afc7cf89cf7594dac0236a1", post.get("region").getAsString());
        // The price typed as the text "45000" must be stored as the number 45000.
        assertEquals(45000, post.get("price").getAsLong());
        assertEquals(1, post.getAsJsonArray("media").size());
        // the chat tab, first opened on the way home, puts its chat list over the feed: back shows the feed
        idle();
        // Back is pressed only when something other than the home fragment is on top, so the feed
        // itself is never left.
        if (!(current() instanceof HomeFragment)) main.handleBackPress(false);
        waitFor("the post in the feed", () -> current() instanceof HomeFragment && AppStartDriver.feedTexts(main).contains("Walnut sangak"));
    }

    /**
     * Collects the hint of every TextInputLayout under the view, depth first, with a layout's own
     * hint before its children's; other views add nothing.
     */
    private static List<CharSequence> fieldNames(View view) {
        List<CharSequence> names = new ArrayList<>();
        if (view instanceof TextInputLayout) names.add(((TextInputLayout) view).getHint());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) names.addAll(fieldNames(((ViewGroup) view).getChildAt(i)));
        }
        return names;
    }

    @Test
    public void aPostWithNoPhotoOrNoServiceIsStoppedWithItsMessage() {
        logIn("09121110002");
        pickTajrishAsMyLocation();
        CreatePostFragment create = openCreatePost();
        View form = create.requireView();
        type(form, R.id.et_title, "Old bicycle");
        type(form, R.id.et_description, "Still rides.");
        // The post count is taken before either submit, so the final assertion covers both stopped
        // attempts.
        int posts = store().getAsJsonArray("posts").size();

        click(form, R.id.btn_submit);
        // The toast is compared with the app's localized message, so the check does not depend on
        // the language in use.
        assertEquals(create.getLocalizedString(R.string.create_post_err_select_media), toast());

        addGalleryPhoto(create);
        click(form, R.id.btn_submit);
        // With a photo added, the missing service is the next thing reported, and the form stays
        // on screen.
        assertEquals(create.getLocalizedString(R.string.create_post_err_select_service), toast());
        assertTrue(current() instanceof CreatePostFragment);
        assertEquals(posts, store().getAsJsonArray("posts").size());
    }
}
