// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (SwipeRevealLayout 1.4.1, not served by
// any registry here). Remembers per item id whether its row is open, restores that state when a recycled
// SwipeRevealLayout is bound to the id, and with openOnlyOne closes the other rows when one opens.
package com.chauthai.swipereveallayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {
    private final Map<String, Boolean> openStates = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private final Map<String, SwipeRevealLayout> layouts = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
    private volatile boolean openOnlyOne = false;

    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        layouts.values().remove(swipeLayout);
        layouts.put(id, swipeLayout);
        // The stub tracks open and closed rows through the layout's SwipeListener, so bind
        // replaces any listener the app set on that layout; the library keeps its state through a
        // separate internal drag-state listener and leaves the SwipeListener to the app.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {
                openStates.put(id, false);
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                openStates.put(id, true);
                if (openOnlyOne) {
                    closeOthers(id);
                }
            }
        });
        Boolean open = openStates.get(id);
        if (open != null && open) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void closeLayout(String id) {
        openStates.put(id, false);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null) {
            layout.close(true);
        }
    }

    private void closeOthers(String id) {
        synchronized (layouts) {
            for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
                if (!entry.getKey().equals(id) && entry.getValue().isOpened()) {
                    entry.getValue().close(true);
                }
            }
        }
        synchronized (openStates) {
            for (String key : openStates.keySet()) {
                if (!key.equals(id)) openStates.put(key, false);
            }
        }
    }
}
