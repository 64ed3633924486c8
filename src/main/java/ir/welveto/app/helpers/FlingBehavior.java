/*
 * App bar behavior that adjusts nested flings. Pre-scroll events record whether the user last
 * scrolled down. A later fling uses that flag to correct its velocity sign and, over a
 * RecyclerView, to decide whether the fling counts as consumed before the stock AppBarLayout
 * handling runs. The scrollingDown flag is the only state, so onNestedPreScroll must run before a
 * fling for the correction to reflect real movement.
 */
package ir.welveto.app.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class FlingBehavior extends AppBarLayout.Behavior {

  private boolean scrollingDown;

  public FlingBehavior() {}

  // Aligns the fling direction with the last scroll direction; an upward fling
  // counts as consumed once the list has moved past its first few items.
  @Override
  public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
    // Example: a velocityY of 800 after a last pre-scroll dy of -5 leaves scrollingDown false, so
    // the velocity becomes -800. A zero velocity is left unchanged.
    if (velocityY > 0.0F && !this.scrollingDown || velocityY < 0.0F && this.scrollingDown) {
      velocityY = velocityY * -1.0F;
    }
    if (target instanceof RecyclerView && velocityY < 0.0F) {
      RecyclerView recyclerView = (RecyclerView)target;
      int firstPosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
      // Adapter positions 0 to 3 count as near the top, and the fling is reported as not consumed.
      // Any later first position reports it as consumed.
      if (firstPosition <= 3) {
        consumed = false;
      } else {
        consumed = true;
      }
    }
    return super.onNestedFling(coordinatorLayout,  child, target, velocityX, velocityY, consumed);
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
      super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
      // Recorded after the parent has handled the scroll. A dy of zero counts as not scrolling
      // down.
      this.scrollingDown = dy > 0;
  }

  /**
   * Constructor used when the behavior is named in a layout attribute.
   */
  public FlingBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

}
