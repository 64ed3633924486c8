// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout 1.4.1, not served by
// any registry here). A FrameLayout whose first child is the secondary (revealed) view and whose second
// child is the main view: a horizontal drag slides the main view off the drag edge and, released past
// half-way, leaves it open; open()/close() do the same from code. Reads app:dragEdge (left=1, right=2).
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    public static final int DRAG_EDGE_LEFT = 0x1;
    public static final int DRAG_EDGE_RIGHT = 0x1 << 1;

    private static final long ANIMATION_DURATION = 200;

    private int dragEdge = DRAG_EDGE_LEFT;
    private boolean opened;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;
    private final int touchSlop;
    private SwipeListener swipeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Matches the attribute by name alone and accepts only left (1) and right (2); any
                // value other than right behaves as left. The library also offers top and bottom
                // edges.
                if ("dragEdge".equals(attrs.getAttributeName(i))) {
                    dragEdge = attrs.getAttributeIntValue(i, DRAG_EDGE_LEFT);
                }
            }
        }
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float openTranslation() {
        View secondary = getChildCount() > 0 ? getChildAt(0) : null;
        float width = secondary != null ? secondary.getWidth() : 0;
        return dragEdge == DRAG_EDGE_RIGHT ? -width : width;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        moveTo(true, animation);
    }

    public void close(boolean animation) {
        moveTo(false, animation);
    }

    private void moveTo(final boolean open, boolean animation) {
        boolean changed = opened != open;
        opened = open;
        final View main = mainView();
        if (main != null) {
            float target = open ? openTranslation() : 0f;
            main.animate().cancel();
            if (animation && isLaidOut()) {
                main.animate().translationX(target).setDuration(ANIMATION_DURATION).start();
            } else if (open && !isLaidOut()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (opened) main.setTranslationX(openTranslation());
                    }
                });
            } else {
                main.setTranslationX(target);
            }
        }
        if (changed && swipeListener != null) {
            if (open) swipeListener.onOpened(this);
            else swipeListener.onClosed(this);
        }
    }

    void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mainView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return super.onTouchEvent(ev);
        }
        float open = openTranslation();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float t = startTranslation + ev.getX() - downX;
                t = open < 0 ? Math.max(open, Math.min(0, t)) : Math.min(open, Math.max(0, t));
                main.setTranslationX(t);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean shouldOpen = open != 0 && Math.abs(main.getTranslationX()) > Math.abs(open) / 2;
                moveTo(shouldOpen, true);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * In this stub the listener has only onClosed and onOpened, and both it and setSwipeListener
     * are package-private. The library's listener is public and also has onSlide, which reports
     * the slide offset while dragging.
     */
    interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);
    }
}
