/*
 * Checks the night-mode setting from storage to theme: setNightMode stores a choice,
 * resolveNightMode turns it into the mode value in force, and applyNightMode hands it to
 * AppCompat. The DEFAULT choice resolves from the current system configuration.
 */
package ir.welveto.app.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import androidx.appcompat.app.AppCompatDelegate;
import ir.welveto.app.helpers.NightModeHelper.NightMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The night-mode setting chosen under Settings, stored in MySharedPref and applied at start. */
@RunWith(RobolectricTestRunner.class)
public class NightModeHelperTest {

    /**
     * A single shared instance, so a mode stored by one test is still there for the next unless
     * that test sets it again.
     */
    private static final NightModeHelper HELPER = NightModeHelper.INSTANCE;

    @After
    public void stopKoin() {
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    @Test
    public void aChosenModeIsStoredResolvedAndApplied() {
        Application app = RuntimeEnvironment.getApplication();
        HELPER.setNightMode(NightMode.NIGHT);
        // An explicit choice resolves to its own value whatever the system configuration is.
        assertEquals(NightMode.NIGHT.getValue(), HELPER.resolveNightMode(app));

        HELPER.applyNightMode(NightMode.NIGHT);
        // applyNightMode sets AppCompat's process-wide default, with NIGHT mapped to
        // MODE_NIGHT_YES and DAY to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        HELPER.applyNightMode(NightMode.DAY);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theDefaultModeFollowsTheSystem() {
        Application app = RuntimeEnvironment.getApplication();
        HELPER.setNightMode(NightMode.DEFAULT);
        // Robolectric's default configuration is not night, so DEFAULT resolves to DAY.
        assertEquals(NightMode.DAY.getValue(), HELPER.resolveNightMode(app));
        // Adding the night qualifier changes the configuration in place, and the same stored
        // DEFAULT now resolves to NIGHT.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(NightMode.NIGHT.getValue(), HELPER.resolveNightMode(app));
    }
}
