/*
 * Wraps one service row for a RecyclerView and forwards taps on its container to a callback the
 * caller supplies.
 */
package ir.welveto.app.app.chat.auth.target

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.github.florent37.shapeofview.shapes.RoundRectView
import ir.welveto.app.R

class ServiceViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val context = view.context
    fun bindOnTap(onTap: () -> Unit) {
        // Each call replaces the previous listener, so rebinding a recycled row drops the old
        // callback.
        view.findViewById<RoundRectView>(R.id.select_service_container).setOnClickListener(TapListener(onTap))
    }


    private class TapListener(private val onTap: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            onTap()
        }
    }
}
