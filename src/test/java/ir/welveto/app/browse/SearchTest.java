/*
 * Drives the search screen from home by typing words and pressing the keyboard's search key, then
 * picking a suggestion and reading the business and post lists it fills. It also checks the
 * store's searches log. Through a link that carries words, it checks that a search left early
 * still shows those words after the user comes back.
 */
package ir.welveto.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import ir.welveto.app.R;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.app.search.SearchFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's search box: suggestions for the typed words, then the businesses and posts that hold them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BrowseTestBase {

    private SearchFragment openSearch() {
        click(current().requireView(), R.id.search_button_view);
        waitFor("the search", () -> current() instanceof SearchFragment);
        return (SearchFragment) current();
    }

    /** Types the words and presses the keyboard's search key. */
    private static void searchFor(SearchFragment search, String words) {
        EditText edit = search.requireView().findViewById(R.id.search_keyword_edit);
        edit.setText(words);
        // The search action is what the keyboard's key sends; idle then runs what the screen
        // posted.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static RecyclerView businesses(SearchFragment search) {
        RecyclerView list = search.requireView().findViewById(R.id.rv_business_search);
        layOutAll(list);
        return list;
    }

    private static RecyclerView posts(SearchFragment search) {
        return search.requireView().findViewById(R.id.recyclerView);
    }

    @Test
    public void typedWordsFindTheirBusinessesAndPosts() {
        // The store keeps its searches across tests, so the test counts the entries for bread
        // first and checks only the growth.
        int searched = entries("searches", "kw", "bread").size();
        SearchFragment search = openSearch();
        // Before any words are typed, the business list shows the trends, bread among them.
        waitFor("the trends", () -> texts(businesses(search)).contains("bread"));

        searchFor(search, "bread");
        RecyclerView suggestions = search.requireView().findViewById(R.id.rv_suggestion);
        waitFor("the suggestions", () -> suggestions.getAdapter().getItemCount() == 2);
        layOutAll(suggestions);
        // Taps the first of the two suggestions, which runs the search for it.
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitFor("the businesses", () -> texts(businesses(search)).contains("Sangak House"));
        // The plumber has nothing for bread, so it must be missing from the list.
        assertFalse(texts(businesses(search)).contains("FixIt Plumbing"));
        waitFor("the posts", () -> new java.util.HashSet<>(postTitles(posts(search))).equals(new java.util.HashSet<>(Arrays.asList("Fresh sangak bread", "Barbari bread", "Taftoon bread"))));
        // One search leaves two entries for its words in the store.
        assertEquals(searched + 2, entries("searches", "kw", "bread").size());
    }

    @Test
    public void wordsThatMatchNothingShowTheEmptyState() {
        SearchFragment search = openSearch();
        searchFor(search, "zeppelin");

        waitFor("the empty business list", () -> texts(businesses(search)).contains("Nothing found"));
        waitFor("no posts", () -> postTitles(posts(search)).isEmpty()
                && ((ir.welveto.app.app.feed.home.FeedAdapter) posts(search).getAdapter()).getShowEmptyPlaceholder());
        assertEquals(2, entries("searches", "kw", "zeppelin").size());
    }

    @Test
    public void aSearchOpenedWithWordsAndLeftAtOnceShowsThemOnReturn() {
        openLink("welveto://business/list?kw=bread");
        // the words are put back into the box 2 s after the search opens; the user leaves before that
        select(MainActivity.TAB_PROFILE);
        // Runs the main looper three seconds ahead, past the delayed step, while the search is not
        // on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // select answers the tab's current fragment, whose view holds the search box.
        EditText edit = select(MainActivity.TAB_HOME).requireView().findViewById(R.id.search_keyword_edit);
        waitFor("the words", () -> "bread".equals(edit.getText().toString()));
    }
}
