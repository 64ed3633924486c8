/*
 * Starts the whole app under Robolectric against ApiStub. SplashActivity is launched, its session
 * start goes to the API, and the MainActivity it opens is checked on its home tab. AppStartDriver
 * does the host's part at each step. One test switches the API's maintenance mode on to see the
 * start fail and then recover through the retry dialog.
 */
package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.scenarios.splash.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import welveto.apistub.ApiStub;

/** The app's start: SplashActivity, the session start on the API stand-in, then MainActivity's home tab. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * One API shared by every test of the class, so its maintenance flag is reset both before and
     * after each test.
     */
    private static ApiStub api;

    /** Before the application is created: MyApplication.onCreate already reads ApiEndpoints' base URLs. */
    @BeforeClass
    public static void startApi() throws IOException {
        api = ApiStub.shared();
    }

    @Before
    public void setUp() {
        api.setMaintenance(false);
    }

    @After
    public void tearDown() {
        api.setMaintenance(false);
        // Stops Koin after each test, so the application created for the next test can start it
        // again.
        ContextFunctionsKt.stopKoin();
    }

    @Test
    public void splashStartsTheSessionAndOpensTheHomeFeed() {
        SplashActivity splash = AppStartDriver.launchSplash();
        MainActivity main = AppStartDriver.followToMain(30000);

        assertNotNull("SplashActivity did not open MainActivity", main);
        assertTrue(splash.isFinishing());
        assertEquals(0, main.getFragNavController().getCurrentStackIndex());
        assertEquals("the three Tehran posts, the sort row, the slider and the banner", 6, AppStartDriver.feedSize(main));
        List<String> texts = AppStartDriver.feedTexts(main);
        assertTrue(texts.toString(), texts.contains("Leaking tap? Same-day repair"));
        assertTrue(texts.toString(), texts.contains("FixIt Plumbing"));
    }

    @Test
    public void serverErrorShowsRetryAndRetryReachesMain() {
        // With maintenance on, the session start fails, and the splash shows its retry dialog
        // instead of opening MainActivity.
        api.setMaintenance(true);
        AppStartDriver.launchSplash();
        assertTrue("no retry dialog", AppStartDriver.runUntil(() -> AppStartDriver.shownDialog() != null, 30000));
        Dialog dialog = AppStartDriver.shownDialog();

        // Maintenance goes off before Retry is pressed, so the retried start succeeds and reaches
        // the feed.
        api.setMaintenance(false);
        AppStartDriver.pressPositive(dialog);
        MainActivity main = AppStartDriver.followToMain(30000);

        assertNotNull("retry did not reach MainActivity", main);
        assertTrue(AppStartDriver.feedSize(main) > 0);
    }
}
