package ir.welveto.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.app.about.AboutUsFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.events.news.NewsListFragment;
import ir.welveto.app.app.invite.InviteFragment;
import ir.welveto.app.helpers.resource.ApiResult;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.viewmodel.BusinessViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The owner of Rose Florist on ProfileFragment's rows: news, invite friends, about us; and the ad support request. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends MainActivityTestBase {

    static final String OWNER = "09121110077";

    /** A fresh install: the stand-in's sessions hold no user (the tokens stay good), so the app starts logged out. */
    static void newInstall() {
        for (Map.Entry<String, JsonElement> s : store().getAsJsonObject("sessions").entrySet()) {
            s.getValue().getAsJsonObject().remove("user");
        }
    }

    @Override
    @Before
    public void setUp() {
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
        waitFor("the profile", () -> current() instanceof ProfileFragment);
        return current().requireView();
    }

    private static JsonObject rose() {
        for (JsonElement b : store().getAsJsonArray("businesses")) {
            if ("biz-rose".equals(b.getAsJsonObject().get("_id").getAsString())) return b.getAsJsonObject();
        }
        throw new AssertionError("no biz-rose");
    }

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
        JsonArray before = store().getAsJsonArray("news").deepCopy();
        try {
            View profile = profile();
            View badge = ReflectionHelpers.getField(main, "profileBadge");
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("2", ((TextView) badge.findViewById(R.id.number_badge_text)).getText().toString());

            click(profile, R.id.btn_news);
            waitFor("the news list", () -> current() instanceof NewsListFragment
                    && ((RecyclerView) current().requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
            waitFor("the news seen", () -> rose().get("news").getAsInt() == 0);

            String texts = texts().toString();
            assertTrue(texts, texts.contains("FixIt Plumbing"));
            for (JsonElement n : store().getAsJsonArray("news")) assertTrue(n.getAsJsonObject().get("seen").getAsBoolean());
        } finally {
            store().add("news", before);
            rose().addProperty("news", 2);
        }
    }

    @Test
    public void inviteSharesTheOwnersInviteTextAndLink() {
        click(profile(), R.id.btn_profile_invite);
        waitFor("the invite screen", () -> current() instanceof InviteFragment);
        String invite = rose().get("referCode").getAsString();
        assertEquals(invite, ((TextView) current().requireView().findViewById(R.id.tv_invite_referCode)).getText().toString());

        click(current().requireView(), R.id.btn_invite_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(invite, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutUsShowsWhatTheStoreHolds() {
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
        BusinessViewModel business = KoinJavaComponent.get(BusinessViewModel.class);
        business.fetchBusinessOverview();
        waitFor("the answer", () -> business.getResultObjectLive().getValue() instanceof ApiResult.Success);

        Object answer = ((ApiResult.Success<?>) business.getResultObjectLive().getValue()).getResponse().getResult();
        assertEquals("02100000000", ((Map<?, ?>) answer).get("phone"));
        JsonArray kept = store().getAsJsonArray("advSupportRequests");
        assertEquals(requests + 1, kept.size());
        assertEquals("biz-rose", kept.get(requests).getAsJsonObject().get("business").getAsString());
    }
}
