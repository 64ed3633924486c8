/*
 * Checks the map of businesses: which businesses become features of the map's GeoJSON source,
 * which cards its list shows, and where taps and camera moves lead. The map opens either from the
 * map button or when MainActivity is handed a deep-link intent through onNewIntent. markers reads
 * each feature as its business id and icon name, so a selected marker shows up as a changed icon.
 * tapOn turns a coordinate into a screen point through the map's projection and sends a tap there.
 * Moving the camera should replace the old area's markers and cards with those of the new area.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import ir.welveto.app.R;
import ir.welveto.app.app.businessdetail.BusinessDetailFragment;
import ir.welveto.app.app.businessmap.BusinessesOnMapFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Businesses on the map: those in the visible area become markers and cards; a marker or card leads to the business. */
@RunWith(RobolectricTestRunner.class)
public class BusinessMapTest extends BrowseTestBase {

    /**
     * Casts the current fragment; callers use it only after waiting for a BusinessesOnMapFragment.
     */
    private BusinessesOnMapFragment map() {
        return (BusinessesOnMapFragment) current();
    }

    /**
     * The card list is measured and laid out in a 1080 by 400 box on each call, so its rows are
     * bound before their texts are read.
     */
    private RecyclerView cards() {
        RecyclerView list = map().requireView().findViewById(R.id.rv_business_list);
        list.measure(1080, 400);
        list.layout(0, 0, 1080, 400);
        return list;
    }

    /** The business ids of the map's features, and their marker icons. */
    private List<String> markers() {
        List<String> out = new ArrayList<>();
        MapboxMap mapboxMap = map().getMapInstance();
        // Gives an empty list until the map and its style are loaded, so a wait on markers simply
        // polls again.
        if (mapboxMap == null || mapboxMap.getStyle() == null) return out;
        GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSource("geo_json_source");
        // Each entry is the business-id and marker-icon properties joined by a space, as in
        // "biz-fixit marker-svc-plumbing".
        for (Feature f : source.querySourceFeatures(null)) {
            out.add(f.getStringProperty("business-id") + " " + f.getStringProperty("marker-icon"));
        }
        return out;
    }

    /** A finger's tap on the map at the point where the place is drawn. */
    private void tapOn(LatLng place) {
        MapView view = map().requireView().findViewById(R.id.mapView);
        PointF at = map().getMapInstance().getProjection().toScreenLocation(place);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and with no movement, so the map sees a
        // tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        idle();
    }

    @Test
    public void theVisibleBusinessesBecomeMarkersAndCardsAndACardOpensTheBusiness() {
        click(current().requireView(), R.id.map_button_view);
        waitFor("the map", () -> current() instanceof BusinessesOnMapFragment);
        waitFor("Tehran's business on the map", () -> markers().contains("biz-fixit marker-svc-plumbing"));
        // Only the one business in the first visible area becomes a feature.
        assertEquals(1, markers().size());
        waitFor("its card", () -> texts(cards()).contains("FixIt Plumbing"));

        // Tapping at the business's coordinate should change its icon name to the "selected-"
        // form.
        tapOn(new LatLng(35.6892, 51.3890));
        waitFor("the marker selected", () -> markers().contains("biz-fixit selected-marker-svc-plumbing"));

        cards().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the business", () -> current() instanceof BusinessDetailFragment);
        // The detail screen gets the clicked card's business id in its arguments.
        assertEquals("biz-fixit", current().requireArguments().getString("bundle_key_business_id"));

        // back on the map, each business has one card
        main.onBackPressed();
        idle();
        waitFor("the map again", () -> current() instanceof BusinessesOnMapFragment && texts(cards()).contains("FixIt Plumbing"));
        // A second idle lets any work queued by the return settle before the cards are counted.
        idle();
        assertEquals(1, cards().getAdapter().getItemCount());
    }

    @Test
    public void theMapLinkOpensTheMapAndMovingItSearchesTheNewArea() {
        Intent link = new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_DEEP_LINK_URI, "welveto://home?map=true");
        // onNewIntent is called through reflection with the link intent, as a new intent reaching
        // the running activity would be delivered.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, link));
        waitFor("the map", () -> current() instanceof BusinessesOnMapFragment);
        waitFor("Tehran's business", () -> markers().contains("biz-fixit marker-svc-plumbing"));

        // Moving the camera to the new coordinate should swap the features for that area's
        // businesses.
        map().getMapInstance().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(35.8040, 51.4341)).build()));
        waitFor("Tajrish's business", () -> markers().contains("biz-sangak marker-svc-bakery"));
        assertFalse(markers().contains("biz-fixit marker-svc-plumbing"));
        waitFor("its card", () -> texts(cards()).contains("Sangak House") && !texts(cards()).contains("FixIt Plumbing"));
    }
}
