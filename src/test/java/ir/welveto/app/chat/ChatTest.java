/*
 * Exercises the chat as the logged-in user SARA against the store behind the app. It covers the
 * dialog list; sending, copying, removing, blocking and media in a conversation; and dialogs found
 * or started from feed rows, a business profile and links. A second session, OwnerSocket logged in
 * as a business owner, sends into the same dialogs, and the app must show or refuse what arrives.
 * Service requests go out through the request form and are checked in the store's requests and
 * type 2 dialogs. Each test must start logged out with no screen left on the event bus, which the
 * class and test hooks arrange.
 */
package ir.welveto.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.broadcast.completion.BroadcastCompletionFragment;
import ir.welveto.app.app.broadcast.completion.BroadcastRequestFragment;
import ir.welveto.app.app.businessdetail.BusinessDetailFragment;
import ir.welveto.app.app.chat.ChatMessageFragment;
import ir.welveto.app.app.chat.ChatMessageHolder;
import ir.welveto.app.app.chat.ChatRequestFragment;
import ir.welveto.app.app.chat.CopySelectionDialog;
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment;
import ir.welveto.app.app.chat.auth.target.ChatMainFragment;
import ir.welveto.app.app.components.MyFragmentActivity;
import ir.welveto.app.app.events.media.MediaSelectionFragment;
import ir.welveto.app.app.scenarios.location.LocationSelectActivity;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.browse.BrowseTestBase;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.post.PostTestBase;
import ir.welveto.app.posting.PostingTestBase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import welveto.apistub.ApiStub;

/** The chat from tab 1: the dialog list on the Socket.IO stand-in, a conversation with a business owner's own session,
 * finding or starting a dialog from a post, a business or a link, and service requests answered by the businesses nearby. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends MainActivityTestBase {

    /**
     * The user's number for logIn; once logged in, her messages are stored as from page-chat-sara.
     */
    static final String SARA = "09120000102";
    /**
     * The Sangak House owner's login, passed to OwnerSocket together with the business id.
     */
    static final String SANGAK_OWNER = "989120000101";

    /** Every text shown under a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only the TextView's own visibility is checked, so a visible text inside a hidden layout
        // is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in order and depth first, so the list follows the screen's view
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    boolean shows(String text) {
        // Answers false rather than throwing while no fragment or view is up, so it can be polled.
        return current() != null && current().getView() != null && texts(current().requireView()).contains(text);
    }

    static JsonObject dialog(String id) {
        return find("dialogs", id);
    }

    static List<JsonObject> messagesOf(String dialogId) {
        // Gathers one dialog's messages in store order; the tests take the element at the old
        // count as the one just sent.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store().getAsJsonArray("messages")) {
            if (dialogId.equals(e.getAsJsonObject().get("dialog").getAsString())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The app's device keeps its session in the store between tests: each test starts logged out. */
    @BeforeClass
    @AfterClass
    public static void logOutEverySession() {
        // Running both before and after the class keeps a session from another class from leaking
        // in or out.
        PostTestBase.logOutSessions();
    }

    @After
    public void logOut() {
        // The screens come off the bus before the sessions are ended.
        leaveTheApp();
        logOutEverySession();
    }

    /** The app's screens of this test leave the static event bus (the activity is never stopped here), so none answers the next test's events. */
    static void leaveTheApp() {
        EventBus bus = EventBus.getDefault();
        // The bus has no public list of its subscribers, so its private map is read.
        java.util.Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        // Iterates over a copy of the keys, because unregister removes entries from that map.
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) bus.unregister(subscriber);
        // Otherwise sticky events would be handed to the next test's screens when they register.
        bus.removeAllStickyEvents();
    }

    ChatMainFragment openChatTab() {
        // Requires the logged-out state that the hooks leave behind; in that state the tab shows
        // the login screen.
        assertEquals("logged out, tab 1 asks to log in", ChatAuthenticationFragment.class, select(MainActivity.TAB_CHAT).getClass());
        logIn(SARA);
        select(MainActivity.TAB_CHAT);
        // Sangak House's dialog, pinned or not
        waitFor("the dialog list", () -> current() instanceof ChatMainFragment && current().getView() != null
                && texts(current().requireView()).stream().anyMatch(t -> t.endsWith("Sangak House")));
        return (ChatMainFragment) current();
    }

    /** Opens Sara's conversation with Gol Flowers from the dialog list; answers how many messages it holds. */
    int openTheDialogWithGolFlowers() {
        openChatTab();
        waitFor("the dialog with Gol Flowers", () -> shows("Gol Flowers"));
        rowOf("Gol Flowers").findViewById(R.id.primary_layout_container).performClick();
        waitForConversationWith("Gol Flowers");
        // The count is taken after the conversation opens, so a caller can wait for the count plus
        // one and find its message at that index.
        return messagesOf("dlg-sara-gol").size();
    }

    View rowOf(String title) {
        View list = current().requireView().findViewById(R.id.recyclerView);
        // Only the list's attached children are searched, so the row must be laid out on screen;
        // otherwise the AssertionError below is thrown.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            // a pinned dialog's title comes after the pin's icon
            if (texts(row).stream().anyMatch(t -> t.endsWith(title))) return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void theDialogListShowsTheStoresDialogsAndPinsThem() {
        openChatTab();
        List<JsonObject> messages = messagesOf("dlg-sara-sangak");
        assertTrue("the row shows the last message", shows(messages.get(messages.size() - 1).get("tx").getAsString()));

        View pin = rowOf("Sangak House").findViewById(R.id.pin_text);
        // A lone ACTION_UP at (1, 1) is sent to the pin as the end of a touch.
        pin.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The dialog's pinned field in the store must name Sara's page.
        waitFor("the pin in the store", () -> String.valueOf(dialog("dlg-sara-sangak").get("pinned")).contains("page-chat-sara"));
    }

    @Test
    public void aConversationSendsTextAndShowsWhatTheOwnersSessionSends() throws Exception {
        openChatTab();
        rowOf("Sangak House").findViewById(R.id.primary_layout_container).performClick();
        waitFor("the conversation", () -> current() instanceof ChatMessageFragment && shows("Your bread is ready at 6."));
        View screen = current().requireView();

        int before = messagesOf("dlg-sara-sangak").size();
        // A text of spaces only must leave the dialog's messages unchanged.
        type(screen, R.id.message_edit_text, "   ");
        click(screen, R.id.btn_send);
        // Runs anything the send posted before the count is compared.
        idle();
        assertEquals("an empty text is not sent", before, messagesOf("dlg-sara-sangak").size());

        type(screen, R.id.message_edit_text, "Two loaves, please");
        click(screen, R.id.btn_send);
        waitFor("the message in the store", () -> messagesOf("dlg-sara-sangak").size() == before + 1);
        // The new message sits at index before, since the store appends it.
        JsonObject sent = messagesOf("dlg-sara-sangak").get(before);
        assertEquals("Two loaves, please", sent.get("tx").getAsString());
        assertEquals("page-chat-sara", sent.get("from").getAsString());
        assertTrue(shows("Two loaves, please"));

        // the own message's menu: the copy sheet shows its text, and remove takes it out of the store
        View mine = rowOf("Two loaves, please");
        // The holder owns the popup that the long click opens, so the menu is reached through the
        // holder.
        ChatMessageHolder holder = (ChatMessageHolder) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildViewHolder(mine);
        mine.performLongClick();
        click(holder.getPopupWindow().getContentView(), R.id.cvg_chat_popup_selection_copy);
        // The copy sheet is the fragment's first child fragment.
        CopySelectionDialog copy = (CopySelectionDialog) current().getChildFragmentManager().getFragments().get(0);
        assertEquals("Two loaves, please", ((TextView) copy.requireView().findViewById(R.id.tv_content)).getText().toString());
        copy.dismiss();
        mine.performLongClick();
        click(holder.getPopupWindow().getContentView(), R.id.cvg_chat_popup_remove);
        // Removal marks the store's message with a removed field and takes its row off the screen.
        waitFor("the message removed in the store", () -> sent.has("removed") && !shows("Two loaves, please"));

        // A separate session, logged in as the bakery's owner; ChatTest::smsCode is passed for its
        // login.
        OwnerSocket owner = new OwnerSocket(SANGAK_OWNER, "biz-sangak", ChatTest::smsCode);
        try {
            JSONObject answer = owner.request("dialog/message", "send",
                    new JSONObject().put("di", "dlg-sara-sangak").put("tp", 0).put("tx", "They are in the oven"));
            // The owner's send must answer code 0, and the message must then appear on Sara's open
            // screen with no action from her.
            assertEquals(0, answer.getInt("code"));
            waitFor("the owner's message on the screen", () -> shows("They are in the oven"));
        } finally {
            owner.close();
        }
    }

    @Test
    public void blockingABusinessHidesTheInputAndRefusesItsOwnersMessagesUntilUnblocked() throws Exception {
        openChatTab();
        rowOf("Sangak House").findViewById(R.id.primary_layout_container).performClick();
        waitForConversationWith("Sangak House");
        View screen = current().requireView();
        click(screen, R.id.btn_block);
        waitFor("the block in the store", () -> entries("blocks", "business", "biz-sangak").size() == 1);
        // Blocking hides the input row and turns the button into Unblock.
        assertEquals(View.GONE, screen.findViewById(R.id.cvg_input).getVisibility());
        assertEquals("Unblock", ((TextView) screen.findViewById(R.id.btn_block)).getText().toString());

        int before = messagesOf("dlg-sara-sangak").size();
        OwnerSocket owner = new OwnerSocket(SANGAK_OWNER, "biz-sangak", ChatTest::smsCode);
        try {
            JSONObject answer = owner.request("dialog/message", "send",
                    new JSONObject().put("di", "dlg-sara-sangak").put("tp", 0).put("tx", "Are you there?"));
            // While the business is blocked, the owner's send fails with BAD_REQUEST and adds
            // nothing to the dialog.
            assertEquals(ApiStub.BAD_REQUEST, answer.getInt("code"));
            assertEquals(before, messagesOf("dlg-sara-sangak").size());
        } finally {
            owner.close();
        }

        // The same button unblocks: the store's block goes away and the input comes back.
        click(screen, R.id.btn_block);
        waitFor("the block taken back", () -> entries("blocks", "business", "biz-sangak").isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvg_input).getVisibility());
    }

    @Test
    public void theBotsDialogShowsItsMessagesWithNoInputAndTheBotIsBlocked() {
        openChatTab();
        // The bot's row appears only once the list has loaded.
        waitFor("the bot's dialog", () -> shows("Market News"));
        rowOf("Market News").findViewById(R.id.primary_layout_container).performClick();
        waitForConversationWith("Market News");
        waitFor("the bot's message", () -> shows("This week's deals are out: bread is 10% off."));
        View screen = current().requireView();
        assertEquals("the bot takes no messages", View.GONE, screen.findViewById(R.id.cvg_input).getVisibility());

        // The block button also works on a bot's dialog; the block is stored under a bot field
        // instead of a business field.
        click(screen, R.id.btn_block);
        waitFor("the bot blocked in the store", () -> entries("blocks", "bot", "bot-market-news").size() == 1);
        click(screen, R.id.btn_block);
        waitFor("the bot unblocked in the store", () -> entries("blocks", "bot", "bot-market-news").isEmpty());
    }

    /** Opens a link as MainActivity gets it from the splash, routed by DeepLinkHandler. */
    static void openLink(MainActivity main, String uri) {
        android.content.Intent intent = new android.content.Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_DEEP_LINK_URI, uri);
        // onNewIntent is protected, so it is called by reflection as Android would call it for a
        // running activity; idle then runs the routing.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(android.content.Intent.class, intent));
        idle();
    }

    View feedRow(String title) {
        // A one-slot array lets the lambda hand the found row out; the wait repeats until the row
        // is there.
        View[] row = new View[1];
        waitFor("the feed row " + title, () -> (row[0] = PostTestBase.row(current().requireView().findViewById(R.id.recyclerView), title)) != null);
        return row[0];
    }

    static List<JsonObject> privateDialogs(String one, String other) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store().getAsJsonArray("dialogs")) {
            JsonObject d = e.getAsJsonObject();
            // Bot dialogs are skipped before the business fields are read.
            if (d.has("bot")) continue;
            String a = d.get("business").getAsString(), b = d.get("secondBusiness").getAsString();
            // Only type 0 dialogs count, with the two ids in either order; && binds before ||.
            if (d.get("type").getAsInt() == 0 && (a.equals(one) && b.equals(other) || a.equals(other) && b.equals(one))) out.add(d);
        }
        return out;
    }

    void waitForConversationWith(String name) {
        // The toolbar title must equal the name exactly.
        waitFor("the conversation with " + name, () -> current() instanceof ChatMessageFragment && current().getView() != null
                && name.equals(((TextView) current().requireView().findViewById(R.id.toolbar_title)).getText().toString()));
    }

    @Test
    public void thePostsAndTheBusinesssChatButtonsAndTheChatLinkFindOrStartTheDialog() {
        logIn(SARA);
        select(MainActivity.TAB_HOME);
        // a post's chat button starts Sara's first dialog with FixIt
        assertTrue(privateDialogs("page-chat-sara", "biz-fixit").isEmpty());
        feedRow("Leaking tap? Same-day repair").findViewById(ResourceIds.cvg_direct).performClick();
        waitForConversationWith("FixIt Plumbing");
        assertEquals(1, privateDialogs("page-chat-sara", "biz-fixit").size());
        // the post comes along: sent as it is, it goes into the new dialog as a shared post
        View conversation = current().requireView();
        // The post shows as the reply preview above the input.
        assertEquals("Call us for any plumbing job in Tehran.", ((TextView) conversation.findViewById(R.id.tv_reply_text)).getText().toString());
        String fixit = privateDialogs("page-chat-sara", "biz-fixit").get(0).get("_id").getAsString();
        // Sending with no text sends the previewed post.
        click(conversation, R.id.btn_send);
        waitFor("the shared post in the store", () -> messagesOf(fixit).size() == 1);
        assertEquals("post-2", messagesOf(fixit).get(0).get("post").getAsString());
        // The shared post is stored with the post's id and with type 5.
        assertEquals(5, messagesOf(fixit).get(0).get("type").getAsInt());

        // the business's chat button finds the dialog that Sara has with Sangak House
        main.onBackPressed();
        idle();
        // Tapping the post's merchant area opens that business's profile.
        feedRow("Fresh sangak bread").findViewById(ResourceIds.merchant_container_constraint).performClick();
        waitFor("the business profile", () -> current() instanceof BusinessDetailFragment
                && current().requireView().findViewById(R.id.ll_direct_container).getVisibility() == View.VISIBLE);
        click(current().requireView(), R.id.ll_direct_container);
        waitForConversationWith("Sangak House");
        assertTrue(shows("Your bread is ready at 6."));
        // The existing dialog is reused, so there is still only one between Sara and Sangak House.
        assertEquals(1, privateDialogs("page-chat-sara", "biz-sangak").size());

        // a chat link with a business opens the dialog list's tab and starts the dialog there
        openLink(main, "welveto://chat?business=biz-naghsh");
        waitForConversationWith("Naghsh Cafe");
        // After the link, exactly one dialog with Naghsh Cafe exists.
        assertEquals(1, privateDialogs("page-chat-sara", "biz-naghsh").size());
    }

    static JsonObject requestOf(String requester, String description) {
        // Answers null when the store has no requests yet, as is the case before the first request
        // is sent.
        if (!store().has("requests")) return null;
        for (JsonElement e : store().getAsJsonArray("requests")) {
            JsonObject r = e.getAsJsonObject();
            if (requester.equals(r.get("requester").getAsString()) && description.equals(r.get("description").getAsString())) return r;
        }
        return null;
    }

    static JsonObject broadcastTo(String business, String request) {
        for (JsonElement e : store().getAsJsonArray("dialogs")) {
            JsonObject d = e.getAsJsonObject();
            // String.valueOf turns a missing request into the text null, which matches no real
            // request id, so dialogs without one are passed over.
            if (d.get("type").getAsInt() == 2 && request.equals(String.valueOf(d.has("request") ? d.get("request").getAsString() : null))
                    && business.equals(d.get("business").getAsString())) return d;
        }
        return null;
    }

    @Test
    public void aRequestReachesTheBakeriesNearbyAndTheUserTakesAnAnswerAsAConversation() throws Exception {
        logIn(SARA);
        // The chosen location decides which businesses count as nearby for the request.
        pickTajrishAsMyLocation();

        openLink(main, "welveto://request?service=svc-bakery");
        waitFor("the request form with its samples", () -> current() instanceof BroadcastRequestFragment
                && ((TextView) current().requireView().findViewById(R.id.tv_samples)).getText().toString().contains("(What you need) (How many or how much) (By when) (Your budget)"));
        View form = current().requireView();
        assertEquals("Bakery", ((TextView) form.findViewById(R.id.tv_service)).getText().toString());
        type(form, R.id.description_edit_text, "Ten loaves for a party at 8");
        click(form, R.id.btn_submit);
        waitFor("the completion", () -> current() instanceof BroadcastCompletionFragment
                && ChatTest.texts(current().requireView()).contains("Your request went to 1 business"));

        JsonObject request = requestOf("page-chat-sara", "Ten loaves for a party at 8");
        // The request's id links it to the broadcast dialogs created for it.
        String id = request.get("_id").getAsString();
        JsonObject broadcast = broadcastTo("biz-sangak", id);
        assertTrue("Sangak House bakes in Tajrish", broadcast != null);
        assertTrue("no plumber hears of bread", broadcastTo("biz-fixit", id) == null);

        // The owner answers inside the broadcast dialog created for the request.
        OwnerSocket owner = new OwnerSocket(SANGAK_OWNER, "biz-sangak", ChatTest::smsCode);
        try {
            JSONObject answer = owner.request("dialog/message", "send", new JSONObject()
                    .put("di", broadcast.get("_id").getAsString()).put("tp", 0).put("tx", "Ten loaves by 7, 300000 in all"));
            assertEquals(0, answer.getInt("code"));
        } finally {
            owner.close();
        }

        // the request's row in the dialog list opens it, and so does a chat link naming it
        select(MainActivity.TAB_CHAT);
        // The request appears in the dialog list as a row of its own.
        waitFor("the request's row", () -> current() instanceof ChatMainFragment && shows("Request: Bakery"));
        rowOf("Request: Bakery").findViewById(R.id.primary_layout_container).performClick();
        waitFor("the request with the bakery's answer", () -> current() instanceof ChatRequestFragment
                && shows("Ten loaves by 7, 300000 in all"));
        main.onBackPressed();
        idle();
        // Reaches the same request again, this time through a link that names its id.
        openLink(main, "welveto://chat?request=" + id);
        waitFor("the request with the bakery's answer", () -> current() instanceof ChatRequestFragment
                && shows("Ten loaves by 7, 300000 in all"));
        ViewGroup answers = current().requireView().findViewById(R.id.rv_chat_request);
        View answer = null;
        // Keeps the row holding the bakery's answer; if several rows hold it, the last one wins.
        for (int i = 0; i < answers.getChildCount(); i++) {
            if (ChatTest.texts(answers.getChildAt(i)).contains("Ten loaves by 7, 300000 in all")) answer = answers.getChildAt(i);
        }
        // Choosing to chat with that answer starts another activity for the conversation.
        answer.findViewById(ResourceIds.direct_message_container).performClick();
        android.content.Intent[] started = new android.content.Intent[1];
        // The launch is caught from the main activity's list of started activities.
        waitFor("the conversation's screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // the app's screen goes to the background, as when Android starts the conversation's activity over it
        android.app.Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        // The conversation's activity is built from the intent that the answer's click started.
        MyFragmentActivity screen = Robolectric.buildActivity(MyFragmentActivity.class, started[0]).setup().get();
        waitFor("the conversation with Sangak House", () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof ChatMessageFragment && f.getView() != null && texts(f.requireView()).contains("Sangak House")
                        && "dlg-sara-sangak".equals(((ChatMessageFragment) f).getViewModel().getChatId())));
        // The store marks the broadcast dialog as accepted.
        assertTrue(broadcast.get("accepted").getAsBoolean());
    }

    @Test
    public void aPhotoFromTheGalleryGoesIntoTheConversationAsAnImage() throws Exception {
        // as Android does for the app's content providers before the app starts: Picasso's gives Picasso.get() its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int before = openTheDialogWithGolFlowers();

        click(current().requireView(), R.id.btn_attach);
        // The shared helper supplies a picked image to the main activity.
        PostingTestBase.pickFromGallery(main);
        waitFor("the image in the store", () -> messagesOf("dlg-sara-gol").size() == before + 1);
        JsonObject sent = messagesOf("dlg-sara-gol").get(before);
        // The message has type 1 and comes from Sara's page; the hash of its media then names the
        // uploaded file.
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("page-chat-sara", sent.get("from").getAsString());
        String hash = sent.getAsJsonArray("media").get(0).getAsJsonObject().get("hash").getAsString();
        // The file is fetched back from the API's media path, which proves the upload stored
        // bytes.
        try (java.io.InputStream in = new java.net.URL(ApiStub.shared().baseUrl() + "/m/" + hash).openStream()) {
            assertTrue("the photo's bytes are served", in.readAllBytes().length > 0);
        }
    }

    @Test
    public void aPlacePickedOnTheLocationPickerGoesIntoTheConversationAsALocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int before = openTheDialogWithGolFlowers();

        click(current().requireView(), R.id.btn_attach);
        // The attach button shows the media sheet as a fragment of the main activity; get throws
        // if the sheet is absent.
        androidx.fragment.app.Fragment sheet = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MediaSelectionFragment).findFirst().get();
        click(sheet.requireView(), ResourceIds.pick_location_container);
        // The picker is built from the intent that the sheet's location option started.
        LocationSelectActivity picker = Robolectric.buildActivity(LocationSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Taps the city, then waits for its region list and taps the region.
        for (String place : new String[]{"Isfahan", "Jolfa"}) {
            waitFor(place, () -> {
                RecyclerView places = picker.findViewById(R.id.location_list);
                // Laid out on each poll, so that newly loaded places become children tapText can
                // find.
                if (places != null) BrowseTestBase.layOutAll(places);
                return places != null && BrowseTestBase.texts(places).contains(place);
            });
            BrowseTestBase.tapText(picker.findViewById(R.id.location_list), place);
        }
        waitFor("the map tab ready", () -> picker.findViewById(R.id.btn_confirm) != null && picker.findViewById(R.id.btn_confirm).isEnabled());
        picker.findViewById(R.id.btn_confirm).performClick();
        waitFor("the location in the store", () -> messagesOf("dlg-sara-gol").size() == before + 1);
        JsonObject sent = messagesOf("dlg-sara-gol").get(before);
        assertEquals(4, sent.get("type").getAsInt());
        // The message keeps type 4 and the point that the picker confirmed.
        assertEquals("[51.6577,32.6367]", sent.get("point").toString());
    }

    @Test
    public void aVoiceFromTheMicrophoneGoesIntoTheConversation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = openTheDialogWithGolFlowers();
        View screen = current().requireView();

        click(screen, R.id.btn_voice);
        // The recorder panel must be visible before its file path is read.
        waitFor("the recorder", () -> screen.findViewById(R.id.voice_rec_container).getVisibility() == View.VISIBLE);
        // the platform recorder writes the microphone's sound into its file; Robolectric's writes nothing, so the test does
        String file = ReflectionHelpers.getField(current(), "voicePath");
        java.nio.file.Files.write(java.nio.file.Paths.get(file), "a recorded voice".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Sending uploads the file written above.
        click(screen, R.id.btn_voice_send);
        waitFor("the voice in the store", () -> messagesOf("dlg-sara-gol").size() == before + 1);
        JsonObject media = messagesOf("dlg-sara-gol").get(before).getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals(3, media.get("type").getAsInt());
        // Sending also closes the recorder panel.
        assertEquals(View.GONE, screen.findViewById(R.id.voice_rec_container).getVisibility());
    }

    @Test
    public void theCompletionsNextActionOpensTheChatTab() {
        logIn(SARA);
        pickTajrishAsMyLocation();
        openLink(main, "welveto://request?service=svc-bakery");
        waitFor("the request form", () -> current() instanceof BroadcastRequestFragment);
        type(current().requireView(), R.id.description_edit_text, "Two saffron cakes by Friday");
        click(current().requireView(), R.id.btn_submit);
        try {
            waitFor("the completion", () -> current() instanceof BroadcastCompletionFragment && shows("Your request went to 1 business"));
            // the next action "My chats" (welveto://chat) opens tab 1 once the completion screen has closed
            ((ViewGroup) current().requireView().findViewById(R.id.cvg_completion_actions)).getChildAt(0).performClick();
            waitFor("the chat tab", () -> current() instanceof ChatMainFragment);
        } finally {
            // the request and its dialogs leave the store: the other request's test opens the one "Request: Bakery" row
            JsonObject request = requestOf("page-chat-sara", "Two saffron cakes by Friday");
            // Null if the submit never stored the request, in which case there is nothing to
            // remove.
            if (request != null) {
                store().getAsJsonArray("requests").remove(request);
                // Iterates over a deep copy, because removing from the live dialogs array while
                // iterating it would break the loop; remove finds the matching element by
                // equality.
                for (JsonElement d : store().getAsJsonArray("dialogs").deepCopy()) {
                    // A dialog without a request field gives null here, and equals on null is
                    // false, so such dialogs stay.
                    if (request.get("_id").equals(d.getAsJsonObject().get("request"))) store().getAsJsonArray("dialogs").remove(d);
                }
            }
        }
    }
}
