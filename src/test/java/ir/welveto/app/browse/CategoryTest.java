/*
 * Walks the category tree from home as a user would: the search screen, its category list, Food's
 * sub-categories, then the Bakery leaf. The leaf lands back on the search screen, filled with that
 * leaf's businesses and posts. Each wait checks both the current fragment's class and the texts
 * its list shows, because the lists fill after the screen appears.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.category.CategoryFragment;
import ir.welveto.app.app.category.SubCategoryFragment;
import ir.welveto.app.app.search.SearchFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service tree from the search screen: a top category, its sub-categories, and a leaf's businesses and posts. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends BrowseTestBase {

    /**
     * Lays the list out before returning it, so its rows exist as child views for texts and
     * tapText to read.
     */
    private RecyclerView list(int id) {
        RecyclerView list = current().requireView().findViewById(id);
        layOutAll(list);
        return list;
    }

    @Test
    public void aLeafCategoryOpensItsBusinessesAndPosts() {
        click(current().requireView(), R.id.search_button_view);
        waitFor("the search", () -> current() instanceof SearchFragment);
        click(current().requireView(), R.id.tv_category_icon);
        waitFor("the categories", () -> current() instanceof CategoryFragment && texts(list(R.id.rv_category)).contains("Home services"));

        tapText(list(R.id.rv_category), "Food");
        waitFor("Food's sub-categories", () -> current() instanceof SubCategoryFragment
                && texts(list(ResourceIds.subcategoryList)).containsAll(Arrays.asList("Bakery", "Cafe")));

        tapText(list(ResourceIds.subcategoryList), "Bakery");
        waitFor("the bakeries", () -> current() instanceof SearchFragment
                && texts(list(R.id.rv_business_search)).contains("Sangak House"));
        // The plumbing post must be absent, so the posts shown are the leaf's own and not an
        // unfiltered feed.
        waitFor("the bakeries' posts", () -> postTitles(current().requireView().findViewById(R.id.recyclerView))
                .containsAll(Arrays.asList("Fresh sangak bread", "Saffron cake", "Barbari bread", "Taftoon bread"))
                && !texts(current().requireView()).contains("Leaking tap? Same-day repair"));
        // The view model holds exactly one business for the Bakery leaf.
        assertEquals(1, ((SearchFragment) current()).getViewModel().getBusinessDetails().size());
    }
}
