/*
 * Checks CartSharedPref, a single cart shared by the whole run. Items are added as JCart lines,
 * the observed pair of line count and total price is read after idling the main looper, and write
 * and init save and reload. Every test clears the cart first, so no lines carry over.
 */
package ir.welveto.app.models.local.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import ir.welveto.app.app.cart.JCart;
import ir.welveto.app.helpers.gson.GsonHolder;
import ir.welveto.app.models.JBuyFilter;
import ir.welveto.app.models.JInventoryFilter;
import ir.welveto.app.models.JPost;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shopping cart as CartFragment, BuyInfoFragment and the payment screen use it. */
@RunWith(RobolectricTestRunner.class)
public class CartSharedPrefTest {

    private static final CartSharedPref CART = CartSharedPref.INSTANCE;

    @Before
    public void emptyCart() {
        // CART is the one INSTANCE for the run, so each test starts by emptying it.
        CART.clear();
    }

    // The cart is one object for the whole run; deliver its last posted value before the looper is reset.
    @After
    public void stopKoin() {
        shadowOf(Looper.getMainLooper()).idle();
        org.koin.core.context.ContextFunctionsKt.stopKoin();
    }

    /**
     * inventoryFilters is raw JSON ("null" for none). Each post gets one media entry and a
     * business id.
     */
    private static JPost post(String id, String business, long price, String inventoryFilters) {
        return GsonHolder.gson.fromJson("{\"_id\":\"" + id + "\",\"price\":" + price + ",\"inventory\":5,"
                + "\"media\":[{\"_id\":\"m" + id + "\",\"hash\":\"h\"}],\"business\":{\"_id\":\"" + business + "\"},"
                + "\"inventoryFilters\":" + inventoryFilters + "}", JPost.class);
    }

    /**
     * colorValue picks which color is chosen; null leaves the line without filters. The filters
     * map is keyed by the filter id "color".
     */
    private static JCart item(JPost post, int count, Long colorValue) {
        Map<String, JBuyFilter> filters = new HashMap<>();
        if (colorValue != null) {
            ArrayList<JInventoryFilter.Filter> values = new ArrayList<>();
            values.add(new JInventoryFilter.Filter("color", "Red", 1L));
            values.add(new JInventoryFilter.Filter("color", "Blue", 2L));
            filters.put("color", new JBuyFilter("color", "Color", values, colorValue));
        }
        return new JCart(post, count, 5, null, post.getBusiness(), filters, null);
    }

    // A shirt whose red variant costs 3000 and blue variant 4000.
    private static JPost shirt(String business) {
        // The base price 9999 never shows up in the totals below, because a chosen variant is
        // priced from its inventory entry.
        return post("shirt", business, 9999, "[{\"filters\":[{\"_id\":\"color\",\"value\":1}],\"inventory\":3,\"price\":3000},"
                + "{\"filters\":[{\"_id\":\"color\",\"value\":2}],\"inventory\":3,\"price\":4000}]");
    }

    private static Pair<Integer, Long> observed() {
        // The observed value is posted to the main looper, so it is idled before reading, or a
        // stale pair would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return CART.getObserverShoppingCart().getValue();
    }

    @Test
    public void addedItemsAreCountedPricedAndSavedOnlyOnWrite() {
        CART.add(item(post("cup", "b1", 5000, "null"), 2, null));
        CART.add(item(shirt("b1"), 1, 1L));
        // lines, and the total from each line's unit price (the chosen variant's price for the shirt)
        assertEquals(new Pair<>(2, 13000L), observed());

        CART.write();
        CART.addCount(0);
        // addCount(0) raises the cup to 3: 3 × 5000 + 3000 gives 18000.
        assertEquals(new Pair<>(2, 18000L), observed());
        // init reloads what write saved, so the unsaved third cup is gone and the total is back to
        // 13000.
        CART.init();
        assertEquals(2, CART.getAll().get(0).getSelectedCount());
        assertEquals(new Pair<>(2, 13000L), observed());

        CART.clear();
        // clear leaves nothing saved for init to load.
        CART.init();
        assertEquals(0, CART.getAll().size());
    }

    @Test
    public void anItemKeepsItsPostsBusinessAfterTheCartIsSavedAndLoaded() {
        CART.add(item(post("cup", "b1", 5000, "null"), 1, null));
        CART.write();
        CART.init();
        // The post's business is kept through saving and loading.
        assertEquals("b1", CART.getAll().get(0).getJPost().getBusiness().getId());
    }

    @Test
    public void sameVariantIsNotAddedTwiceButAnotherVariantIs() {
        CART.add(item(shirt("b1"), 1, 1L));
        // The same post and variant is ignored on the second add: the count stays 1, neither 3 nor
        // 4.
        CART.add(item(shirt("b1"), 3, 1L));
        assertEquals(1, CART.getAll().size());
        assertEquals(1, CART.getAll().get(0).getSelectedCount());

        CART.add(item(shirt("b1"), 1, 2L));
        // The blue variant becomes a second line: 3000 + 4000 gives 7000.
        assertEquals(new Pair<>(2, 7000L), observed());
    }

    @Test
    public void minusLowersTheCountThenRemovesTheLine() {
        CART.add(item(post("cup", "b1", 5000, "null"), 2, null));
        CART.add(item(post("pan", "b1", 700, "null"), 1, null));

        // false means the line stayed, going from 2 to 1: 5000 + 700 gives 5700.
        assertFalse(CART.minusCount(0));
        assertEquals(new Pair<>(2, 5700L), observed());
        // true means the line was removed, and "pan" moves up to index 0.
        assertTrue(CART.minusCount(0));
        assertEquals("pan", CART.getAll().get(0).getJPost().getId());
        assertEquals(new Pair<>(1, 700L), observed());
    }

    @Test
    public void businessCartsGroupItemsByBusiness() {
        CART.add(item(post("cup", "b1", 5000, "null"), 3, null));
        CART.add(item(post("pan", "b2", 700, "null"), 1, null));
        CART.add(item(shirt("b1"), 2, 2L));

        List<CartSharedPref.BusinessCart> carts = CART.getAllBusiness();
        // b1 comes first, holding the cup and the shirt; b2 holds only the pan.
        assertEquals(2, carts.size());
        CartSharedPref.BusinessCart b1 = carts.get(0);
        assertEquals("b1", b1.getBusiness().getId());
        // The count adds up item counts across lines: 3 cups + 2 shirts gives 5.
        assertEquals(5, b1.getCount());
        // 3 × 5000 + 2 × 4000 gives 23000.
        assertEquals(23000L, b1.getTotalPrice());
        // One picture per line, and each post has a single media entry.
        assertEquals(2, b1.getPictures().size());
        assertEquals(700L, carts.get(1).getTotalPrice());
    }

    @Test
    public void aVariantMissingFromTheInventoryHasNoPrice() {
        CART.add(item(shirt("b1"), 1, 3L));
        // Value 3 matches no inventory entry, so the line counts but prices at 0.
        assertEquals(new Pair<>(1, 0L), observed());
    }

    @Test
    public void filterNamesListTheChosenValues() {
        // The filter's title, a space, the chosen value's name, then a newline.
        assertEquals("Color Blue\n", CART.getFilterNameByTitle(item(shirt("b1"), 1, 2L)));
    }
}
