/*
 * Drives the profile editing screens through the running main activity and checks both the screen
 * and the backing JSON store. One test takes a new user from log in to EditProfileFragment, saves
 * an alias twice, and checks that the first business in the user's record takes each alias as its
 * name. The other opens the change-account sheet from the profile tab and taps the Gol Flowers
 * row. It then waits until the stored session names that business and the profile shows its name.
 */
package ir.welveto.app.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.start.AppStartDriver;
import java.util.ArrayList;
import java.util.List;

import ir.welveto.app.R;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.app.editbusiness.EditProfileFragment;
import ir.welveto.app.main.MainActivityTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edit the profile: after the first log in, and from ProfileFragment's row. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends MainActivityTestBase {

    /**
     * Reads the name shown by the current fragment's view; callers use it only while a
     * ProfileFragment is current.
     */
    private String profileName() {
        return ((TextView) current().requireView().findViewById(R.id.tv_profile_name)).getText().toString();
    }

    /**
     * Types the alias into the current form and submits it, then waits until the profile is back
     * and shows exactly that alias, so the caller's next step sees the saved state.
     */
    private void saveAlias(String alias) {
        View form = current().requireView();
        type(form, R.id.et_alias, alias);
        click(form, R.id.btn_submit);
        waitFor("the profile", () -> current() instanceof ProfileFragment && alias.equals(profileName()));
    }

    @Test
    public void aNewUsersAliasNamesTheProfileAndCanBeChangedAgain() {
        logIn("09123330001");
        assertEquals(EditProfileFragment.class, current().getClass());
        saveAlias("Reza");
        // The user's first business id is read once and reused, so the second save is checked
        // against the same record.
        String page = userOf(main).getAsJsonArray("businesses").get(0).getAsString();
        assertEquals("Reza", find("businesses", page).get("name").getAsString());

        click(current().requireView(), R.id.btn_profile_edit_user);
        assertEquals(EditProfileFragment.class, current().getClass());
        saveAlias("Reza Karimi");
        assertEquals("Reza Karimi", find("businesses", page).get("name").getAsString());
    }

    @Test
    public void switchingToAnotherBusinessMakesItTheSessionsAndTheProfiles() {
        logIn("09120000001");
        select(MainActivity.TAB_PROFILE);
        waitFor("the profile", () -> current() instanceof ProfileFragment);
        click(current().requireView(), R.id.cvg_change_account);
        // The sheet is the first DialogFragment held by the activity's fragment manager; its list
        // is read from the dialog's own view, not from the activity's.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        RecyclerView list = sheet.requireDialog().findViewById(ResourceIds.recyclerView);
        // The seeded user has two businesses, so the list is complete once it holds two rows.
        waitFor("the businesses", () -> list.getChildCount() == 2);
        View gol = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppStartDriver.collectTexts(list.getChildAt(i), texts);
            if (texts.contains("Gol Flowers")) gol = list.getChildAt(i);
        }
        gol.findViewById(ResourceIds.region_item_container).performClick();
        // The switch counts as done once the store's JSON holds the Gol business id under
        // "business".
        waitFor("the switch", () -> store().toString().contains("\"business\":\"biz-gol\""));
        select(MainActivity.TAB_PROFILE);
        waitFor("the profile's name", () -> current() instanceof ProfileFragment && "Gol Flowers".equals(profileName()));
    }
}
