/*
 * Drives the splash under Robolectric against the shared API, whose store answers /session/start.
 * The tests edit the store's release and languages entries to reach the optional-update,
 * forced-update, language-choice and font-download branches. keepStore deep-copies those two
 * entries before each test and restoreStore puts the copies back afterwards, so edits to them do
 * not carry into later tests. restoreStore also stops Koin, so that a new application can start it
 * again. updateDialog, picker and row look up the splash's dialog, language picker and picker
 * rows, while AppStartDriver runs the looper and any services the splash starts.
 */
package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.components.widgets.MyDialogView;
import ir.welveto.app.app.components.widgets.picker.PickerDialog;
import ir.welveto.app.app.scenarios.splash.SplashActivity;
import ir.welveto.app.models.local.AppConfigSharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import welveto.apistub.ApiStub;

/** The start's other branches, as /session/start answers them from the store: updates, languages, fonts. */
@RunWith(RobolectricTestRunner.class)
public class StartVariantsTest {

    private static ApiStub api;
    private JsonObject release;
    private com.google.gson.JsonArray languages;

    @BeforeClass
    public static void startApi() throws IOException {
        api = ApiStub.shared();
    }

    @Before
    public void keepStore() {
        // Maintenance is switched off first, whatever an earlier test left behind.
        api.setMaintenance(false);
        // deepCopy matters because the tests edit these JSON objects in place; keeping the live
        // reference would "restore" the edited version.
        release = api.store().getAsJsonObject("release").deepCopy();
        languages = api.store().getAsJsonArray("languages").deepCopy();
    }

    @After
    public void restoreStore() {
        // JsonObject.add replaces the member of the same name, so the saved copies take the place
        // of the edited ones.
        api.store().add("release", release);
        api.store().add("languages", languages);
        ContextFunctionsKt.stopKoin();
    }

    /**
     * Sets the build the server offers and the lowest build it accepts. The tests expect (38, 30)
     * to give an optional update and (38, 38) a forced one.
     */
    private static void release(int build, int minBuild) {
        api.store().getAsJsonObject("release").addProperty("build", build);
        api.store().getAsJsonObject("release").addProperty("minBuild", minBuild);
    }

    /** Follows the splash, running the services it starts, until the update dialog shows. */
    private static MyDialogView updateDialog() {
        // Each pass runs a service the splash started and then looks for a shown dialog. Reaching
        // 30000 ms without one fails the test with "no update dialog".
        assertTrue("no update dialog", AppStartDriver.runUntil(() -> {
            AppStartDriver.runStartedService();
            return AppStartDriver.shownDialog() != null;
        }, 30000));
        // The MyDialogView is found inside the shown Dialog through the id held in
        // ResourceIds.myDialogView.
        return AppStartDriver.shownDialog().findViewById(ResourceIds.myDialogView);
    }

    @Test
    public void optionalUpdateLaterGoesOnToMain() {
        release(38, 30);
        AppStartDriver.launchSplash();
        MyDialogView dialog = updateDialog();

        assertEquals("Later", dialog.getNegativeBtt().getText().toString());
        dialog.getNegativeBtt().performClick();

        assertNotNull("later did not go on", AppStartDriver.followToMain(30000));
    }

    @Test
    public void forcedUpdateBlocksTheWayAndUpdateOpensTheStorePage() {
        release(38, 38);
        SplashActivity splash = AppStartDriver.launchSplash();
        MyDialogView dialog = updateDialog();
        Dialog shown = AppStartDriver.shownDialog();

        // A forced update may either omit the negative button or hide it, so the check accepts
        // both.
        assertTrue(dialog.getNegativeBtt() == null || dialog.getNegativeBtt().getVisibility() != View.VISIBLE);
        shown.onBackPressed();
        assertTrue("back closed a forced update", shown.isShowing());

        // Update must start ACTION_VIEW on the market page for the app's package and finish the
        // splash. followToMain returning null within a short 3000 ms shows that main is not
        // reached.
        dialog.getPositiveBtt().performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ir.welveto.app", store.getDataString());
        assertTrue(splash.isFinishing());
        assertNull(AppStartDriver.followToMain(3000));
    }

    @Test
    public void firstStartWithSeveralLanguagesAsksAndUsesTheChosenDictionary() {
        // Adds Persian (code 1) with its own dictionary. Its Later entry lets the update dialog
        // show which dictionary was applied.
        api.store().getAsJsonArray("languages").add(JsonParser.parseString("{\"code\": 1, \"name\": \"Persian\", \"slug\": \"fa\","
                + " \"version\": 1, \"direction\": 1, \"dic\": {\"calendarIdentifier\": \"persian\", \"Later\": \"بعداً\"}}"));
        release(38, 30);
        SplashActivity splash = AppStartDriver.launchSplash();
        assertTrue("no language picker", AppStartDriver.runUntil(() -> picker(splash) != null, 30000));
        RecyclerView rows = picker(splash).requireView().findViewById(R.id.rv_picker);
        // The list is measured and laid out by hand at 1000 by 1000 pixels so that it creates its
        // row views. Without this, getChildCount stays 0 and row() finds nothing.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        row(rows, "Persian").performClick();

        MyDialogView dialog = updateDialog();
        // The chosen code 1 is saved as the string "1", and the Later button shows the Persian
        // text.
        assertEquals("1", new AppConfigSharedPref(splash).getSelectedLanguageCode());
        assertEquals("بعداً", dialog.getNegativeBtt().getText().toString());
    }

    @Test
    public void splashWaitsForTheFontDownloadThenGoesOn() {
        AppStartDriver.launchSplash();
        // The font download is detected as a started service. peek leaves it in the queue instead
        // of taking it.
        assertTrue("no font download", AppStartDriver.runUntil(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 30000));
        // Runs the looper for 1000 ms with a condition that never holds. If any activity has
        // started by then, the splash went on before the fonts.
        AppStartDriver.runUntil(() -> false, 1000);
        assertNull("went on before the fonts", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        assertNotNull(AppStartDriver.followToMain(30000));
        // Once main is reached, the saved bold font file name must equal the store's fonts.bold
        // value.
        assertEquals(api.store().getAsJsonObject("fonts").get("bold").getAsString(),
                new AppConfigSharedPref(RuntimeEnvironment.getApplication()).getDownloadedFontFileNames().get("bold"));
    }

    /**
     * Returns the first PickerDialog that already has a view, or null, so that runUntil can poll
     * until the picker is shown.
     */
    private static PickerDialog picker(SplashActivity splash) {
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
            if (f instanceof PickerDialog && f.getView() != null) return (PickerDialog) f;
        }
        return null;
    }

    /**
     * Gathers texts from each row's whole view tree. The first row holding the exact text wins,
     * and no match fails the test.
     */
    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            AppStartDriver.collectTexts(rows.getChildAt(i), texts);
            if (texts.contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
