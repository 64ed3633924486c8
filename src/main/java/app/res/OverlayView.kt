/*
 * Dims the whole screen with a tinted layer and cuts a hole in it over one target view, so that
 * view shows through. setup stores the target, padding, corner radius and the two paints, so it
 * must run before layout: onSizeChanged and onDraw dereference them with !!. onSizeChanged
 * allocates an offscreen bitmap matching this view's size and prepares the cut shape. onDraw fills
 * that bitmap with the tint once, erases the cut from it and copies the result to the screen. The
 * listener hears onShown when the view is attached and onDismissed when dismiss removes it.
 */
package app.res

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import app.showcase.util.Dimens
import app.showcase.util.ScreenUtils

@SuppressLint("ViewConstructor")
class OverlayView(context: Context) : FrameLayout(context) {
    /**
     * Its screen position fixes where the hole goes. onSizeChanged and onDraw both require it to
     * be non-null.
     */
    private var targetView: View? = null
    private var cornerRadius: Float = 0f

    private var overlayPaint: Paint? = null
    private var cutPaint: Paint? = null
    /**
     * True only when setup received a null padding. The hole then takes the target's captured
     * pixels instead of a rounded rectangle.
     */
    private var useBitmapCut: Boolean = false

    private var padding: Int = 0
    private lateinit var overlayRect: Rect
    private lateinit var cutViewRect: RectF
    private lateinit var overlayBitmap: Bitmap
    private lateinit var overlayCanvas: Canvas
    private lateinit var cutViewBitmap: Bitmap

    /**
     * Reset whenever a new bitmap is allocated, so each fresh bitmap is filled with the tint
     * exactly once before any cut is drawn.
     */
    private var overlayDrawn = false

    interface OverlayListener {
        fun onShown()
        fun onDismissed()
    }


    private fun captureView(view: View): Bitmap {
        // Falls back to 1 because createBitmap throws for a zero width or height, which a target
        // that has not been measured would give.
        val viewBitmap = Bitmap.createBitmap(
            if (view.measuredWidth > 0) view.measuredWidth else 1,
            if (view.measuredHeight > 0) view.measuredHeight else 1,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(viewBitmap)
        // DST_OUT erases in proportion to the source alpha. The opaque backing makes every pixel
        // of the target's box cut fully, even where the view itself is transparent.
        if (view.background != null) {
            view.background!!.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return viewBitmap
    }

    private fun computeCutRect(view: View): RectF {
        val tw = view.measuredWidth
        val th = view.measuredHeight
        // Grows the hole by padding on each side. With padding 8 and a 100x40 target, the rect is
        // 116x56 and starts 8 px left of and above the target.
        val w = tw + padding * 2
        val h = th + padding * 2

        // The location has the status bar and any visible action bar height subtracted, so it
        // lines up with onDraw's coordinates.
        val xy = ScreenUtils.getViewScreenLocation(context, targetView!!)

        val left = xy[0] - padding.toFloat()
        val top = xy[1] - padding.toFloat()
        return RectF(left, top, left + w, top + h)
    }

    var overlayListener: OverlayListener? = null

    fun setOverlayDisplayed(displayed: Boolean) {
        // no-op
    }


    fun setup(view: View, padding: Int?, cornerRadius: Int?, tint: Int, alpha: Float) {

        this.targetView = view
        this.padding = padding ?: 0
        // A null padding selects the bitmap cut and is stored as 0.
        this.useBitmapCut = padding == null
        this.cornerRadius = cornerRadius?.toFloat() ?: 0f

        overlayPaint = Paint()
        overlayPaint!!.apply {
            color = tint
            // The alpha argument is a fraction from 0 to 1. For example, 0.6 becomes 153 after
            // truncation.
            this.alpha = (alpha * 255.0).toInt()
        }

        cutPaint =
            Paint()
        cutPaint!!.apply {
            // DST_OUT clears the destination wherever this paint draws opaque pixels, so opaque
            // black erases the tint completely.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            color = Color.BLACK
        }

        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(Color.TRANSPARENT)
        // Consumes touches so views under the dimmed area do not receive them.
        isClickable = true
        // 20 dp, one dp above the cover view's elevation, so the overlay draws over the cover.
        ViewCompat.setElevation(this, Dimens.getLargeDimension())
    }

    fun dismiss() {
        // Requires the view to be attached: with a null parent this cast fails.
        val parentViewGroup = (parent as ViewGroup)
        parentViewGroup.removeView(this)
        overlayListener?.onDismissed()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        overlayListener?.onShown()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (!overlayDrawn) {
            // fill the overlay only once
            overlayCanvas.drawRect(overlayRect, overlayPaint!!)
            overlayDrawn = true
        }
        // The cut is drawn again on every frame. Erasing an area that is already clear changes
        // nothing, and in bitmap mode the hole follows the target's current position.
        if (useBitmapCut) {
            val xy = ScreenUtils.getViewScreenLocation(context, targetView!!)
            overlayCanvas.drawBitmap(cutViewBitmap, xy[0].toFloat(), xy[1].toFloat(), cutPaint)
        } else {
            overlayCanvas.drawRoundRect(cutViewRect, cornerRadius, cornerRadius, cutPaint!!)
        }
        canvas?.drawBitmap(overlayBitmap, 0f, 0f, Paint())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Reallocated on every size change, because the overlay must cover exactly this view's
        // width and height.
        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (useBitmapCut) {
            cutViewBitmap = captureView(targetView!!)
        } else {
            cutViewRect = computeCutRect(targetView!!)
        }

        overlayCanvas = Canvas(overlayBitmap)
        overlayRect = Rect(0, 0, width, height)
        overlayDrawn = false
    }

}
