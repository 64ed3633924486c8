/*
 * Registers a user through the profile/register deep link, whose RegisterMainFragment holds its
 * forms in a pager. The first test fills page 1 with a number and an alias and enters the code
 * sent to the number's 98 form. It then checks that the user's first business is named after the
 * alias. The second submits without an alias and checks that the error shows, the step stays, and
 * no SMS went to that number.
 */
package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ir.welveto.app.R;
import ir.welveto.app.app.auth.MobileVerificationFragment;
import ir.welveto.app.app.business.register.RegisterMainFragment;
import ir.welveto.app.app.business.register.RegisterUserFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register as a user or a business, from the profile/register link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends MainActivityTestBase {

    /**
     * Gets a form page by its pager position from the current RegisterMainFragment; if another
     * fragment is current, the cast fails.
     */
    private Fragment page(int index) {
        RegisterMainFragment register = (RegisterMainFragment) current();
        return register.getPagerAdapter().getItem(index);
    }

    @Test
    public void aUserRegistersWithNumberAndAliasAndLandsOnTheProfile() {
        openLink("welveto://profile/register");
        assertEquals(RegisterMainFragment.class, current().getClass());
        View form = page(1).requireView();
        type(form, R.id.et_mobile, "09125550001");
        type(form, R.id.et_alias, "Sara");
        click(form, R.id.btn_submit);
        waitFor("the code screen", () -> current() instanceof MobileVerificationFragment);
        ((EditText) current().requireView().findViewById(R.id.pinView)).setText(smsCode("989125550001"));
        waitFor("the profile", () -> current() instanceof ProfileFragment);
        String page = userOf(main).getAsJsonArray("businesses").get(0).getAsString();
        assertEquals("Sara", find("businesses", page).get("name").getAsString());
    }

    @Test
    public void aRequiredFieldLeftEmptyStopsTheStep() {
        openLink("welveto://profile/register");
        View form = page(1).requireView();
        type(form, R.id.et_mobile, "09125550002");
        click(form, R.id.btn_submit);
        // The error text is looked up inside the alias field's own view, so it is that field's
        // error that must be shown.
        assertTrue(form.findViewById(R.id.et_alias).findViewById(ir.welveto.app.ResourceIds.textView_error).isShown());
        assertEquals(RegisterMainFragment.class, current().getClass());
        // The number's 98 form must not appear anywhere in the sent SMS entries.
        assertFalse(store().getAsJsonArray("sms").toString().contains("989125550002"));
    }
}
