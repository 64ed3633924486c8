package ir.welveto.app.post;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.businessdetail.BusinessDetailFragment;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.start.AppStartDriver;

import java.util.ArrayList;
import org.junit.After;
import org.junit.BeforeClass;
import java.util.List;

/** Finds rows and texts on the post and business screens, and entries in the stand-in's store. */
public abstract class PostTestBase extends MainActivityTestBase {

    /** Each test starts on a device whose session has no user, whatever ran before. */
    @BeforeClass
    public static void logOutSessions() {
        for (java.util.Map.Entry<String, JsonElement> e : store().getAsJsonObject("sessions").entrySet()) {
            e.getValue().getAsJsonObject().remove("user");
            e.getValue().getAsJsonObject().remove("business");
        }
    }

    @After
    public void logOutAfter() {
        logOutSessions();
    }

    /** The shown texts under a view, after laying out its lists at the screen's size. */
    static List<String> texts(View root) {
        layOut(root);
        List<String> out = new ArrayList<>();
        AppStartDriver.collectTexts(root, out);
        return out;
    }

    /** Lays out the lists under root at the screen's size, so that their rows are bound. */
    public static void layOut(View root) {
        if (root instanceof RecyclerView) {
            View screen = root.getRootView();
            int w = Math.max(screen.getWidth(), 1080);
            int h = Math.max(screen.getHeight(), 1920);
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) layOut(g.getChildAt(i));
        }
    }

    /** The row of the list that shows this text. */
    public static View row(RecyclerView list, String text) {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int position = 0; position < Math.max(count, 1); position++) {
            // rows below the screen are laid out only once the list is scrolled to them
            if (position > 0) list.scrollToPosition(position);
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> t = new ArrayList<>();
                AppStartDriver.collectTexts(list.getChildAt(i), t);
                if (t.contains(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the list under root (by id) to show a row with this text, and returns the row. */
    View rowOf(int listId, String text) {
        View[] found = new View[1];
        waitFor("a row showing " + text, () -> {
            RecyclerView list = current().requireView().findViewById(listId);
            found[0] = list == null ? null : row(list, text);
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** Opens the business of the home feed's first post, from the post's header. */
    void openSangakHouse() {
        openBusinessOf("Fresh sangak bread", "Sangak House");
    }

    /** Opens the business of a home feed post, from the post's header. */
    void openBusinessOf(String post, String business) {
        select(MainActivity.TAB_HOME);
        rowOf(R.id.recyclerView, post).findViewById(ResourceIds.merchant_container_constraint).performClick();
        waitFor("the business profile", () -> current() instanceof BusinessDetailFragment
                && texts(current().requireView()).contains(business));
    }

    static JsonObject post(String id) {
        return entries("posts", "_id", id).get(0);
    }
}
