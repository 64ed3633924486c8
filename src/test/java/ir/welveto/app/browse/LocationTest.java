/*
 * Sets home's location through LocationSelectActivity, opened from home's first tag or from the
 * categories screen's title. The city and region come from the lists or from a simulated GPS fix.
 * Each picker is the activity that the label click launched, rebuilt from that intent, and
 * confirming a choice finishes it. checkHomeIsIn then reads the saved location from shared
 * preferences and checks the tag's label and a feed reloaded for Isfahan, Jolfa.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.category.CategoryFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.search.SearchFragment;
import ir.welveto.app.app.scenarios.location.LocationSelectActivity;
import ir.welveto.app.models.LocationData;
import ir.welveto.app.models.local.MySharedPref;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's location tag: a city and a region from the lists or from the device's fix, saved, shown, and the feed reloaded for them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends BrowseTestBase {

    private LocationSelectActivity openPicker() {
        // Position 0 of home's tag list holds the location tag.
        return openPicker(tags().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vwTagItem));
    }

    private LocationSelectActivity openPicker(View label) {
        label.performClick();
        idle();
        // The click only records the launch; the test checks that the launch is the picker and
        // builds that activity from the same intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationSelectActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LocationSelectActivity.class, started).setup().get();
    }

    private static RecyclerView places(LocationSelectActivity picker) {
        RecyclerView list = picker.findViewById(R.id.location_list);
        // The list may not be on screen, in which case null is returned without a layout.
        if (list != null) layOutAll(list);
        return list;
    }

    /** Confirms on the map tab once the region of its centre has come back. */
    private void confirm(LocationSelectActivity picker) {
        // Presence alone is not enough; the button must also be enabled before the click.
        waitFor("the map tab ready", () -> picker.findViewById(R.id.btn_confirm) != null && picker.findViewById(R.id.btn_confirm).isEnabled());
        picker.findViewById(R.id.btn_confirm).performClick();
        idle();
        // A confirmed choice finishes the picker.
        assertTrue(picker.isFinishing());
    }

    private void checkHomeIsIn(String label) {
        LocationData saved = new MySharedPref(main).getUserLocationData();
        // The label is the city name and the region name, joined by the separator that home's tag
        // shows.
        assertEquals(label, saved.getCity().getName() + "، " + saved.getRegion().getName());
        // The feed must hold Isfahan's posts and drop a post from the earlier feed, which proves
        // it was reloaded for the new place.
        waitFor("Isfahan's feed", () -> postTitles(current().requireView().findViewById(R.id.recyclerView))
                .containsAll(Arrays.asList("Isfahan coffee tasting", "Barbari bread"))
                && !postTitles(current().requireView().findViewById(R.id.recyclerView)).contains("Fresh sangak bread"));
        assertTrue(texts(tags()).contains(label));
    }

    private void pickJolfa(LocationSelectActivity picker) {
        waitFor("the cities", () -> texts(places(picker)).contains("Isfahan"));
        tapText(places(picker), "Isfahan");
        // The null check lets the wait go on while the region list is not there.
        waitFor("Isfahan's regions", () -> places(picker) != null && texts(places(picker)).contains("Jolfa"));
        tapText(places(picker), "Jolfa");
        confirm(picker);
    }

    @Test
    public void aCityAndRegionChosenFromTheListsAreSavedShownAndFeedTheHome() {
        pickJolfa(openPicker());
        checkHomeIsIn("Isfahan، Jolfa");
    }

    @Test
    public void aRegionPickedOnTheCategoriesLabelReloadsTheHomeFeed() {
        click(current().requireView(), R.id.search_button_view);
        waitFor("the search", () -> current() instanceof SearchFragment);
        click(current().requireView(), R.id.tv_category_icon);
        waitFor("the categories", () -> current() instanceof CategoryFragment);
        pickJolfa(openPicker(current().requireView().findViewById(ResourceIds.simple_nav_bar_title_text)));
        // The location is picked away from home, so returning to the home tab must show it there
        // as well.
        select(MainActivity.TAB_HOME);
        checkHomeIsIn("Isfahan، Jolfa");
    }

    @Test
    public void myLocationTakesTheRegionOfTheDevicesFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Permissions are granted and GPS is enabled before the picker opens, so the auto-locate
        // click can ask for a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationSelectActivity picker = openPicker();

        picker.findViewById(R.id.auto_locate_text).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.6370);
        fix.setLongitude(51.6580);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered with the manager, as a device would.
        shadowOf(manager).simulateLocation(fix);
        confirm(picker);

        checkHomeIsIn("Isfahan، Jolfa");
    }
}
