/*
 * Checks the jobs a business owner reaches from the profile: the news list and its badge, the
 * invite screen and its share, the about screen, and an ad support request. It also checks popups
 * and news that the server pushes over the socket. Each test starts with every session in the
 * store logged out. profile() then logs in as OWNER and switches to the Rose Florist business,
 * whose record rose() reads. The news tests put the store back in a finally block. pushToTheApp
 * sends a `not` event only to the session holding the app's current token.
 */
package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.app.about.AboutUsFragment;
import ir.welveto.app.app.components.PopupDialogFragment;
import ir.welveto.app.app.events.news.NewsListFragment;
import ir.welveto.app.app.invite.InviteFragment;
import ir.welveto.app.helpers.resource.ApiResult;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.models.local.MySharedPref;
import ir.welveto.app.socket.SocketManager;
import ir.welveto.app.viewmodel.BusinessViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welveto.apistub.ApiStub;

/** The owner of Rose Florist on ProfileFragment's rows: news, invite friends, about us; and the ad support request. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends MainActivityTestBase {

    /**
     * The login number of the Rose Florist owner; LinkTest logs in with it too.
     */
    static final String OWNER = "09121110077";

    /** A fresh install: the stand-in's sessions hold no user (the tokens stay good), so the app starts logged out. */
    static void newInstall() {
        // Clears every session in the store, not only this device's, so no test inherits a login
        // from another.
        for (Map.Entry<String, JsonElement> s : store().getAsJsonObject("sessions").entrySet()) {
            s.getValue().getAsJsonObject().remove("user");
        }
    }

    @Override
    @Before
    public void setUp() {
        // The store must be cleared before the base class starts the app, so that the start finds
        // no user.
        newInstall();
        super.setUp();
    }

    /** The next tests, of any class, start on a stand-in that holds no logged-in device. */
    @After
    public void logOutOnTheStandIn() {
        newInstall();
    }

    private View profile() {
        logIn(OWNER);
        // Moves from the owner's account to the business. Requests made afterwards are recorded
        // against biz-rose, as the ad support test checks.
        switchTo("Rose Florist");
        return current().requireView();
    }

    private static JsonObject rose() {
        for (JsonElement b : store().getAsJsonArray("businesses")) {
            if ("biz-rose".equals(b.getAsJsonObject().get("_id").getAsString())) return b.getAsJsonObject();
        }
        throw new AssertionError("no biz-rose");
    }

    /**
     * Lays the screen out at 1080 by 4000 first, because a list with no size binds no rows and
     * their texts would be missing. collectTexts then skips views that are not shown and blank
     * texts.
     */
    private List<String> texts() {
        View view = current().requireView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        AppStartDriver.collectTexts(view, texts);
        return texts;
    }

    @Test
    public void newsShowsTheBusinessNewsAndMarksThemSeen() {
        // A deep copy, since the test marks the stored news seen and the finally block must put
        // back their unseen state.
        JsonArray before = store().getAsJsonArray("news").deepCopy();
        try {
            View profile = profile();
            // profileBadge is a private field of MainActivity, read by reflection. The store
            // starts Rose Florist with a news count of 2, hence the 2 on the badge.
            View badge = ReflectionHelpers.getField(main, "profileBadge");
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("2", ((TextView) badge.findViewById(R.id.number_badge_text)).getText().toString());

            click(profile, R.id.btn_news);
            // The list must hold three news items, and opening it must bring the business's count
            // in the store down to 0.
            waitFor("the news list", () -> current() instanceof NewsListFragment
                    && ((RecyclerView) current().requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
            waitFor("the news seen", () -> rose().get("news").getAsInt() == 0);

            String texts = texts().toString();
            assertTrue(texts, texts.contains("FixIt Plumbing"));
            // The loop checks every news item in the store, each of which must now be marked seen.
            for (JsonElement n : store().getAsJsonArray("news")) assertTrue(n.getAsJsonObject().get("seen").getAsBoolean());
        } finally {
            store().add("news", before);
            // The count goes back to 2 by hand, because restoring the news array does not touch
            // the business record.
            rose().addProperty("news", 2);
        }
    }

    @Test
    public void newsOfABusinessWithAPercentInItsNameShowsInTheList() {
        JsonArray before = store().getAsJsonArray("news").deepCopy();
        // a news item with no title of its own shows the app's text for its type, which names the business
        find("news", "news-3").remove("title");
        // The other business gets a name with a percent sign, which the list must show unchanged
        // inside the type's text.
        find("businesses", "biz-fixit").addProperty("name", "50% Flowers");
        try {
            click(profile(), R.id.btn_news);
            waitFor("the news list", () -> current() instanceof NewsListFragment && texts().toString().contains("50% Flowers followed you"));
        } finally {
            find("businesses", "biz-fixit").addProperty("name", "FixIt Plumbing");
            store().add("news", before);
            rose().addProperty("news", 2);
        }
    }

    @Test
    public void inviteSharesTheOwnersInviteTextAndLink() {
        click(profile(), R.id.btn_profile_invite);
        waitFor("the invite screen", () -> current() instanceof InviteFragment);
        // The refer code comes from the store, so the screen and the share text are both checked
        // against what the server holds.
        String invite = rose().get("referCode").getAsString();
        assertEquals(invite, ((TextView) current().requireView().findViewById(R.id.tv_invite_referCode)).getText().toString());

        click(current().requireView(), R.id.btn_invite_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent as its EXTRA_INTENT, and that intent's text is
        // the refer code alone.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutUsShowsWhatTheStoreHolds() {
        // The description is changed before the screen opens, so seeing the new text proves the
        // screen fetched it.
        store().getAsJsonObject("aboutUs").addProperty("description", "Now in Shiraz too.");
        click(profile(), R.id.btn_profile_about);
        waitFor("the about screen", () -> current() instanceof AboutUsFragment && texts().contains("Now in Shiraz too."));

        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("Welveto"));
        assertTrue(texts.toString(), texts.contains("hello@site.example"));
        store().getAsJsonObject("aboutUs").addProperty("description", "Local businesses and their customers, in one place.");
    }

    @Test
    public void adSupportRequestIsKeptAndAnswered() {
        profile();
        int requests = store().getAsJsonArray("advSupportRequests").size();
        // Taken from Koin and called directly, without a screen; its result arrives in
        // getResultObjectLive.
        BusinessViewModel business = KoinJavaComponent.get(BusinessViewModel.class);
        business.requestAd();
        waitFor("the answer", () -> business.getResultObjectLive().getValue() instanceof ApiResult.Success);

        // The server's answer is read as a map, and its phone field must hold the support desk's
        // number.
        Object answer = ((ApiResult.Success<?>) business.getResultObjectLive().getValue()).getResponse().getResult();
        assertEquals("02100000000", ((Map<?, ?>) answer).get("phone"));
        JsonArray kept = store().getAsJsonArray("advSupportRequests");
        assertEquals(requests + 1, kept.size());
        // The new request sits at the old size as its index, the end of the array, and belongs to
        // biz-rose because profile() switched to that business.
        assertEquals("biz-rose", kept.get(requests).getAsJsonObject().get("business").getAsString());
    }

    /** The server's part: a `not` event on the Socket.IO side to the app's session, once its socket is connected. */
    private void pushToTheApp(String data) throws IOException {
        waitFor("the socket", () -> SocketManager.Companion.requireInstance().getSocket() != null
                && SocketManager.Companion.requireInstance().getSocket().connected());
        // The app's token from its shared preferences picks out its session among all the store's
        // sessions. A push goes to each session that holds the token, and none goes out when no
        // session matches.
        String token = new MySharedPref(main).getToken();
        for (Map.Entry<String, JsonElement> s : store().getAsJsonObject("sessions").entrySet()) {
            if (token.equals(s.getValue().getAsJsonObject().get("token").getAsString())) {
                ApiStub.shared().socket().push(s.getValue().getAsJsonObject(), "not",
                        JsonParser.parseString("{\"title\": \"\", \"subtitle\": \"\", \"data\": " + data + "}"));
            }
        }
    }

    @Test
    public void aPushedNewsRaisesTheNewsBadge() throws IOException {
        profile();
        // the profile's own fetch of the account, which sets the business's news as the server has it, lands first
        waitForTheProfilesAccount();
        // A news item for Rose Florist, added to the store with the business's count raised to 3
        // before the push, so the count the app reads afterwards is 3.
        JsonObject news = JsonParser.parseString("{\"_id\": \"news-pushed\", \"business\": \"biz-rose\", \"secondary\": \"biz-golden\","
                + " \"type\": 0, \"title\": \"Golden Bakery follows you\", \"seen\": false, \"createdAt\": \"2026-12-17T10:00:00.000Z\"}").getAsJsonObject();
        store().getAsJsonArray("news").add(news);
        rose().addProperty("news", 3);
        try {
            // The pushed data names only the business and the event, so the badge's new number
            // must come from the store, not from the push.
            pushToTheApp("{\"type\": \"news\", \"event\": \"new\", \"businessID\": \"biz-rose\"}");
            View badge = ReflectionHelpers.getField(main, "profileBadge");
            waitFor("the badge of three", () -> "3".equals(((TextView) badge.findViewById(R.id.number_badge_text)).getText().toString()));
            assertEquals(View.VISIBLE, badge.getVisibility());
        } finally {
            // remove finds the pushed item by equality, so the same object comes out again; the
            // count then goes back to 2.
            store().getAsJsonArray("news").remove(news);
            rose().addProperty("news", 2);
        }
    }

    /** The action button of the shown popup that carries this name. */
    private View actionButton(PopupDialogFragment popup, String name) {
        ViewGroup actions = popup.requireView().findViewById(R.id.cvg_action_list);
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Each child of the action list is read as a TextView and matched on its whole text;
            // an absent name fails the test.
            if (name.contentEquals(((TextView) actions.getChildAt(i)).getText())) return actions.getChildAt(i);
        }
        throw new AssertionError("no button " + name);
    }

    private PopupDialogFragment popupShown() {
        waitFor("the popup", () -> main.getSupportFragmentManager().findFragmentByTag("PopupDialogFragment") != null);
        PopupDialogFragment popup = (PopupDialogFragment) main.getSupportFragmentManager().findFragmentByTag("PopupDialogFragment");
        View view = popup.requireView();
        // Laid out at 1080 by 1920, so its slide and buttons have sizes before they are read or
        // clicked.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        idle();
        return popup;
    }

    @Test
    public void aPushedPopupShowsItsSlideAndItsButtonsOpenAScreenOrCallTheServer() throws IOException {
        profile();
        // The first popup's button carries a link, so clicking it must open the invite screen and
        // close the popup.
        pushToTheApp("{\"type\": \"popup\", \"event\": \"show\", \"cancellable\": true,"
                + " \"slides\": [{\"title\": \"Spring for businesses\", \"description\": \"Invite a friend this week.\"}],"
                + " \"actionList\": [{\"name\": \"Invite\", \"url\": \"welveto://profile/invite\"}]}");
        PopupDialogFragment popup = popupShown();
        List<String> slide = new ArrayList<>();
        AppStartDriver.collectTexts(popup.requireView(), slide);
        assertTrue(slide.toString(), slide.contains("Spring for businesses") && slide.contains("Invite a friend this week."));
        actionButton(popup, "Invite").performClick();
        waitFor("the invite screen", () -> current() instanceof InviteFragment);
        waitFor("the popup gone", () -> main.getSupportFragmentManager().findFragmentByTag("PopupDialogFragment") == null);

        // Counted before the second push, whose button posts to the advSupport endpoint on the
        // API's own base URL instead of opening a link.
        int requests = store().getAsJsonArray("advSupportRequests").size();
        pushToTheApp("{\"type\": \"popup\", \"event\": \"show\", \"slides\": [{\"title\": \"Advertise\", \"description\": \"Our desk calls you back.\"}],"
                + " \"actionList\": [{\"name\": \"Call me back\", \"apiCall\": {\"url\": \"" + ApiStub.shared().baseUrl()
                + "/user/profile/advSupport\", \"method\": \"post\", \"body\": \"{}\"}}]}");
        actionButton(popupShown(), "Call me back").performClick();
        // the loading card shows while the server answers, and paints its coloured circle
        View card = (View) ShadowDialog.getLatestDialog().findViewById(R.id.myProgressDialogView).getParent();
        // The card is taken while the request is under way, then drawn after the server has kept
        // the request.
        waitFor("the request kept", () -> store().getAsJsonArray("advSupportRequests").size() == requests + 1);
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 1080, 1920);
        List<Integer> circles = new ArrayList<>();
        // A Canvas that records the colour of every circle drawn on it, so the test can see the
        // card paint its orange circle without comparing pixels.
        card.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                circles.add(paint.getColor());
                super.drawCircle(x, y, radius, paint);
            }
        });
        assertTrue(circles.toString(), circles.contains(main.getColor(R.color.background_orange)));
        // The popup's call, like requestAd, is recorded against biz-rose.
        assertEquals("biz-rose", store().getAsJsonArray("advSupportRequests").get(requests).getAsJsonObject().get("business").getAsString());
    }

    @Test
    public void aPushedPopupWhoseFirstSlideIsAnAnimationShowsIt() throws IOException {
        // There is no profile() call here. The session keeps its token while logged out, so the
        // push still reaches the app that setUp started.
        pushToTheApp("{\"type\": \"popup\", \"event\": \"show\", \"slides\": [{\"title\": \"Spring for businesses\","
                + " \"description\": \"Invite a friend this week.\", \"animation\": \"https://cdn.site.example/spring.json\"}]}");
        View slide = popupShown().requireView();
        // The animation slide shows its Lottie view and still shows its title.
        assertEquals(View.VISIBLE, slide.findViewById(R.id.lottie_popup).getVisibility());
        List<String> texts = new ArrayList<>();
        AppStartDriver.collectTexts(slide, texts);
        assertTrue(texts.toString(), texts.contains("Spring for businesses"));
    }
}
