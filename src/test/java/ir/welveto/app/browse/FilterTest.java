/*
 * Drives filters between the search screen and FilterActivity. A click on the filter button is
 * caught as a started activity, and FilterActivity is built from that intent. A filter value is
 * set and submitted, and the result is handed back to the main activity, after which the results
 * must shrink; tapping the filter's tag must restore them. The field started ties openFirstFilter
 * to submit, so submit only works after openFirstFilter in the same test.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.category.CategoryFragment;
import ir.welveto.app.app.category.SubCategoryFragment;
import ir.welveto.app.app.components.widgets.MyEditTextWithError;
import ir.welveto.app.app.scenarios.filter.FilterActivity;
import ir.welveto.app.app.search.SearchFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The search screen's filters: a range set on FilterActivity narrows the results; removing its tag brings them back. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest extends BrowseTestBase {

    /**
     * The posts are compared as a set, so their order does not matter.
     */
    private static final java.util.Set<String> FOOD_POSTS = new java.util.HashSet<>(Arrays.asList("Isfahan coffee tasting", "Fresh sangak bread", "Saffron cake", "Barbari bread", "Taftoon bread"));

    private List<String> posts() {
        return postTitles(current().requireView().findViewById(R.id.recyclerView));
    }

    @Test
    public void aPriceRangeNarrowsThePostsAndRemovingItsTagBringsThemBack() {
        // Food is picked among home's tags before the search opens, so the search starts already
        // limited to Food.
        tapTag(tags(), "Food");
        click(current().requireView(), R.id.search_button_view);
        waitFor("Food's posts in the search", () -> current() instanceof SearchFragment && new java.util.HashSet<>(posts()).equals(FOOD_POSTS));

        FilterActivity filters = openFirstFilter();
        waitFor("the range", () -> filters.findViewById(ResourceIds.et_range_one) != null);
        ((MyEditTextWithError) filters.findViewById(ResourceIds.et_range_one)).setText("50000");
        ((MyEditTextWithError) filters.findViewById(ResourceIds.et_range_two)).setText("300000");
        filters.findViewById(ResourceIds.btn_range_submit).performClick();
        // The range fields disappear once the range sheet closes, which shows that its submit was
        // taken.
        waitFor("the range set", () -> filters.findViewById(ResourceIds.et_range_one) == null);
        submit(filters);

        // With the range from 50000 to 300000, only these two of Food's posts remain.
        waitFor("the posts in the range", () -> new java.util.HashSet<>(posts()).equals(new java.util.HashSet<>(Arrays.asList("Isfahan coffee tasting", "Saffron cake"))));
        // Tapping the Price tag on the search screen removes that filter.
        tapTag(current().requireView().findViewById(R.id.tag_view_filter), "Price");
        waitFor("all of Food's posts again", () -> new java.util.HashSet<>(posts()).equals(FOOD_POSTS));
    }

    @Test
    public void aMultiChoiceNarrowsTheBusinessesOfACategory() {
        click(current().requireView(), R.id.search_button_view);
        click(current().requireView(), R.id.tv_category_icon);
        waitFor("the categories", () -> current() instanceof CategoryFragment && texts(laidOut(R.id.rv_category)).contains("Food"));
        tapText(laidOut(R.id.rv_category), "Food");
        waitFor("Food's sub-categories", () -> current() instanceof SubCategoryFragment && texts(laidOut(ResourceIds.subcategoryList)).contains("Cafe"));
        tapText(laidOut(ResourceIds.subcategoryList), "Cafe");
        waitFor("the cafes", () -> current() instanceof SearchFragment && texts(laidOut(R.id.rv_business_search)).contains("Naghsh Cafe"));

        FilterActivity filters = openFirstFilter();
        waitFor("the choices", () -> filters.findViewById(ResourceIds.rv_filter_multi) != null);
        RecyclerView choices = filters.findViewById(ResourceIds.rv_filter_multi);
        layOutAll(choices);
        tapText(choices, "Indoor");
        filters.findViewById(ResourceIds.btn_multi_submit).performClick();
        waitFor("the choice set", () -> filters.findViewById(ResourceIds.rv_filter_multi) == null);
        submit(filters);

        // No cafe matches Indoor, so the business list shows its empty state.
        waitFor("no indoor cafe", () -> texts(laidOut(R.id.rv_business_search)).contains("Nothing found"));
        tapTag(current().requireView().findViewById(R.id.tag_view_filter), "Seating");
        waitFor("the cafes again", () -> texts(laidOut(R.id.rv_business_search)).contains("Naghsh Cafe"));
    }

    /**
     * Set by openFirstFilter and read by submit, which returns the result against this same
     * intent.
     */
    private IntentForResult started;

    /** The search screen's filter button starts FilterActivity for a result; the user taps its first filter. */
    private FilterActivity openFirstFilter() {
        click(current().requireView(), R.id.tv_display_filter);
        // The click only records the launch; this call takes that record, so a later launch is not
        // mixed up with it.
        started = shadowOf(main).getNextStartedActivityForResult();
        // setup runs the activity through create, start and resume, so its filter rows can be
        // built.
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, started.intent).setup().get();
        waitFor("the filters", () -> filterRow(filters) != null);
        // Clicking the row's field opens that filter's editor, which is the range or the choice
        // list that the tests then fill.
        filterRow(filters).getEditTextField().performClick();
        return filters;
    }

    /** Submits the filters; their result goes back to the search screen. */
    private void submit(FilterActivity filters) {
        filters.findViewById(ResourceIds.btn_filter_submit).performClick();
        assertTrue(filters.isFinishing());
        // Hands the finished activity's result code and data to the main activity as Android
        // would, so the search screen applies the filters.
        shadowOf(main).receiveResult(started.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
    }

    /** The field of the first filter row (the rows follow the category field). */
    private static MyEditTextWithError filterRow(FilterActivity filters) {
        ViewGroup rows = filters.findViewById(ResourceIds.cvg_filter);
        // Answers null while the rows are not built yet, which keeps the wait in openFirstFilter
        // polling; child 0 is skipped.
        return rows == null || rows.getChildCount() < 2 ? null : rows.getChildAt(1).findViewById(ResourceIds.edt_filter);
    }

    /**
     * Lays the list out on each call, so rows loaded since the last call become children the
     * helpers can read.
     */
    private RecyclerView laidOut(int id) {
        RecyclerView list = current().requireView().findViewById(id);
        layOutAll(list);
        return list;
    }
}
