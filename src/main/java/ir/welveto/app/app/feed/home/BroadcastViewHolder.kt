/*
 * Binds a JButton into a broadcast row (icon, text and colour) and can cycle a typing animation
 * through the button's hints. bind must run before startTyper, which reads the stored button, and
 * stopTyper should follow to end the timer thread.
 */
package ir.welveto.app.app.feed.home

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyBoldTextView
import ir.welveto.app.app.components.widgets.MyIconTextView
import ir.welveto.app.app.components.widgets.MyTyperTextView
import ir.welveto.app.models.JButton
import ir.welveto.app.util.setSafeOnClickListener
import java.util.Timer
import java.util.TimerTask

class BroadcastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var button: JButton? = null
    private var typerTimer: Timer? = null



    fun bind(data: JButton, onClick: (id: Int, url: String?)->Unit) {
        button = data
        itemView.findViewById<MyIconTextView>(R.id.ic_broadcast).text = data.icon
        itemView.findViewById<MyBoldTextView>(R.id.tx_broadcast).text = data.text

        // textColor is expected without a leading #: "FF8800" becomes "#FF8800", and
        // Color.parseColor throws on a malformed value.
        itemView.findViewById<MyIconTextView>(R.id.ic_broadcast).setTextColor(Color.parseColor("#" + data.textColor))
        itemView.findViewById<MyBoldTextView>(R.id.tx_broadcast).setTextColor(Color.parseColor("#" + data.textColor))
        itemView.findViewById<MyTyperTextView>(R.id.tx_broadcast_typer).setTextColor(Color.parseColor("#" + data.textColor))

        itemView.setSafeOnClickListener {
            onClick(layoutPosition, data.url)

        }

    }

    fun startTyper() {
        typerTimer = Timer()
        // The first hint appears after 1000 ms, then a new random hint every 3000 ms. hints must
        // be non-null and non-empty, or the task throws.
        typerTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The TimerTask runs on the timer's background thread, so the view update is
                // posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    itemView.findViewById<MyTyperTextView>(R.id.tx_broadcast_typer).animateText(button?.hints!!.shuffled()[0])
                }
            }
        },1000, 3000)

    }

    fun stopTyper() {
        typerTimer?.cancel()
        typerTimer?.purge()
        typerTimer = null
    }

}
