package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ir.welveto.app.app.editbusiness.EditProfileFragment;
import ir.welveto.app.main.MainActivityTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with the phone number and the SMS code, from tab 4. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MainActivityTestBase {

    @Test
    public void aNewUserLogsInWithTheSmsCodeAndLandsOnEditProfile() {
        logIn("09121234567");
        assertNotNull(userOf(main));
        assertEquals(EditProfileFragment.class, current().getClass());
    }
}
