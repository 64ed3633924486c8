/*
 * Checks MainActivity's bottom navigation while logged out. It covers what each tab's root shows,
 * that each tab keeps its own FragNav stack across switches, and that back at a tab root goes to
 * home.
 */
package ir.welveto.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.fragment.app.Fragment;

import ir.welveto.app.app.auth.login.LoginFragment;
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import welveto.apistub.ApiStub;

/** MainActivity's five bottom tabs: each shows its root and keeps its own FragNav stack. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends MainActivityTestBase {

    /**
     * Overrides the base helper so that every switch also asserts that the FragNav stack index
     * followed the bottom bar's selection.
     */
    @Override
    protected Fragment select(int tab) {
        main.getNavigation().setSelectedItemId(main.getNavigation().getMenu().getItem(tab).getItemId());
        AppStartDriver.runUntil(() -> false, 300);
        assertEquals(tab, main.getFragNavController().getCurrentStackIndex());
        return main.getFragNavController().getCurrentFrag();
    }

    @Test
    public void loggedOutTabsShowTheLoginGates() {
        // Logged out, the chat and cart tabs show the chat authentication gate.
        assertEquals(ChatAuthenticationFragment.class, select(MainActivity.TAB_CHAT).getClass());
        assertEquals(ChatAuthenticationFragment.class, select(MainActivity.TAB_CART).getClass());
        // the create-post root pushes the login gate over itself when logged out
        assertEquals(ChatAuthenticationFragment.class, select(MainActivity.TAB_CREATE_POST).getClass());
        // The profile tab's gate is the login screen itself.
        assertEquals(LoginFragment.class, select(MainActivity.TAB_PROFILE).getClass());
    }

    @Test
    public void eachTabKeepsItsOwnStack() {
        select(MainActivity.TAB_PROFILE);
        Fragment pushed = new Fragment();
        // A plain Fragment is pushed onto the profile tab's stack only, and later compared by
        // identity.
        main.pushFragment(pushed, null);
        AppStartDriver.runUntil(() -> false, 200);

        select(MainActivity.TAB_HOME);
        // Home's stack still holds just its root; the push on profile did not reach it.
        assertEquals(1, main.getFragNavController().getCurrentStack().size());
        Fragment back = select(MainActivity.TAB_PROFILE);

        // assertSame means the very same instance returns on reselection, not a recreated
        // fragment.
        assertSame(pushed, back);
        // Profile's stack is root plus the pushed fragment, kept while another tab was shown.
        assertEquals(2, main.getFragNavController().getCurrentStack().size());
    }

    @Test
    public void backAtATabRootReturnsToHome() {
        select(MainActivity.TAB_CART);
        // Back at the cart tab's root goes to the home tab instead of leaving the activity.
        main.onBackPressed();
        AppStartDriver.runUntil(() -> false, 200);
        assertEquals(MainActivity.TAB_HOME, main.getFragNavController().getCurrentStackIndex());
        // The bottom bar's selected item is moved to home too, keeping it in step with FragNav.
        assertEquals(main.getNavigation().getMenu().getItem(MainActivity.TAB_HOME).getItemId(), main.getNavigation().getSelectedItemId());
    }
}
