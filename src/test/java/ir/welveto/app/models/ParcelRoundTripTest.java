/*
 * Checks that models passed between screens in fragment arguments come back equal after being
 * parcelled. roundTrip writes a Bundle holding the model into a Parcel and reads it back as a
 * fragment's arguments would be restored. The checks cover a fully populated post, an empty post
 * and three other argument types.
 */
package ir.welveto.app.models;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import ir.welveto.app.helpers.gson.GsonHolder;
import ir.welveto.app.models.body.BOff;
import ir.welveto.app.models.body.BShipmentData;
import java.util.ArrayList;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Models that screens hand to each other in fragment arguments survive the parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    @After
    public void stopKoin() {
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        Bundle args = new Bundle();
        args.putParcelable("bundle_key_post", value);
        Parcel p = Parcel.obtain();
        args.writeToParcel(p, 0);
        // Writing leaves the position at the end, so it is rewound before reading, or readBundle
        // would read nothing.
        p.setDataPosition(0);
        // The model's own class loader is given so the bundle can find its Parcelable classes when
        // unparcelling.
        Bundle back = p.readBundle(value.getClass().getClassLoader());
        p.recycle();
        return (T) back.getParcelable("bundle_key_post");
    }

    @Test
    public void postWithMediaTagsInventoryAndOffsSurvivesArguments() {
        JPost post = GsonHolder.gson.fromJson("{\"_id\":\"p1\",\"title\":\"Shoes\",\"text\":\"t\","
                + "\"media\":[{\"_id\":\"m1\",\"hash\":\"h\",\"size\":3,\"type\":1,\"mimeType\":\"image/png\"}],"
                + "\"point\":[51.4,35.7],\"lkCount\":4,\"cmCount\":2,\"type\":1,\"isLiked\":true,\"status\":1,"
                + "\"price\":1000,\"regionName\":\"Tehran\",\"tags\":[{\"backColor\":\"#fff\",\"color\":\"#000\","
                + "\"font\":\"f\",\"icon\":\"i\",\"iconChar\":\"c\",\"iconFont\":\"if\",\"text\":\"new\"}],"
                + "\"inventory\":5,\"inventoryFilters\":[{\"_id\":\"inv\",\"filters\":[{\"_id\":\"size\",\"name\":\"XL\","
                + "\"value\":2}],\"inventory\":3,\"price\":900}],\"unit\":\"pcs\",\"mediaSliderIndex\":1,"
                + "\"off\":[{\"_id\":\"o1\",\"filters\":[{\"_id\":\"size\",\"value\":2}],\"amount\":100,\"percent\":null,"
                + "\"startDate\":\"a\",\"endDate\":\"b\",\"status\":1,\"createdBy\":7,\"active\":1}],\"offPrice\":800}",
                JPost.class);
        // copy keeps every parsed field but sets the sixth constructor value to a fixed Date,
        // which the JSON leaves unset, so a date also crosses the parcel.
        post = post.copy(post.getId(), post.getTitle(), post.getText(), post.getMedia(), post.getPoint(),
                new Date(1616300000000L), post.getLkCount(), post.getCmCount(), post.getType(), post.isLiked(),
                post.isBooked(), post.getPromoteAvailable(), post.getShareLink(), post.getReviewDescription(),
                post.getStatus(), post.getPrice(), post.getRegionName(), post.getTags(), post.getInventory(),
                post.getInventoryFilters(), post.getUnit(), post.getMediaSliderIndex(), post.getOff(), post.getOffPrice());

        JPost back = roundTrip(post);
        // equals compares every field, so any field written or read out of order fails here.
        assertEquals(post, back);
        // Off filters come back as BOff.OffFilter carrying id and value.
        assertEquals(new BOff.OffFilter("size", 2), back.getOff().get(0).getFilters().get(0));
        assertEquals("XL", back.getInventoryFilters().get(0).getFilters().get(0).getName());

        // A default-constructed post, with its unset fields, must also survive and still compare
        // equal.
        JPost bare = roundTrip(new JPost());
        assertEquals(new JPost(), bare);
    }

    @Test
    public void otherScreenArgumentsSurvive() {
        ArrayList<JInventoryFilter.Filter> filters = new ArrayList<>();
        // A null name inside a filter has to survive the parcel alongside filled ones.
        filters.add(new JInventoryFilter.Filter("color", null, 3L));
        filters.add(new JInventoryFilter.Filter("size", "XL", 2L));
        JInventoryFilter inventory = new JInventoryFilter("inv", filters, 4, 1500L);
        assertEquals(inventory, roundTrip(inventory));

        // The nulls in the header are part of what is checked.
        ICommentHeader header = new ICommentHeader("p1", "b1", false, true, null, "hash", "title", null, 3);
        assertEquals(header, roundTrip(header));

        // The kotlin Pair fields of the shipment data are parcelled too.
        BShipmentData shipment = new BShipmentData("d1", "Post", "desc", "12000",
                new kotlin.Pair<>(1, "express"), new kotlin.Pair<>(2, "two days"), "rules");
        assertEquals(shipment, roundTrip(shipment));
    }
}
