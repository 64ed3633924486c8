/*
 * Gives view positions as screen coordinates minus the status bar height and minus the action bar
 * height when one is showing, so they match the content area. Only Activity contexts get the
 * status bar offset, and only AppCompatActivity contexts get the action bar offset. getScreenSize
 * casts to Activity and throws for any other context. isInUpperHalf combines both results.
 */
package app.showcase.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal object ScreenUtils {

    private fun getActionBarHeight(context: Context): Int {
        var actionBarHeight = 0
        val tv = TypedValue()
        // Stays 0 when the theme does not define actionBarSize.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }
        return actionBarHeight
    }

    private fun getStatusBarHeight(context: Context): Int {
        var statusBarHeight = 0
        var rect: Rect
        if (context is Activity) {
            rect = Rect()
            context.window.decorView.getWindowVisibleDisplayFrame(rect)
            // The top of the visible display frame is taken as the status bar height.
            statusBarHeight = rect.top
        }
        return statusBarHeight
    }

    fun getViewScreenLocation(context: Context, view: View): IntArray {
        val xy = IntArray(2)
        view.getLocationOnScreen(xy)
        if (context is AppCompatActivity) {
            val actionBar = context.supportActionBar
            if (actionBar != null) {
                // For example, screen y 300 minus a 168 px action bar and a 63 px status bar gives
                // 69.
                if (actionBar.isShowing) xy[1] -= getActionBarHeight(context)
            }
        }
        xy[1] -= getStatusBarHeight(context)
        return xy
    }

    fun getScreenSize(context: Context): Pair<Int, Int> {
        val displayMetrics = DisplayMetrics()
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels to displayMetrics.heightPixels
    }

    fun isInUpperHalf(anchor: View): Boolean {
        val height = getScreenSize(anchor.context).second
        val anchorLocation = getViewScreenLocation(anchor.context, anchor)
        // For example, with a 1920 px height, the anchor counts as upper half when its adjusted y
        // is below 960.
        return anchorLocation[1] < height / 2
    }
}
