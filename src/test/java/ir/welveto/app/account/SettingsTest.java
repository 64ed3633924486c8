/*
 * Checks the settings reached from ProfileFragment against the backing store: a switch saved to
 * the user's record, a language choice that restarts the app into the chosen dictionary, disabling
 * a business, ending other sessions and logging out. Before each test, a rule adds a second
 * language to the store and marks code "2" as selected, and an @After puts the copied language
 * list back. openSettings logs in and calls settingsMenu, which opens the settings and waits for
 * its menu rows; row then picks a row by its text. laidOut gives a RecyclerView the screen's size
 * so its rows are bound before their texts are read.
 */
package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import ir.welveto.app.MyApplication;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.activesessions.ActiveSessionFragment;
import ir.welveto.app.app.auth.login.LoginFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment;
import ir.welveto.app.app.components.widgets.picker.PickerDialog;
import ir.welveto.app.app.events.combo.SettingsFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.scenarios.splash.SplashActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.models.local.AppConfigSharedPref;
import ir.welveto.app.start.AppStartDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings from ProfileFragment: a setting, the language, active sessions, log out. Logs in as the seeded Maryam;
 * the server offers a second language, and the user took English at the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MainActivityTestBase {

    /**
     * Copy of the store's language list, taken by the rule before it adds Persian and put back by
     * restoreLanguages.
     */
    private JsonArray languages;

    @Rule
    public final TestRule secondLanguage = (statement, description) -> new org.junit.runners.model.Statement() {
        @Override
        public void evaluate() throws Throwable {
            // A deep copy, so the add on the next line does not change the saved list.
            languages = store().getAsJsonArray("languages").deepCopy();
            store().getAsJsonArray("languages").add(JsonParser.parseString("{\"code\": 1, \"name\": \"Persian\", \"slug\": \"fa\","
                    + " \"version\": 1, \"direction\": 1, \"dic\": {\"calendarIdentifier\": \"persian\", \"Retry\": \"دوباره\"}}"));
            // The selected code starts as "2"; after the restart, the language test expects "1",
            // the added language's code.
            new AppConfigSharedPref(RuntimeEnvironment.getApplication()).setSelectedLanguageCode("2");
            // the earlier tests' activities are never destroyed: a change of night mode is not to recreate them
            ((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
            statement.evaluate();
        }
    };

    @After
    public void restoreLanguages() {
        // Replaces the whole "languages" member with the copy, dropping the language the rule
        // added.
        store().add("languages", languages);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        AppStartDriver.collectTexts(v, out);
        return out;
    }

    /** The list's rows, laid out at the screen's size (the generated layouts give lists no size of their own). */
    private RecyclerView laidOut(RecyclerView list) {
        // The decor view's width and height are used as exact sizes for the list's measure and
        // layout.
        View screen = main.getWindow().getDecorView();
        list.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, screen.getWidth(), screen.getHeight());
        return list;
    }

    private View openSettings() {
        logIn("09120000001");
        return settingsMenu();
    }

    private View settingsMenu() {
        // Switches tabs only when the profile is not already showing, so a caller already on the
        // profile skips the tab select.
        if (!(current() instanceof ProfileFragment)) select(MainActivity.TAB_PROFILE);
        waitFor("the profile", () -> current() instanceof ProfileFragment);
        click(current().requireView(), R.id.btn_setting);
        assertEquals(SettingsFragment.class, current().getClass());
        LinearLayout menu = current().requireView().findViewById(ResourceIds.cvg_setting_menu);
        // The menu rows are filled after the fragment appears; waiting for a first child keeps row
        // from searching an empty menu.
        waitFor("the settings menu", () -> menu.getChildCount() > 0);
        return menu;
    }

    /**
     * Returns the first menu child whose texts include the name, or fails with the menu's texts in
     * the message.
     */
    private static View row(View menu, String name) {
        ViewGroup g = (ViewGroup) menu;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (texts(g.getChildAt(i)).contains(name)) return g.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + texts(menu));
    }

    @Test
    public void aCheckSettingIsSavedForTheUser() {
        View menu = openSettings();
        // The theme switch is found by its tag; one click should store a theme of 1 in
        // usr-maryam's settings.
        SwitchCompat theme = menu.findViewWithTag("theme");
        theme.performClick();
        waitFor("the saved setting", () -> find("users", "usr-maryam").has("settings")
                && find("users", "usr-maryam").getAsJsonObject("settings").get("theme").getAsInt() == 1);
    }

    @Test
    public void theChosenLanguagesDictionaryIsUsedAfterTheRestart() {
        View menu = openSettings();
        row(menu, "Language").performClick();
        idle();
        PickerDialog picker = null;
        // The picker is the last PickerDialog among the activity's fragments; if there is none,
        // the assertion below fails.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PickerDialog) picker = (PickerDialog) f;
        }
        assertNotNull("the language picker", picker);
        RecyclerView rows = laidOut(picker.requireView().findViewById(R.id.rv_picker));
        // Every row whose texts include Persian is clicked; the picker's list is laid out first so
        // its rows exist.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("Persian")) rows.getChildAt(i).performClick();
        }
        Intent[] restart = new Intent[1];
        // Started activities are drained on each poll until one targets SplashActivity; the array
        // holds that intent because a lambda cannot assign a local variable.
        waitFor("the restart", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && SplashActivity.class.getName().equals(next.getComponent().getClassName())) restart[0] = next;
            return restart[0] != null;
        });
        AppStartDriver.launchSplash(restart[0]);
        // The restarted splash is followed to a new MainActivity, whose stored language code and
        // dictionary entry must come from the Persian record the rule added.
        MainActivity again = AppStartDriver.followToMain(30000);
        assertNotNull(again);
        assertEquals("1", new AppConfigSharedPref(again).getSelectedLanguageCode());
        assertEquals("دوباره", ((MyApplication) again.getApplication()).getDictionary().getFormValues().get("Retry"));
    }

    @Test
    public void disablingTheBusinessTakesItOffTheUsersListAndGoesOnAsTheirPage() {
        // Maryam's business list is copied and restored in finally, with the disabled flag removed
        // from biz-gol, so later tests see the seeded data.
        com.google.gson.JsonArray businesses = find("users", "usr-maryam").getAsJsonArray("businesses").deepCopy();
        try {
            logIn("09120000001");
            switchTo("Gol Flowers");
            // the profile's fetch, if it answers while the settings are open, would set Gol back on the profile's return
            waitForTheProfilesAccount();
            View menu = settingsMenu();
            row(menu, "Disable this business").performClick();
            idle();
            AppStartDriver.pressPositive(AppStartDriver.shownDialog());
            waitFor("the disabled business", () -> find("businesses", "biz-gol").has("disabled"));
            waitFor("the profile again", () -> current() instanceof ProfileFragment);
            // After disabling, only page-maryam remains in her list, and the next line checks that
            // it has become the selected business.
            assertEquals("[\"page-maryam\"]", find("users", "usr-maryam").getAsJsonArray("businesses").toString());
            assertEquals("page-maryam", ((MyApplication) main.getApplication()).getDictionary().getSelectedBusiness().getId());
        } finally {
            find("users", "usr-maryam").add("businesses", businesses);
            find("businesses", "biz-gol").remove("disabled");
        }
    }

    @Test
    public void anotherSessionIsListedAndTerminated() {
        View menu = openSettings();
        row(menu, "Active sessions").performClick();
        idle();
        assertEquals(ActiveSessionFragment.class, current().getClass());
        RecyclerView list = current().requireView().findViewById(ResourceIds.recyclerView);
        // The list is laid out again on each poll, so rows bound after the fetch are read.
        waitFor("the sessions", () -> texts(laidOut(list)).contains("Tablet"));
        assertTrue(texts(list).contains("Laptop"));

        View tablet = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Tablet")) tablet = list.getChildAt(i);
        }
        // The remove button of the Tablet row asks for confirmation, which the positive button
        // gives.
        tablet.findViewById(R.id.btn_sessionRemove).performClick();
        idle();
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("the terminated session", () -> !store().getAsJsonObject("sessions").has("dev-maryam-tablet"));
        assertTrue(store().getAsJsonObject("sessions").has("dev-maryam-laptop"));

        // "terminate all" ends the last other one, and the list says there is none
        list.getChildAt(0).findViewById(R.id.tv_terminateAll).performClick();
        idle();
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("the empty list", () -> !store().getAsJsonObject("sessions").has("dev-maryam-laptop")
                && texts(laidOut(list)).contains(main.getString(R.string.msg_empty_general)));
    }

    @Test
    public void logOutReturnsEveryTabToItsLoggedOutRootAndAnotherNumberLogsInAsItsUser() {
        View menu = openSettings();
        row(menu, "Log out").performClick();
        idle();
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("tab 4's login", () -> current() instanceof LoginFragment);
        assertNull(userOf(main));
        // Selecting the cart tab after log out returns the fragment shown there, which must be the
        // chat authentication screen.
        assertEquals(ChatAuthenticationFragment.class, select(MainActivity.TAB_CART).getClass());
        // A different number then logs in, showing that the logged-out state accepts another user.
        logIn("09121110002");
    }
}
