/*
 * Reports whether the soft keyboard looks open by watching layout passes of an activity's content
 * view. register creates one detector per listener, keeps it in a static map, and replaces any
 * detector already registered for that listener. unregister removes the layout listener and drops
 * the entry. On each global layout the detector compares the root view height with the visible
 * window frame and passes the result on, on every layout and not only when it changes.
 */
package ir.welveto.app.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

public class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener {
    private float density = 1;
    private View contentView;
    private KeyboardVisibilityListener listener;

    /**
     * Keyed by listener, so one listener can watch only one activity at a time. Entries stay until
     * unregister is called.
     */
    private static HashMap<KeyboardVisibilityListener, KeyboardVisibilityDetector> instances = new HashMap<>();

    private KeyboardVisibilityDetector(Activity activity, KeyboardVisibilityListener listener) {
            this.listener = listener;

            ViewGroup content = activity.findViewById(android.R.id.content);
            // The first child of the content frame is watched, so the activity must have set its
            // content view before registering.
            contentView = content.getChildAt(0);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            density = activity.getResources().getDisplayMetrics().density;
            }

    public static void register(Activity activity, KeyboardVisibilityListener listener) {
        unregister(listener);

        instances.put(listener, new KeyboardVisibilityDetector(activity, listener));
    }

    public static void unregister(KeyboardVisibilityListener listener) {
        if (instances.containsKey(listener)) {
            instances.get(listener).detach();
            instances.remove(listener);
        }
    }

    private void detach() {
        // Clearing the listener means the null check in onGlobalLayout skips any callback that
        // still arrives.
        listener = null;
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // Example: a root of 2400 px with a visible frame of 1400 px gives 1000 px hidden. At
        // density 2.5 that is 400dp, which reads as the keyboard being visible.
        float heightDiff = contentView.getRootView().getHeight() - (rect.bottom - rect.top);

        float dp = heightDiff / density;

        // A hidden area taller than 200dp is taken as an open keyboard.
        if (listener != null) {
            listener.onVisibilityChanged(dp > 200);
        }
    }

    public interface KeyboardVisibilityListener {

        void onVisibilityChanged(boolean keyboardVisible);

    }
}
