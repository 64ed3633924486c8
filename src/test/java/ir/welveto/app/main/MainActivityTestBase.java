package ir.welveto.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

import ir.welveto.app.MyApplication;
import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.accountselection.BusinessSelectionFragment;
import ir.welveto.app.app.auth.MobileVerificationFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.helpers.resource.ApiResult;
import ir.welveto.app.models.JBusiness;
import ir.welveto.app.models.JRegion;
import ir.welveto.app.models.local.MySharedPref;
import ir.welveto.app.models.util.SingleEvent;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;
import ir.welveto.app.viewmodel.AppRepository;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import welveto.apistub.ApiStub;

/** Brings the app from SplashActivity to a running MainActivity on the API stand-in before each test. */
public abstract class MainActivityTestBase {

    protected MainActivity main;

    /** Before the application is created: MyApplication.onCreate reads the stand-in's base URLs. */
    @BeforeClass
    public static void startApi() throws IOException {
        ApiStub.shared().setMaintenance(false);
    }

    @Before
    public void setUp() {
        // each test's application hands out the screens' view models, as the one application of a run does
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        AppStartDriver.launchSplash();
        main = AppStartDriver.followToMain(30000);
        assertNotNull("SplashActivity did not open MainActivity", main);
    }

    @After
    public void tearDown() {
        ContextFunctionsKt.stopKoin();
        // a test's activity is never destroyed: its screens stay subscribed to the app's one EventBus, which the next test
        // gets anew, as a new process would
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }

    protected static JsonObject store() {
        try {
            return ApiStub.shared().store();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Fragment select(int tab) {
        main.getNavigation().setSelectedItemId(main.getNavigation().getMenu().getItem(tab).getItemId());
        idle();
        return current();
    }

    protected Fragment current() {
        return main.getFragNavController().getCurrentFrag();
    }

    protected static void idle() {
        AppStartDriver.runUntil(() -> false, 300);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, AppStartDriver.runUntil(condition, 15000));
    }

    protected static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        EditText edit = v instanceof MyEditTextWithError ? ((MyEditTextWithError) v).getEditText() : (EditText) v;
        edit.setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Opens a link as MainActivity gets it from the splash (or the browser hands back), routed by DeepLinkHandler. */
    protected void openLink(String uri) {
        Intent intent = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_DEEP_LINK_URI, uri);
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        idle();
    }

    /** The code that the stand-in last sent to this phone (98...), as the SMS the user reads. */
    protected static String smsCode(String mobile) {
        String code = null;
        for (JsonElement e : store().getAsJsonArray("sms")) {
            if (mobile.equals(e.getAsJsonObject().get("mobile").getAsString())) code = e.getAsJsonObject().get("code").getAsString();
        }
        return code;
    }

    /** Logs in as a user does: tab 4, the phone number, then the code of the SMS typed into the pin view. */
    protected void logIn(String phone) {
        View login = select(MainActivity.TAB_PROFILE).requireView();
        type(login, ResourceIds.et_mobile, phone);
        click(login, ResourceIds.btn_login);
        waitFor("the code screen", () -> current() instanceof MobileVerificationFragment);
        String mobile = "98" + phone.substring(1);
        EditText pin = current().requireView().findViewById(ir.welveto.app.R.id.pinView);
        pin.setText(smsCode(mobile));
        waitFor("the log in", () -> !(current() instanceof MobileVerificationFragment));
        assertEquals(mobile, userOf(main).get("mobile").getAsString());
    }

    /** Tab 4's account sheet → this business: an owner, logged in on their own page, acts as their business. */
    protected void switchTo(String business) {
        if (!(current() instanceof ProfileFragment)) select(MainActivity.TAB_PROFILE);
        waitFor("the profile", () -> current() instanceof ProfileFragment);
        click(current().requireView(), R.id.cvg_change_account);
        pickAccount(business);
    }

    /** Until the profile's own fetch of the account, which sets the active business as the server has it, has landed. */
    protected void waitForTheProfilesAccount() {
        waitFor("the profile's account", () -> {
            SingleEvent<?> fetched = ((AppRepository) ReflectionHelpers.getField(current(), "userSession")).getSingleUserEvent().getValue();
            return fetched != null && fetched.getHasBeenHandled() && fetched.peekContent() instanceof ApiResult.Success;
        });
    }

    /** On the account sheet that shows: this business's row, then until the app acts as it. */
    protected void pickAccount(String business) {
        BusinessSelectionFragment sheet = (BusinessSelectionFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BusinessSelectionFragment).findFirst().get();
        RecyclerView list = sheet.requireDialog().findViewById(ResourceIds.recyclerView);
        waitFor("the businesses", () -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            AppStartDriver.collectTexts(list.getChildAt(i), texts);
            if (texts.contains(business)) list.getChildAt(i).findViewById(ResourceIds.region_item_container).performClick();
        }
        waitFor("acting as " + business, () -> {
            JBusiness selected = ((MyApplication) main.getApplication()).getDictionary().getSelectedBusiness();
            return selected != null && business.equals(selected.getName());
        });
    }

    /** The store's entry of this id in a collection, or null. */
    protected static JsonObject find(String collection, String id) {
        for (JsonElement e : store().getAsJsonArray(collection)) {
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The store's entries of a collection that match key = value. */
    protected static java.util.List<JsonObject> entries(String collection, String key, String value) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : store().getAsJsonArray(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && value.equals(o.get(key).getAsString())) out.add(o);
        }
        return out;
    }

    /** The store's user of the app's session. */
    protected static JsonObject userOf(MainActivity main) {
        String token = new ir.welveto.app.models.local.MySharedPref(main).getToken();
        for (java.util.Map.Entry<String, JsonElement> e : store().getAsJsonObject("sessions").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            if (token.equals(s.get("token").getAsString()) && s.has("user")) {
                return find("users", s.get("user").getAsString());
            }
        }
        return null;
    }

    /** The location the user picked on the home screen earlier: Tajrish, in Tehran. */
    protected void pickTajrishAsMyLocation() {
        Gson gson = new Gson();
        JRegion tehran = gson.fromJson("{\"_id\":\"5afc7cf89cf7594dac023687\",\"name\":\"Tehran\",\"type\":1,\"point\":[51.3889736,35.6891975]}", JRegion.class);
        JRegion tajrish = gson.fromJson("{\"_id\":\"5afc7cf89cf7594dac0236a1\",\"name\":\"Tajrish\",\"type\":2,\"point\":[51.4341,35.804]}", JRegion.class);
        new MySharedPref(main).putUserLocation(tehran, tajrish, new LatLng(35.804, 51.4341));
    }
}
