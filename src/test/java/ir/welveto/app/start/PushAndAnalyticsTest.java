/*
 * Checks, under Robolectric and against the API store that the base class reads, three things: the
 * app's push token reaches its server session, a tapped push notification relaunched through the
 * splash lands on the chat tab, and screen and event reports are recorded.
 * ProfileJobsTest.newInstall runs before the base class's setUp and again after each test.
 * session() finds the current login's entry in the store by the token saved in MySharedPref.
 * reports() filters the store's analytics array by kind and session. restart() relaunches the
 * splash with a given intent and replaces main with the activity it reaches.
 */
package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.app.EventTracker;
import ir.welveto.app.app.chat.ChatMessageFragment;
import ir.welveto.app.app.chat.auth.target.ChatMainFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.scenarios.splash.SplashActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.models.local.MySharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The push token and a push tap, and the screen and event reports, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest extends MainActivityTestBase {

    @Override
    @Before
    public void setUp() {
        // newInstall runs before super.setUp so that the base class's setUp starts from a fresh
        // install.
        ProfileJobsTest.newInstall();
        super.setUp();
    }

    /** The next tests, of any class, start on a stand-in that holds no logged-in device. */
    @After
    public void logOutOnTheStandIn() {
        ProfileJobsTest.newInstall();
    }

    /**
     * Compares each session's token field with the token the app saved, ignoring the map keys. If
     * nothing matches, the test fails with an AssertionError instead of getting null.
     */
    private JsonObject session() {
        String token = new MySharedPref(main).getToken();
        for (java.util.Map.Entry<String, JsonElement> e : store().getAsJsonObject("sessions").entrySet()) {
            if (token.equals(e.getValue().getAsJsonObject().get("token").getAsString())) return e.getValue().getAsJsonObject();
        }
        throw new AssertionError("no session");
    }

    /** The names of the reports of this kind, of one session or of all. */
    private static List<String> reports(String kind, JsonObject session) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : store().getAsJsonArray("analytics")) {
            JsonObject r = e.getAsJsonObject();
            // A null session accepts every report of the kind. Otherwise the report's session must
            // equal the session's _id as Gson elements, so the string "1" and the number 1 would
            // not match.
            if (kind.equals(r.get("kind").getAsString()) && (session == null || session.get("_id").equals(r.get("session")))) {
                names.add(r.get("name").getAsString());
            }
        }
        return names;
    }

    private void restart(Intent intent) {
        // setClass points the given intent at SplashActivity and keeps its action, categories,
        // data and extras, so every relaunch goes through the splash.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        AppStartDriver.launchSplash(intent);
        main = AppStartDriver.openMain(30000);
        assertNotNull(main);
        idle();
    }

    @Test
    public void theFirebaseTokenIsKeptOnTheSession() {
        // getResult is read without waiting, so the Firebase task must already be complete; Tasks
        // throws IllegalStateException otherwise. The session's copy is polled because it may
        // arrive later.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor("the push token", () -> session().has("pushToken") && token.equals(session().get("pushToken").getAsString()));
    }

    /**
     * Every tap names business biz-rose. The second tap below passes an empty dialogID and is
     * expected to show the dialog list rather than a dialog.
     */
    private static Intent pushTap(String type, String event, String dialogId) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", type).putExtra("event", event).putExtra("businessID", "biz-rose").putExtra("dialogID", dialogId);
    }

    @Test
    public void pushTapOpensTheDialogItNamesOrTheDialogList() {
        // Rose Florist is made the current business of the logged-in owner before the taps, and
        // both relaunches start from that login.
        logIn(ProfileJobsTest.OWNER);
        switchTo("Rose Florist");
        restart(pushTap("dialog", "message", "dlg-rose-1"));
        assertEquals(MainActivity.TAB_CHAT, main.getFragNavController().getCurrentStackIndex());
        assertEquals(ChatMessageFragment.class, current().getClass());
        assertEquals("dlg-rose-1", current().requireArguments().getString("bundle_key_dialog_id"));

        // The dialog list may appear after the chat tab is selected, so it is polled with waitFor
        // rather than asserted at once.
        restart(pushTap("request", "broadcast", ""));
        assertEquals(MainActivity.TAB_CHAT, main.getFragNavController().getCurrentStackIndex());
        waitFor("the dialog list", () -> current() instanceof ChatMainFragment);
    }

    @Test
    public void screensAndEventsAreReported() {
        // Splash reports are counted over all sessions (session null); after one relaunch the
        // count must grow by exactly one, for example from 3 to 4.
        int splashes = Collections.frequency(reports("screen", null), "Splash");
        restart(new Intent(Intent.ACTION_VIEW, Uri.parse("welveto://social_success")));

        assertEquals(splashes + 1, Collections.frequency(reports("screen", null), "Splash"));
        // The report list itself is the failure message, so a miss shows what was reported for
        // this session.
        assertTrue(reports("screen", session()).toString(), reports("screen", session()).contains("Home"));
        // The event name is taken from the app's own EventTracker enum, and the report is polled
        // because it may come after main opens.
        String event = EventTracker.EventType.PROFILE_TRANSFER_INSTAGRAM_POSTS_COMPLETE.getEvent().getName();
        waitFor("the event report", () -> reports("event", session()).contains(event));
        assertEquals(MainActivity.TAB_PROFILE, main.getFragNavController().getCurrentStackIndex());
    }
}
