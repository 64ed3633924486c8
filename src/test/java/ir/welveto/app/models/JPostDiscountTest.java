/*
 * Checks JPostKt.discount on posts parsed with the app's Gson. The result is the chosen off's id
 * plus a triple of whether a discount applies, the percent and the resulting price. The cases
 * cover percent versus amount, filter matching, inactive offs and the fallback to offPrice.
 */
package ir.welveto.app.models;

import static org.junit.Assert.assertEquals;

import ir.welveto.app.helpers.gson.GsonHolder;
import java.util.ArrayList;
import kotlin.Pair;
import kotlin.Triple;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The discount rules of a post, on posts parsed the way the app parses them. */
@RunWith(RobolectricTestRunner.class)
public class JPostDiscountTest {

    @After
    public void stopKoin() {
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    private static JPost post(String json) {
        return GsonHolder.gson.fromJson(json, JPost.class);
    }

    /**
     * amount and percent are spliced in as raw JSON, so "null" becomes a JSON null. The dates are
     * empty strings and active is 1 or 0.
     */
    private static String off(String id, String filters, String amount, String percent, int active) {
        return "{\"_id\":\"" + id + "\",\"filters\":" + filters + ",\"amount\":" + amount + ",\"percent\":" + percent
                + ",\"startDate\":\"\",\"endDate\":\"\",\"status\":1,\"active\":" + active + "}";
    }

    private static Pair<String, Triple<Boolean, Integer, Long>> discount(JPost post, long price,
                                                                        ArrayList<JInventoryFilter.Filter> selected) {
        return JPostKt.discount(post, price, selected);
    }

    @Test
    public void percentWinsOverAmountAndLowestMatchingPriceWins() {
        JPost p = post("{\"_id\":\"p\",\"price\":1000,\"inventory\":5,\"off\":["
                + off("a", "[]", "100", "20", 1) + "," + off("b", "[]", "300", "null", 1) + "]}");
        // The price is passed in separately from the post's own price field.
        Pair<String, Triple<Boolean, Integer, Long>> d = discount(p, 1000L, null);
        // a: percent 20 beats its amount -> 800; b: amount 300 -> 700, 30 percent; the lower wins
        assertEquals("b", d.getFirst());
        // The winning off "b" takes 300 from 1000 to give 700, and its percent is derived as 300 /
        // 1000 = 30.
        assertEquals(new Triple<>(true, 30, 700L), d.getSecond());
    }

    @Test
    public void anAmountOffOnAPostWithoutAPriceGivesNoPrice() {
        JPost p = post("{\"_id\":\"p\",\"inventory\":5,\"off\":[" + off("a", "[]", "300", "null", 1) + "]}");
        // The post has no price, so its own price is passed. The off still counts (true), but
        // percent and price both come out 0.
        assertEquals(new Pair<>("a", new Triple<>(true, 0, 0L)), JPostKt.discount(p, p.getPrice(), null));
    }

    @Test
    public void offsMatchingTheSelectedFiltersGoFirst() {
        // "cheap" would give 50 percent, but its size value 2 differs from the selected value 1,
        // so "matching" is used: 10 percent of 1000 gives 900.
        JPost p = post("{\"_id\":\"p\",\"price\":1000,\"inventory\":5,\"off\":["
                + off("cheap", "[{\"_id\":\"size\",\"value\":2}]", "null", "50", 1) + ","
                + off("matching", "[{\"_id\":\"size\",\"value\":1}]", "null", "10", 1) + "]}");
        ArrayList<JInventoryFilter.Filter> selected = new ArrayList<>();
        // The filter name is null; matching here relies on the id "size" and value 1.
        selected.add(new JInventoryFilter.Filter("size", null, 1L));
        Pair<String, Triple<Boolean, Integer, Long>> d = discount(p, 1000L, selected);
        assertEquals("matching", d.getFirst());
        assertEquals(new Triple<>(true, 10, 900L), d.getSecond());
    }

    @Test
    public void oneInactiveOffCancelsEveryDiscount() {
        JPost p = post("{\"_id\":\"p\",\"price\":1000,\"inventory\":5,\"off\":["
                + off("a", "[]", "null", "20", 1) + "," + off("b", "[]", "null", "10", 0) + "]}");
        // Because "b" is inactive, "a" is dropped too: empty id, no discount, and the passed price
        // of 1000 unchanged.
        assertEquals(new Pair<>("", new Triple<>(false, 0, 1000L)), discount(p, 1000L, null));
    }

    @Test
    public void offPriceGivesThePercentWhenThereIsNoOff() {
        JPost p = post("{\"_id\":\"p\",\"price\":100,\"inventory\":5,\"offPrice\":80}");
        // offPrice 80 on price 100 gives 20 percent, which is then applied to the passed 1000 to
        // give 800.
        assertEquals(new Pair<>("", new Triple<>(true, 20, 800L)), discount(p, 1000L, null));
        JPost soldOut = post("{\"_id\":\"p\",\"price\":100,\"inventory\":0,\"offPrice\":80}");
        // With inventory 0 the offPrice is ignored.
        assertEquals(new Pair<>("", new Triple<>(false, 0, 1000L)), discount(soldOut, 1000L, null));
    }
}
