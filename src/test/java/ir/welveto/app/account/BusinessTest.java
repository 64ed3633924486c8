/*
 * Drives business registration and editing end to end on MainActivity, using the
 * MainActivityTestBase helpers for logging in, tapping, typing, waiting and reading the stored
 * JSON. Private helpers open the register form, pick a place in the separate picker activity, pick
 * Food then Bakery in the service picker, and choose a logo from the gallery. The tests cover a
 * sign-up from a deep link while logged out, a two-step registration while logged in, a form
 * refused for lacking a place, and an owner renaming a business. Each test checks its result in
 * the user's and the store's JSON, not only on screen.
 */
package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.auth.MobileVerificationFragment;
import ir.welveto.app.app.business.register.BusinessSecondStepFragment;
import ir.welveto.app.app.business.register.RegisterBusinessFragment;
import ir.welveto.app.app.business.register.RegisterMainFragment;
import ir.welveto.app.app.businessfield.ServiceSelectionFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.app.createpost.CreatePostErrorFragment;
import ir.welveto.app.app.createpost.CreatePostFragment;
import ir.welveto.app.app.editbusiness.EditBusinessFragment;
import ir.welveto.app.app.scenarios.location.LocationSelectActivity;
import ir.welveto.app.browse.BrowseTestBase;
import ir.welveto.app.posting.PostingTestBase;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.start.AppStartDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A logged-in user registers a business from the create-post tab; the owner of a business edits it from the profile. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends MainActivityTestBase {

    /**
     * Collects every text shown under v, so that a wait condition can look for a label in the
     * list.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        AppStartDriver.collectTexts(v, out);
        return out;
    }

    /**
     * Runs BrowseTestBase.layOutAll on the list and returns the same list, so that the call can
     * sit inside texts(...) within a wait condition.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        BrowseTestBase.layOutAll(list);
        return list;
    }

    /** A new user (a page of their own only) on tab 3 → "create a business". */
    private View openRegisterBusiness(String phone) {
        logIn(phone);
        select(MainActivity.TAB_CREATE_POST);
        waitFor("the no-business screen", () -> current() instanceof CreatePostErrorFragment);
        click(current().requireView(), ResourceIds.btn_create_business);
        waitFor("the business form", () -> current() instanceof RegisterBusinessFragment);
        return current().requireView();
    }

    /** The location picker: a city, then its region, confirmed on the map tab. */
    private void pickPlace(View form, String city, String region) {
        form.findViewById(R.id.location_view).performClick();
        idle();
        // Robolectric does not launch the activity that MainActivity started. The test reads the
        // started intent and builds the picker itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        LocationSelectActivity picker = Robolectric.buildActivity(LocationSelectActivity.class, started).setup().get();
        // location_list is checked for null first, because the picker may not have its view yet.
        // The list is laid out again on each poll until the city is among its texts.
        waitFor("the cities", () -> picker.findViewById(R.id.location_list) != null
                && texts(laidOut(picker.findViewById(R.id.location_list))).contains(city));
        BrowseTestBase.tapText(picker.findViewById(R.id.location_list), city);
        waitFor("the regions", () -> texts(laidOut(picker.findViewById(R.id.location_list))).contains(region));
        BrowseTestBase.tapText(picker.findViewById(R.id.location_list), region);
        // Confirm is only pressed once it exists and is enabled, which follows picking the region.
        waitFor("the map tab ready", () -> picker.findViewById(R.id.btn_confirm) != null && picker.findViewById(R.id.btn_confirm).isEnabled());
        picker.findViewById(R.id.btn_confirm).performClick();
        idle();
    }

    /** The service picker: Food, then Bakery, accepted. */
    private void pickBakery(View form) {
        form.findViewById(R.id.field_view).performClick();
        idle();
        // The wait needs both the picker fragment and "Food" among its laid-out items before
        // anything is tapped.
        waitFor("the service picker", () -> current() instanceof ServiceSelectionFragment
                && texts(laidOut(current().requireView().findViewById(ResourceIds.recyclerView))).contains("Food"));
        BrowseTestBase.tapText(current().requireView().findViewById(ResourceIds.recyclerView), "Food");
        waitFor("Food's services", () -> texts(laidOut(current().requireView().findViewById(ResourceIds.recyclerView))).contains("Bakery"));
        BrowseTestBase.tapText(current().requireView().findViewById(ResourceIds.recyclerView), "Bakery");
        click(current().requireView(), ResourceIds.accept_button);
    }

    /** The business page of the sign-up's pager, as it is attached now. */
    private View businessPage() {
        // get() throws if no RegisterBusinessFragment is attached, which fails the test at this
        // point.
        return ((RegisterMainFragment) current()).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RegisterBusinessFragment).findFirst().get().requireView();
    }

    @Test
    public void aBusinessSignedUpWhileLoggedOutIsStoredWithItsOwner() {
        // The deep link opens the sign-up on its business page while nobody is logged in.
        openLink("welveto://profile/register?type=business");
        assertEquals(RegisterMainFragment.class, current().getClass());
        View form = businessPage();
        type(form, R.id.et_business_name, "Nima Flowers");
        type(form, R.id.et_mobile, "09125550103");
        type(form, R.id.et_alias, "Nima");
        pickPlace(form, "Tehran", "Vanak");
        pickBakery(form);
        waitFor("back on the sign-up", () -> current() instanceof RegisterMainFragment);

        click(businessPage(), R.id.btn_submit);
        waitFor("the code screen", () -> current() instanceof MobileVerificationFragment);
        ((EditText) current().requireView().findViewById(R.id.pinView)).setText(smsCode("989125550103"));
        // Two entries are expected, the user's own page and the new business, which is why index 1
        // is read next.
        waitFor("the new business", () -> userOf(main) != null && userOf(main).getAsJsonArray("businesses").size() == 2);
        JsonObject business = find("businesses", userOf(main).getAsJsonArray("businesses").get(1).getAsString());
        assertEquals("Nima Flowers", business.get("name").getAsString());
        assertEquals(userOf(main).get("_id"), business.get("owner"));
    }

    @Test
    public void aUserRegistersABusinessThatBecomesTheActiveOne() {
        View form = openRegisterBusiness("09125550101");
        type(form, R.id.et_business_name, "Nima Bakery");
        pickPlace(form, "Tehran", "Vanak");
        MyEditTextWithError address = form.findViewById(R.id.et_address);
        // The address is filled in after the place is picked, so the test waits for it before
        // moving on.
        waitFor("the place's address", () -> address.getEditText().getText().length() > 0);

        pickBakery(form);
        waitFor("back on the form", () -> current() instanceof RegisterBusinessFragment);

        click(current().requireView(), R.id.btn_submit);
        waitFor("the second step", () -> current() instanceof BusinessSecondStepFragment);
        JsonObject user = userOf(main);
        String id = user.getAsJsonArray("businesses").get(1).getAsString();
        assertEquals("Nima Bakery", find("businesses", id).get("name").getAsString());

        View second = current().requireView();
        type(second, R.id.description_edit_text, "Fresh bread every morning");
        pickLogo(second);
        click(second, R.id.submit_button);
        // After the second step the app returns to tab 3, which now shows the create-post form
        // instead of the no-business screen.
        waitFor("tab 3's form", () -> main.getFragNavController().getCurrentStackIndex() == MainActivity.TAB_CREATE_POST
                && current() instanceof CreatePostFragment);
        JsonObject profile = store().getAsJsonObject("businessProfiles").getAsJsonObject(id);
        assertEquals("Fresh bread every morning", profile.get("description").getAsString());
        // The profile stores the region and the service as ids, not as the names picked in the
        // pickers.
        assertEquals("5afc7cf89cf7594dac0236c3", profile.get("region").getAsString());
        assertEquals("svc-bakery", profile.getAsJsonArray("services").get(0).getAsString());
        assertTrue(find("businesses", id).has("avatar"));
    }

    @Test
    public void aBusinessWithoutItsPlaceIsNotCreated() {
        View form = openRegisterBusiness("09125550102");
        type(form, R.id.et_business_name, "Nima Cafe");
        click(form, R.id.btn_submit);
        // Without a place, submitting shows the location field's error and stays on the form. No
        // business is created, so the user keeps a single entry.
        assertTrue(form.findViewById(R.id.et_location).findViewById(ResourceIds.textView_error).isShown());
        assertEquals(RegisterBusinessFragment.class, current().getClass());
        assertEquals(1, userOf(main).getAsJsonArray("businesses").size());
    }

    /** "Change logo" → the gallery option → a photo picked in the gallery → the crop screen's result. */
    private void pickLogo(View form) {
        // Camera permission is granted up front so that the logo options open without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // as Android does for the app's content providers: FileProvider's folders of this run's data directory, Picasso's context
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        click(form, R.id.change_logo_text);
        // pickFromGallery answers the gallery request made by main, and idle then lets the cropped
        // result reach the form.
        PostingTestBase.pickFromGallery(main);
        idle();
    }

    @Test
    public void anOwnerRenamesTheBusinessWithANewLogoAndTheProfileShowsIt() {
        logIn("09121110066");
        // switchTo makes the named business the active one, so its profile shows the edit button.
        switchTo("Parsa Plumbing");
        click(current().requireView(), R.id.btn_profile_edit_business);
        assertEquals(EditBusinessFragment.class, current().getClass());
        View form = current().requireView();
        MyEditTextWithError name = form.findViewById(R.id.et_business_name);
        // The form fills in asynchronously, so the name is waited for before the address is
        // checked and a new name is typed.
        waitFor("the business's form", () -> name.getEditText().getText().toString().equals("Parsa Plumbing"));
        assertEquals("Vanak square, Mollasadra street", ((MyEditTextWithError) form.findViewById(R.id.et_address)).getEditText().getText().toString());

        type(form, R.id.et_business_name, "Parsa Pipes");
        pickLogo(form);
        click(form, R.id.submit_button);
        waitFor("the profile with the new name", () -> current() instanceof ProfileFragment
                && ((TextView) current().requireView().findViewById(R.id.tv_profile_name)).getText().toString().equals("Parsa Pipes"));
        // The rename is checked in the stored business record as well as on the profile screen.
        JsonObject business = find("businesses", "biz-parsa");
        assertEquals("Parsa Pipes", business.get("name").getAsString());
        assertTrue(business.has("avatar"));
    }
}
