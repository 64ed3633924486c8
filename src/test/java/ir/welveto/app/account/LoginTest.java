/*
 * Exercises log in by phone number and SMS code on the profile tab, using the store's "users" and
 * "sms" arrays to set up and check each case. knock fills in the number and presses log in without
 * waiting for a result. The tests then wait for the code screen, enter the code by typing it or by
 * passing an SMS Retriever intent to the broadcast receiver, and wait until the activity has a
 * user. Malformed numbers and a wrong code are checked for the error they show and for staying on
 * the same screen. For the numbers, the test also checks that no new SMS entry was added.
 */
package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.MySMSBroadcastReceiver;
import ir.welveto.app.app.auth.MobileVerificationFragment;
import ir.welveto.app.app.auth.login.LoginFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.editbusiness.EditProfileFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.start.AppStartDriver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with the phone number and the SMS code, from tab 4. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MainActivityTestBase {

    /**
     * Returns the login view so callers can look for its error text; it does not wait for any
     * result.
     */
    private View knock(String phone) {
        View login = select(MainActivity.TAB_PROFILE).requireView();
        type(login, ResourceIds.et_mobile, phone);
        click(login, ResourceIds.btn_login);
        return login;
    }

    @Test
    public void aNewUserLogsInWithTheSmsCodeAndLandsOnEditProfile() {
        logIn("09121234567");
        assertNotNull(userOf(main));
        assertEquals(EditProfileFragment.class, current().getClass());
    }

    @Test
    public void aStoredUserWithNoBusinessesLogsIn() {
        // A user record whose businesses array is empty; its mobile is the 98 form of the number
        // logged in below, as 09121239999 becomes 989121239999.
        JsonObject user = JsonParser.parseString("{\"_id\": \"usr-nobusiness\", \"mobile\": \"989121239999\", \"email\": \"\","
                + " \"roles\": [], \"status\": 1, \"balance\": 0, \"businesses\": []}").getAsJsonObject();
        store().getAsJsonArray("users").add(user);
        try {
            logIn("09121239999");
        } finally {
            // Removed in finally so this record does not stay in the shared store for later tests,
            // even when the log in fails.
            store().getAsJsonArray("users").remove(user);
        }
    }

    @Test
    public void theSmsRetrieversMessageFillsInTheCode() {
        knock("09127654321");
        waitFor("the code screen", () -> current() instanceof MobileVerificationFragment);
        Bundle extras = new Bundle();
        // The receiver gets a success status and a message that holds the code among other text,
        // the extras an SMS Retriever broadcast carries.
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: " + smsCode("989127654321"));
        // onReceive is called directly with the activity as its context, so no broadcast has to be
        // sent.
        new MySMSBroadcastReceiver().onReceive(main, new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        waitFor("the log in", () -> userOf(main) != null);
    }

    @Test
    public void anEmptyOrMalformedNumberShowsTheErrorAndSendsNothing() {
        // Baseline count of sent SMS entries; the final check shows that neither number added one.
        int sent = store().getAsJsonArray("sms").size();
        for (String phone : new String[]{"", "12345"}) {
            View login = knock(phone);
            assertTrue(login.findViewById(ResourceIds.textView_error).isShown());
            assertEquals(LoginFragment.class, current().getClass());
        }
        assertEquals(sent, store().getAsJsonArray("sms").size());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndSendAgainSaysTheCode() {
        knock("09121112233");
        waitFor("the code screen", () -> current() instanceof MobileVerificationFragment);
        View screen = current().requireView();
        // The wrong code is "11111" unless that is the real code, in which case it is "22222", so
        // the entered code always differs from the sent one.
        String code = smsCode("989121112233");
        ((EditText) screen.findViewById(R.id.pinView)).setText(code.equals("11111") ? "22222" : "11111");
        waitFor("the refusal", () -> screen.findViewById(R.id.invalid_code_text).getVisibility() == View.VISIBLE);
        List<String> texts = new ArrayList<>();
        AppStartDriver.collectTexts(AppStartDriver.shownDialog().getWindow().getDecorView(), texts);
        // The dialog's texts go into the failure message, so a different server message shows up
        // in the report.
        assertTrue(texts.toString(), texts.contains("The code is not right."));
        assertEquals(null, userOf(main));
        // after OK the code screen stays, and the right code logs in
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        idle();
        assertEquals(MobileVerificationFragment.class, current().getClass());

        // after the two minutes, "send again" has the code said by a call
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // The clock was moved on by 121 seconds, just past two minutes, before the say-code button
        // is pressed.
        click(screen, R.id.say_code_button);
        // The call request shows in the store as an entry under "sms" that holds "call".
        waitFor("the call", () -> store().getAsJsonArray("sms").toString().contains("\"call\""));
        ((EditText) screen.findViewById(R.id.pinView)).setText(code);
        // The view captured before the wrong code is still the code screen, so the right code goes
        // into the same pin field.
        waitFor("the log in", () -> userOf(main) != null);
    }
}
