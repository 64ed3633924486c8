/*
 * Holds dialog-list state for the screens on top of the application's shared AppStateHolder. The
 * selected business is read through from that holder and is not copied, and markDialogRead edits
 * the holder's dialogs map in place. A stale flag tells the chat screens that the list needs
 * reloading, and only setDialogsChanged can change it.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.local.MySharedPref

class DialogRepository(private val application: Application) {

    /**
     * The cast throws ClassCastException unless the Application instance is a MyApplication.
     */
    val helper: AppStateHolder =
        (application as MyApplication).dictionary
    private val myShared: MySharedPref = MySharedPref(application.applicationContext)

    /**
     * The getter re-reads helper on each access, so it always reflects the holder's current
     * selection.
     */
    val business: JBusiness?
        get() = helper.selectedBusiness

    // LiveData for a business
    private val businessLiveData: MutableLiveData<JBusiness> by lazy {
        MutableLiveData<JBusiness>()
    }

    // raised by the chat screens when the dialog list has to be reloaded
    var dialogListStale: Boolean = false
        private set
    /**
     * Returns this same instance, not a copy.
     */
    val settings: DialogRepository get() = this
    fun setDialogsChanged(changed: Boolean) { dialogListStale = changed }

    /**
     * Every dialog whose id matches gets news set to 0, so duplicates are all cleared. An unknown
     * id changes nothing.
     */
    fun markDialogRead(dialogId: String) {
        for ((_, value) in helper.dialogs) {
            if (value.id == dialogId) {
                value.news = 0
            }
        }
    }
}
