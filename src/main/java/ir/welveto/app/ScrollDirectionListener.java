package ir.welveto.app;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Detects the scroll direction of a RecyclerView and reports when the controls should be
 * hidden or shown.
 */
public abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener{

    /** Distance scrolled in the current direction since the last hide or show */
    private int scrolledDistance = 0;
    /** Whether the controls are currently shown */
    private boolean visible = true;

    /**
     * Direction is checked against the distance gathered on earlier events, so the toggle fires on
     * the event after the threshold is crossed. For example, dy 15 then 10 gives 25, and the third
     * event hides.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        onScrollChanged(recyclerView, dx, dy);
            if (scrolledDistance > 20 && visible) {
                onHide();
                visible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -20 && !visible) {
                onShow();
                visible = true;
                scrolledDistance = 0;
            }
        // Only movement in the direction that would toggle the controls is counted.
        if((visible && dy > 0) || (!visible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onShow();
    public abstract void onHide();
    public abstract void onScrollChanged(RecyclerView recyclerView, int dx, int dy);
}
