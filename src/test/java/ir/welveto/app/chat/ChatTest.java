package ir.welveto.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.app.chat.ChatMessageFragment;
import ir.welveto.app.app.chat.auth.ChatAuthenticationFragment;
import ir.welveto.app.app.chat.auth.target.ChatMainFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The chat from tab 1: the dialog list on the Socket.IO stand-in, and a conversation with a business owner's own session. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends MainActivityTestBase {

    static final String SARA = "09120000102";
    static final String SANGAK_OWNER = "989120000101";

    /** Every text shown under a view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    boolean shows(String text) {
        return current() != null && current().getView() != null && texts(current().requireView()).contains(text);
    }

    static JsonObject dialog(String id) {
        return find("dialogs", id);
    }

    static List<JsonObject> messagesOf(String dialogId) {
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
        for (java.util.Map.Entry<String, JsonElement> e : store().getAsJsonObject("sessions").entrySet()) {
            e.getValue().getAsJsonObject().remove("user");
            e.getValue().getAsJsonObject().remove("business");
        }
    }

    @After
    public void logOut() {
        leaveTheApp();
        logOutEverySession();
    }

    /** The app's screens of this test leave the static event bus (the activity is never stopped here), so none answers the next test's events. */
    static void leaveTheApp() {
        EventBus bus = EventBus.getDefault();
        java.util.Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) bus.unregister(subscriber);
        bus.removeAllStickyEvents();
    }

    ChatMainFragment openChatTab() {
        assertEquals("logged out, tab 1 asks to log in", ChatAuthenticationFragment.class, select(MainActivity.TAB_CHAT).getClass());
        logIn(SARA);
        select(MainActivity.TAB_CHAT);
        waitFor("the dialog list", () -> current() instanceof ChatMainFragment && shows("Sangak House"));
        return (ChatMainFragment) current();
    }

    View rowOf(String title) {
        View list = current().requireView().findViewById(R.id.recyclerView);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            if (texts(row).contains(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void theDialogListShowsTheStoresDialogsAndPinsThem() {
        openChatTab();
        List<JsonObject> messages = messagesOf("dlg-sara-sangak");
        assertTrue("the row shows the last message", shows(messages.get(messages.size() - 1).get("tx").getAsString()));

        View pin = rowOf("Sangak House").findViewById(R.id.pin_text);
        pin.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("the pin in the store", () -> String.valueOf(dialog("dlg-sara-sangak").get("pinned")).contains("page-chat-sara"));
    }

    @Test
    public void aConversationSendsTextAndShowsWhatTheOwnersSessionSends() throws Exception {
        openChatTab();
        rowOf("Sangak House").findViewById(R.id.primary_layout_container).performClick();
        waitFor("the conversation", () -> current() instanceof ChatMessageFragment && shows("Your bread is ready at 6."));
        View screen = current().requireView();

        int before = messagesOf("dlg-sara-sangak").size();
        type(screen, R.id.message_edit_text, "   ");
        click(screen, R.id.btn_send);
        idle();
        assertEquals("an empty text is not sent", before, messagesOf("dlg-sara-sangak").size());

        type(screen, R.id.message_edit_text, "Two loaves, please");
        click(screen, R.id.btn_send);
        waitFor("the message in the store", () -> messagesOf("dlg-sara-sangak").size() == before + 1);
        JsonObject sent = messagesOf("dlg-sara-sangak").get(before);
        assertEquals("Two loaves, please", sent.get("tx").getAsString());
        assertEquals("page-chat-sara", sent.get("from").getAsString());
        assertTrue(shows("Two loaves, please"));

        OwnerSocket owner = new OwnerSocket(SANGAK_OWNER, ChatTest::smsCode);
        try {
            JSONObject answer = owner.request("dialog/message", "send",
                    new JSONObject().put("di", "dlg-sara-sangak").put("tp", 0).put("tx", "They are in the oven"));
            assertEquals(0, answer.getInt("code"));
            waitFor("the owner's message on the screen", () -> shows("They are in the oven"));
        } finally {
            owner.close();
        }
    }
}
