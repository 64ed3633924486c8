package ir.welveto.app.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.welveto.app.R;
import ir.welveto.app.ResourceIds;
import ir.welveto.app.app.components.widgets.picker.PickerDialog;
import ir.welveto.app.app.scenarios.main.MainActivity;
import ir.welveto.app.main.MainActivityTestBase;
import ir.welveto.app.start.AppStartDriver;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** The shop tests' way around the screens: rows of lists by their text, and the store's shop records. */
public abstract class ShopTestBase extends MainActivityTestBase {

    /** Each test starts logged out: the stand-in's store outlives a test, and with it the device's session. */
    @Override
    @Before
    public void setUp() {
        for (java.util.Map.Entry<String, JsonElement> s : store().getAsJsonObject("sessions").entrySet()) {
            s.getValue().getAsJsonObject().remove("user");
        }
        // as Android does for the app's content providers before the app starts: Picasso's gives Picasso.get() its context
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        super.setUp();
    }

    /** The app starts again on the same device, its session kept. */
    void restart() {
        super.setUp();
    }

    /** Lays a list out at the screen's size, so that its rows are bound. */
    static RecyclerView laidOut(RecyclerView list) {
        View screen = list.getRootView();
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(screen.getWidth(), 1080), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(screen.getHeight(), 4000), View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list;
    }

    /** The row of the list that shows this text, scrolled to, or null. */
    static View row(RecyclerView list, String text) {
        laidOut(list);
        list.scrollToPosition(0);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText() != null) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The text of the screen's own view with this id, not of a list row's. */
    static String ownText(View root, int id) {
        View v = own(root, id);
        return v == null ? null : String.valueOf(((TextView) v).getText());
    }

    private static View own(View view, int id) {
        if (view.getId() == id) return view;
        if (!(view instanceof ViewGroup) || view instanceof RecyclerView) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = own(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The home feed's row of a post, laid out at the screen's size. */
    View feedRow(String title) {
        select(ir.welveto.app.app.scenarios.main.MainActivity.TAB_HOME);
        AppStartDriver.feedTexts(main);
        return row(main.findViewById(R.id.recyclerView), title);
    }

    /** Picks the option with this title in the shown picker. */
    void pick(String title) {
        waitFor("the picker", () -> picker() != null);
        row(picker().requireView().findViewById(ResourceIds.rv_picker), title).performClick();
        idle();
    }

    private PickerDialog picker() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PickerDialog && f.getView() != null) return (PickerDialog) f;
        }
        return null;
    }

    /** Runs the steps while the stored post has lost its images (an empty media list), then gives them back. */
    static void withoutImages(String post, Runnable steps) {
        JsonObject stored = inStore("posts", "_id", post);
        JsonArray media = stored.getAsJsonArray("media");
        stored.add("media", new JsonArray());
        try {
            steps.run();
        } finally {
            stored.add("media", media);
        }
    }

    static JsonObject inStore(String collection, String field, String value) {
        for (JsonElement e : store().getAsJsonArray(collection)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && value.equals(o.get(field).getAsString())) return o;
        }
        return null;
    }
}
