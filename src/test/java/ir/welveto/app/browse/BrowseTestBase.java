package ir.welveto.app.browse;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import ir.welveto.app.app.components.widgets.MyTagView;
import ir.welveto.app.app.components.widgets.MyTagViewAdapter;
import ir.welveto.app.app.feed.home.FeedAdapter;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.models.JFeedItem;

import java.util.ArrayList;
import java.util.List;

/** What the browse tests read off the screen and the store. */
public abstract class BrowseTestBase extends MainActivityTestBase {

    /** Lays the list out tall enough to bind every row, as a long screen would. */
    public static void layOutAll(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** Home's service tags, laid out. */
    RecyclerView tags() {
        RecyclerView tags = current().requireView().findViewById(ir.welveto.app.R.id.tagView);
        layOutAll(tags);
        return tags;
    }

    /** Taps the tag of this name (home's service tags, a search's filter tags), once the tags hold it. */
    static void tapTag(RecyclerView tags, String name) {
        waitFor("the tag " + name, () -> tagIndex(tags, name) >= 0);
        int i = tagIndex(tags, name);
        tags.scrollToPosition(i);
        layOutAll(tags);
        tags.findViewHolderForAdapterPosition(i).itemView.findViewById(ir.welveto.app.R.id.vwTagItem).performClick();
        idle();
    }

    private static int tagIndex(RecyclerView tags, String name) {
        List<MyTagView.TagItem> items = ((MyTagViewAdapter) tags.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    /** The texts of every TextView under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The first shown view under root whose text is exactly this one. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a user does: the nearest clickable view that holds it takes the click. */
    public static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no \"" + text + "\" in " + texts(root), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The post titles of a feed list (FeedAdapter), in order. */
    static List<String> postTitles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        if (!(list.getAdapter() instanceof FeedAdapter)) return out;
        for (JFeedItem item : ((FeedAdapter) list.getAdapter()).getItems()) {
            if (item.getPost() != null) out.add(item.getPost().getTitle());
        }
        return out;
    }
}
