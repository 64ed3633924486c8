/*
 * Opens the app from links, each as a fresh start. open() hands SplashActivity a VIEW intent with
 * the link, waits for the MainActivity it starts, and returns the fragment on top. assertLands
 * then checks that fragment's class and the tab whose stack holds it. Service links and short
 * links are resolved through the API first, so those tests wait for the screen instead of checking
 * it at once. The store is read to see that a short link's visit was counted.
 */
package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment;
import ir.welveto.app.app.business.register.RegisterMainFragment;
import ir.welveto.app.app.businessdetail.BusinessDetailFragment;
import ir.welveto.app.app.businessmap.BusinessesOnMapFragment;
import ir.welveto.app.app.category.CategoryFragment;
import ir.welveto.app.app.createpost.SinglePostFragment;
import ir.welveto.app.app.events.news.NewsListFragment;
import ir.welveto.app.app.home.HomeFragment;
import ir.welveto.app.app.invite.InviteFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.search.SearchFragment;
import ir.welveto.app.main.MainActivityTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links as a user opens them: an intent with the link's data to SplashActivity, routed by DeepLinkHandler. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends MainActivityTestBase {

    /** Each test starts the app itself, through its link, as a fresh install. */
    @Override
    @Before
    public void setUp() {
        // Unlike the base class's setUp, this one starts no app, so open() is what starts it and
        // every link meets a logged-out start.
        ProfileJobsTest.newInstall();
    }

    /** The next tests, of any class, start on a stand-in that holds no logged-in device. */
    @After
    public void logOutOnTheStandIn() {
        ProfileJobsTest.newInstall();
    }

    private Fragment open(String link) {
        AppStartDriver.launchSplash(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // openMain, not followToMain: many links land away from the home feed, so the test does
        // not wait for the feed to load.
        main = AppStartDriver.openMain(30000);
        assertNotNull("the link did not reach MainActivity: " + link, main);
        // idle lets MainActivity act on the link before the top fragment is read.
        idle();
        return current();
    }

    private void assertLands(String link, int tab, Class<?> screen) {
        Fragment top = open(link);
        assertEquals(link, screen, top.getClass());
        // The stack index tells which bottom tab's stack the screen was pushed on, such as
        // TAB_PROFILE for the register screen.
        assertEquals(link, tab, main.getFragNavController().getCurrentStackIndex());
    }

    @Test
    public void linksLandOnTheirScreens() {
        assertLands("welveto://cat", MainActivity.TAB_HOME, CategoryFragment.class);
        assertLands("welveto://business/list?kw=bread", MainActivity.TAB_HOME, SearchFragment.class);
        // Web links on the site and welveto links reach the same screens, as this pair and the two
        // category links show.
        assertLands("https://site.example/search?type=business&kw=bread", MainActivity.TAB_HOME, SearchFragment.class);
        assertLands("welveto://profile/register", MainActivity.TAB_PROFILE, RegisterMainFragment.class);
        assertLands("welveto://posts/post-1", MainActivity.TAB_HOME, SinglePostFragment.class);
        assertLands("https://site.example/categories", MainActivity.TAB_HOME, CategoryFragment.class);
        assertLands("welveto://home?map=true", MainActivity.TAB_HOME, BusinessesOnMapFragment.class);
        assertLands("https://site.example/b/biz-sangak", MainActivity.TAB_HOME, BusinessDetailFragment.class);
        assertLands("welveto://newRequest", MainActivity.TAB_HOME, BroadcastRequestFragment.class);
        // A new-post link is checked only by its tab.
        open("welveto://post/new");
        assertEquals(MainActivity.TAB_CREATE_POST, main.getFragNavController().getCurrentStackIndex());
    }

    @Test
    public void serviceLinksLookTheServiceUpFirst() {
        open("https://site.example/cat/svc-food");
        // The service is looked up first, then its feed is pushed over the home tab's root, which
        // makes the stack two deep. current() is that pushed HomeFragment, whose argument carries
        // the service found for the link's last path segment.
        waitFor("the service's feed", () -> main.getFragNavController().getCurrentStack().size() == 2);
        assertEquals(HomeFragment.class, current().getClass());
        assertEquals("svc-food", ((ir.welveto.app.models.JService) current().requireArguments().get("bundle_key_service")).getId());
    }

    @Test
    public void shortLinkOpensWhatTheStoreResolvesAndAnUnknownOneStaysHome() {
        // A short link with no visits field yet counts as 0, so after one open the store must show
        // 1.
        int visits = shortLink("c4ts").has("visits") ? shortLink("c4ts").get("visits").getAsInt() : 0;
        open("https://site.example/to/c4ts");
        waitFor("the resolved link", () -> current() instanceof CategoryFragment);
        assertEquals(visits + 1, shortLink("c4ts").get("visits").getAsInt());

        // A hash the store does not hold leaves the home tab with only its root, a stack of one.
        open("https://site.example/to/nothing");
        assertEquals(MainActivity.TAB_HOME, main.getFragNavController().getCurrentStackIndex());
        assertEquals(HomeFragment.class, current().getClass());
        assertEquals(1, main.getFragNavController().getCurrentStack().size());
    }

    @Test
    public void unknownLinkLandsOnTheHomeTab() {
        open("welveto://nowhere/at/all");
        assertEquals(MainActivity.TAB_HOME, main.getFragNavController().getCurrentStackIndex());
        assertEquals(HomeFragment.class, current().getClass());
    }

    @Test
    public void postsOrCallLinkWithNoPathLandsOnTheHomeTab() {
        // Both link kinds with no path after the host fall back to home.
        for (String link : new String[] {"welveto://posts", "welveto://call"}) {
            open(link);
            assertEquals(link, MainActivity.TAB_HOME, main.getFragNavController().getCurrentStackIndex());
            assertEquals(link, HomeFragment.class, current().getClass());
        }
    }

    @Test
    public void callLinkOpensTheDialerWithTheNumber() {
        open("welveto://call/02100000000");
        // The dial intent is the next activity started after MainActivity, whose own intent
        // openMain has already taken off the queue.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
    }

    @Test
    public void ownerLinksOpenNewsAndInviteOnTheProfileTab() {
        // This class's setUp skips the base one, so this test calls it itself before logIn.
        super.setUp();
        logIn(ProfileJobsTest.OWNER);

        assertLands("welveto://profile/news", MainActivity.TAB_PROFILE, NewsListFragment.class);
        // A short link that the store resolves to the invite screen, opened while logged in as the
        // owner.
        open("https://site.example/to/fl0wer");
        waitFor("the invite screen", () -> current() instanceof InviteFragment);
        assertEquals(MainActivity.TAB_PROFILE, main.getFragNavController().getCurrentStackIndex());
    }

    /**
     * Unlike the card and record lookups that return null, a missing hash fails the test here.
     */
    private static JsonObject shortLink(String hash) {
        for (JsonElement e : store().getAsJsonArray("shortLinks")) {
            if (hash.equals(e.getAsJsonObject().get("hash").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no link " + hash);
    }
}
