package ir.welveto.app.posting;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.createpost.CreatePostErrorFragment;
import ir.welveto.app.app.createpost.CreatePostFragment;
import ir.welveto.app.app.events.media.MediaSelectionFragment;
import ir.welveto.app.app.events.post.MyPostsFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.start.AppStartDriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The steps a business owner takes on the posting screens, from the create-post tab. */
public abstract class PostingTestBase extends MainActivityTestBase {

    /** Each test on a newly installed app: the stand-in holds no session for the device, so no one is logged in. */
    @Rule
    public final TestRule freshInstall = (statement, description) -> new org.junit.runners.model.Statement() {
        @Override
        public void evaluate() throws Throwable {
            store().add("sessions", new JsonObject());
            // FileProvider keeps each authority's folders from the first test's data directory
            ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
            // as Android does for the app's content providers before the app starts: Picasso's gives Picasso.get() its context
            Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
            statement.evaluate();
        }
    };

    /** The seeded owner of Golden Bakery (biz-golden). */
    static final String OWNER = "09121110001";

    /** Tab 3 as a logged-in user opens it: the no-business screen first, then "post" opens the form. */
    protected CreatePostFragment openCreatePost() {
        select(MainActivity.TAB_CREATE_POST);
        waitFor("the create-post tab", () -> current() instanceof CreatePostErrorFragment);
        click(current().requireView(), ResourceIds.btn_create_post_c2c);
        waitFor("the create-post form", () -> current() instanceof CreatePostFragment);
        return (CreatePostFragment) current();
    }

    /** The add tile → the gallery option → a photo picked in the gallery → the crop screen's result. */
    protected void addGalleryPhoto(CreatePostFragment create) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView media = create.requireView().findViewById(R.id.rv_media);
        int before = media.getAdapter().getItemCount();
        media.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        media.layout(0, 0, 1000, 300);
        media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_image_item_container).performClick();
        idle();
        pickFromGallery(main);
        waitFor("the photo in the form", () -> media.getAdapter().getItemCount() == before + 1);
    }

    /** On the photo source sheet: the gallery option → a photo picked in the gallery → the crop screen's result. */
    public static void pickFromGallery(MainActivity main) {
        MediaSelectionFragment sheet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MediaSelectionFragment) sheet = (MediaSelectionFragment) f;
        assertNotNull("the photo source sheet", sheet);
        click(sheet.requireView(), ResourceIds.select_from_gallery_container);

        ShadowActivity screen = shadowOf(main);
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertNotNull("the gallery picker", gallery);
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoInGallery(main))));
        idle();
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertNotNull("the crop screen", crop);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        screen.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static File photoInGallery(MainActivity main) {
        File file = new File(main.getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) image.setRGB(x, y, x < 200 ? 0xC8702A : 0xF5DEB3);
        try {
            ImageIO.write(image, "jpg", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Tab 4's profile (where the owner lands after logging in), switched to the bakery → "my posts", its first page loaded. */
    protected MyPostsFragment openMyPosts() {
        logIn(OWNER);
        switchTo("Golden Bakery");
        click(current().requireView(), R.id.btn_profile_my_posts);
        waitFor("my posts", () -> current() instanceof MyPostsFragment && row(listOf(current()), "Barbari bread") != null);
        return (MyPostsFragment) current();
    }

    protected static RecyclerView listOf(Fragment screen) {
        return screen.requireView().findViewById(R.id.rv_my_post_list);
    }

    /** The shown row of a list that holds this text, the list laid out at the screen's size first; null when none does. */
    protected View row(RecyclerView list, String text) {
        View screen = main.getWindow().getDecorView();
        list.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight() * 3, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, screen.getWidth(), screen.getHeight() * 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppStartDriver.collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The sheet or dialog fragment of this type that is showing. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    /** The dialog on screen with this title. */
    protected static android.app.Dialog dialogTitled(String title) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            List<String> texts = new ArrayList<>();
            AppStartDriver.collectTexts(d.getWindow().getDecorView(), texts);
            if (d.isShowing() && texts.contains(title)) return d;
        }
        throw new AssertionError("no dialog " + title);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The store's posts of a business. */
    protected static List<JsonObject> postsOf(String businessId) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : store().getAsJsonArray("posts")) {
            if (businessId.equals(e.getAsJsonObject().get("business").getAsString())) posts.add(e.getAsJsonObject());
        }
        return posts;
    }

    protected static JsonObject postTitled(String title) {
        for (JsonElement e : store().getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("title") && title.equals(p.get("title").getAsString())) return p;
        }
        return null;
    }
}
