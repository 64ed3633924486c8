/*
 * Tests the user's address book from the profile: adding an address with a picked place, editing
 * it, removing it, and refusing a form with no postal code. pickTajrish plays the location
 * picker's part. It answers through the ResultReceiver that the app placed in the picker's intent,
 * with a LocationData built from two regions read from the store. After each form action the tests
 * compare the store's addresses array with its size from before, so the seeded addresses do not
 * affect the result.
 */
package ir.welveto.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.address.AddressListFragment;
import ir.welveto.app.app.address.NewAddressFragment;
import ir.welveto.app.app.businessregister.ProfileFragment;
import ir.welveto.app.models.JRegion;
import ir.welveto.app.models.LocationData;
import ir.welveto.app.start.AppStartDriver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The address book: ProfileFragment's row, the list, a new address with its place, edit and remove. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest extends ShopTestBase {

    private void openAddressBook() {
        // Logs in as a seeded user whose book already holds 12 Shariati St.; logging in lands on
        // ProfileFragment.
        logIn("09121110002");
        assertEquals(ProfileFragment.class, current().getClass());
        click(current().requireView(), R.id.btn_profile_addresses);
        // The list screen is current right after the click, but its rows are waited for
        // separately.
        assertEquals(AddressListFragment.class, current().getClass());
        waitFor("the addresses", () -> row(list(), "12 Shariati St.") != null);
    }

    /** The location picker answers with Tajrish, Tehran, as a user picks it there. */
    private static void pickTajrish() {
        // The location_view click must have started the picker; getNextStartedActivity also
        // removes it from Robolectric's queue.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the location picker was not opened", picker);
        JsonObject city = inStore("regions", "_id", "5afc7cf89cf7594dac023687");
        JsonObject region = inStore("regions", "_id", "5afc7cf89cf7594dac0236a1");
        Bundle picked = new Bundle();
        // The city is built with level 1 and the region with level 2. Each coordinate list gives
        // the same two numbers in the opposite order to LatLng.
        picked.putParcelable("bundle_key_location_data", new LocationData(
                new JRegion(city.get("_id").getAsString(), city.get("name").getAsString(), 1, Arrays.asList(51.3889736, 35.6891975), null),
                new JRegion(region.get("_id").getAsString(), region.get("name").getAsString(), 2, Arrays.asList(51.4341, 35.804), null),
                new LatLng(35.8051, 51.4352)));
        // The receiver is found by its type among the extras, not by its key; if several extras
        // match, the last one seen is used.
        ResultReceiver receiver = null;
        for (String key : picker.getExtras().keySet()) {
            if (picker.getExtras().get(key) instanceof ResultReceiver) receiver = (ResultReceiver) picker.getExtras().get(key);
        }
        // Sends RESULT_OK with the place under bundle_key_location_data; the idle call lets the
        // form apply it.
        receiver.send(Activity.RESULT_OK, picked);
        idle();
    }

    /** The address list on screen now. */
    private RecyclerView list() {
        return current().requireView().findViewById(ResourceIds.recyclerView);
    }

    @Test
    public void aNewAddressIsAddedEditedAndRemovedAndTheStoreFollows() {
        openAddressBook();
        // Sizes are compared with this count, not fixed numbers.
        int before = store().getAsJsonArray("addresses").size();

        click(current().requireView(), ResourceIds.btn_create_new);
        assertEquals(NewAddressFragment.class, current().getClass());
        View form = current().requireView();
        type(form, R.id.et_title, "Work");
        type(form, R.id.et_address, "5 Valiasr Sq.");
        type(form, R.id.et_postal_code, "1415943811");
        click(form, R.id.location_view);
        pickTajrish();
        click(form, R.id.btn_submit);
        // Submit returns to the list once the address is saved. The stored entry keeps the title
        // as addressTitle and the picked region's id, and the array grows by one.
        waitFor("the list again", () -> current() instanceof AddressListFragment && row(list(), "5 Valiasr Sq.") != null);
        JsonObject work = inStore("addresses", "address", "5 Valiasr Sq.");
        assertEquals("Work", work.get("addressTitle").getAsString());
        assertEquals("5afc7cf89cf7594dac0236a1", work.get("region").getAsString());
        assertEquals(before + 1, store().getAsJsonArray("addresses").size());

        click(row(list(), "5 Valiasr Sq."), R.id.cvg_edit);
        assertEquals(NewAddressFragment.class, current().getClass());
        type(current().requireView(), R.id.et_address, "7 Valiasr Sq.");
        click(current().requireView(), R.id.btn_submit);
        waitFor("the edited address", () -> current() instanceof AddressListFragment && row(list(), "7 Valiasr Sq.") != null);
        // The edit must change the entry at index before, where the new address was appended, in
        // place instead of adding another.
        assertEquals("7 Valiasr Sq.", store().getAsJsonArray("addresses").get(before).getAsJsonObject().get("address").getAsString());

        // The row's delete icon asks for confirmation; pressing the dialog's positive button
        // removes the address and returns the array to its original size.
        click(row(list(), "7 Valiasr Sq."), R.id.tv_ic_delete);
        AppStartDriver.pressPositive(AppStartDriver.shownDialog());
        waitFor("the removal", () -> row(list(), "7 Valiasr Sq.") == null);
        assertEquals(before, store().getAsJsonArray("addresses").size());
    }

    @Test
    public void anAddressWithoutPostalCodeIsNotSent() {
        openAddressBook();
        int before = store().getAsJsonArray("addresses").size();
        click(current().requireView(), ResourceIds.btn_create_new);
        View form = current().requireView();
        type(form, R.id.et_address, "5 Valiasr Sq.");
        click(form, R.id.location_view);
        pickTajrish();
        // With no title and no postal code, submit keeps NewAddressFragment current and nothing
        // reaches the store.
        click(form, R.id.btn_submit);
        assertEquals(NewAddressFragment.class, current().getClass());
        assertEquals(before, store().getAsJsonArray("addresses").size());
    }
}
