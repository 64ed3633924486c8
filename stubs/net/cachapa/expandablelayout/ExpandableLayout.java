// Stand-in for net.cachapa.expandablelayout.ExpandableLayout (ExpandableLayout 2.9.2, not served by any
// registry here). A FrameLayout that shows a fraction (0..1) of its children's height, animating between
// collapsed and expanded; reads app:el_expanded and app:el_duration.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * The expansion is not saved with the view's instance state, so a recreated layout starts again
 * from its XML value, unlike the library, which restores it.
 */
public class ExpandableLayout extends FrameLayout {
    private int duration = 300;
    private float expansion;
    private boolean expanded;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Attributes are matched by name and read as raw values, so a style or a resource
            // reference such as @integer is not resolved, as the library's styled attributes would
            // be. el_parallax and android:orientation are not read, so only the height shrinks.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("el_duration".equals(name)) {
                    duration = attrs.getAttributeIntValue(i, duration);
                } else if ("el_expanded".equals(name)) {
                    expansion = attrs.getAttributeBooleanValue(i, false) ? 1f : 0f;
                }
            }
        }
        expanded = expansion == 1f;
        if (!expanded) {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int expandDelta = height - Math.round(height * expansion);
        setMeasuredDimension(getMeasuredWidth(), height - expandDelta);
    }

    /** True when expanded or expanding. */
    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void setExpanded(boolean expand) {
        float target = expand ? 1f : 0f;
        expanded = expand;
        if (animator != null) {
            animator.cancel();
        }
        if (target == expansion) {
            return;
        }
        if (expand) {
            setVisibility(VISIBLE);
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setExpansion(float value) {
        expansion = value;
        setVisibility(value == 0f ? GONE : VISIBLE);
        requestLayout();
    }
}
