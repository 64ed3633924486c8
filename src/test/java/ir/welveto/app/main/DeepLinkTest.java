/*
 * Sends links and flags to the already running MainActivity as new intents. It then checks which
 * bottom tab becomes current and what FragNav pushes on that tab's stack. Setup and teardown come
 * from MainActivityTestBase.
 */
package ir.welveto.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import ir.welveto.app.app.auth.login.LoginFragment;
import ir.welveto.app.app.home.HomeFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

import welveto.apistub.ApiStub;

/** Links that reach MainActivity in the extras SplashActivity hands over, routed by DeepLinkHandler. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends MainActivityTestBase {

    private void deliver(String extra, String value) {
        Intent intent = new Intent(main, MainActivity.class).putExtra(extra, value);
        // onNewIntent is protected on Activity, so it is called by reflection, as when a fresh
        // intent reaches the running activity.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        // The condition is never true, so the loop runs its whole budget of 300 and lets the
        // routing and fragment transactions finish.
        AppStartDriver.runUntil(() -> false, 300);
    }

    @Test
    public void sortedHomeLinkPushesASortedFeedOnTheHomeTab() {
        // The test starts on another tab so that the link itself has to switch to home.
        main.selectBottomTab(MainActivity.TAB_CART);
        deliver(MainActivity.EXTRA_DEEP_LINK_URI, "welveto://home?sortByKey=price&sortByValue=asc");

        assertEquals(MainActivity.TAB_HOME, main.getFragNavController().getCurrentStackIndex());
        // Two entries: the tab's root plus the sorted feed pushed over it. Both are HomeFragment,
        // and only the top one is checked.
        assertEquals(2, main.getFragNavController().getCurrentStack().size());
        assertEquals(HomeFragment.class, main.getFragNavController().getCurrentFrag().getClass());
    }

    @Test
    public void loginLinkWhenLoggedOutPushesLoginOnTheProfileTab() {
        // The scheme is upper case here and the link is still routed.
        deliver(MainActivity.EXTRA_DEEP_LINK_URI, "WELVETO://profile/login");

        assertEquals(MainActivity.TAB_PROFILE, main.getFragNavController().getCurrentStackIndex());
        // The profile root stays underneath, and the login screen is pushed as a second entry.
        assertEquals(2, main.getFragNavController().getCurrentStack().size());
        assertEquals(LoginFragment.class, main.getFragNavController().getCurrentFrag().getClass());
    }

    @Test
    public void goToAuthenticationExtraOpensTheProfileTab() {
        // The extra's value is the string "true". It lands on the login screen like the login link
        // does.
        deliver(MainActivity.EXTRA_GO_TO_AUTHENTICATION, "true");

        assertEquals(MainActivity.TAB_PROFILE, main.getFragNavController().getCurrentStackIndex());
        assertEquals(LoginFragment.class, main.getFragNavController().getCurrentFrag().getClass());
    }
}
