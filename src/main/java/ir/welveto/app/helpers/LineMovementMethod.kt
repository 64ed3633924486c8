package ir.welveto.app.helpers

import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
 * Check touch event as line based.
 */
class LineMovementMethod : LinkMovementMethod() {

    /**
     * Returns the text of each laid-out line separately.
     */
    fun getLines(widget: TextView): ArrayList<String> {
        // Stays empty when the view has no layout yet.
        val lines = ArrayList<String>()

        // Get the start and end offsets of each line
        // and split text into lines based on the offsets.
        widget.layout?.apply {
            var prevOffset = 0
            (0 until lineCount).map { getLineEnd(it) }.forEach {
                // getLineEnd includes a line's trailing newline, so each entry keeps it; "ab\ncd"
                // on two lines gives "ab\n" and "cd".
                lines.add(text.subSequence(prevOffset, it).toString())
                prevOffset = it
            }
        }

        return lines
    }

    /**
     * Throws if event or widget is null.
     */
    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        // Touches that fall past the end of the text up to the touched line are consumed;
        // anything else is handled by LinkMovementMethod.

        val action = event!!.action
        /**
         * Only up and down actions are checked.
         */
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

            // Get touch position.
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Get touch position in TextView.
            x -= widget!!.totalPaddingLeft
            y -= widget.totalPaddingTop

            // Get scrolled offset.
            x += widget.scrollX
            y += widget.scrollY

            // Get position information about TextView.
            val layout = widget.layout

            // Get the line index at current touch y position.
            val line = layout.getLineForVertical(y)

            // Get horizontal offset x.
            val touchOffset = layout.getOffsetForHorizontal(line, x.toFloat())

            var finalLine = 0
            for (i in 0 until widget.text.length) {
                if (widget.text[i] == '\n')
                    finalLine += 1
            }

            val text = widget.text.toString()
            val wordList = text.split("\n").toTypedArray()

            val lines = getLines(widget).toTypedArray()

            var lineEndOffset = 0

            // lineEndOffset becomes the end offset of the touched line, with each newline counted
            // once; lines "ab\n" and "cd" touched on line 1 give 3 + 2 = 5.
            if (line >= 0) {
                for (i in 0..line)
                    try {
                        for (x in 0 until lines[i].length)
                            if (lines[i][x] == '\n') lineEndOffset += 1
                        lineEndOffset += lines[i].replace("\n","").length
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
            }

            // With lineEndOffset = 5 on a final line without a newline, touch offsets 5 and up are
            // consumed here and never reach a link.
            val endOff = if (line == layout.lineCount - 1 && !text.endsWith("\n")) lineEndOffset else lineEndOffset - 1
            if (touchOffset >= endOff) return true
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
