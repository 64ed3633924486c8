package ir.welveto.app.helpers

import android.content.Context
import android.net.Uri
import com.squareup.picasso.u
import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JService
import ir.welveto.app.models.JUser
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BBusinessUserRegister

class AppStateHolder {

    /**
     * a collection for all app state data that should be accessible in all fragment/activity
     * including:
     * user, .....
     */
    var picasso: u? = null
    var listener: BaseFragment? = null
    var user: JUser? = null
    var business: JBusiness? = null
    var selectedBusiness: JBusiness? = null
    var token: String? = null
    var location: LocationData? = null
    /**
     * Only this class can replace the list (see reset); callers may still add to or remove from
     * it.
     */
    var services: ArrayList<JService> = arrayListOf()
        private set
    var registration: BBusinessUserRegister? = null
    var description: String? = null
    var selectedServices: ArrayList<JService> = arrayListOf()
        private set
    var selectedService: JService? = null
    val dialogs = HashMap<String, JDialog>()
    val fieldErrors = HashMap<String, String>()
    val messages: ArrayList<JMessage> = arrayListOf()
    /**
     * Setting a conversation id always empties messages first, even when the id is unchanged, so
     * one conversation's messages never show under another.
     */
    var conversationId: String? = null
        set(value) {
            messages.clear()
            field = value
        }
    var loading = false
    var statusMessage: String? = null
    var imageUri: Uri? = null
    var requestCode: Int? = null
    var resultCode: Int? = null
    var editing: Boolean = false
    var submitted: Boolean = false
    var available: Boolean = false
    var pageSize: Int = 4
    var confirmed: Boolean = false
    var onResult: ((BaseFragment?) -> Unit)? = null
    var formValues: HashMap<String, String> = HashMap()
    var language: String = "persian"
    var searchText: String? = null


    /**
     * Clears only login and registration data; user, business, location and the other fields
     * survive. The lists get new instances, so anyone holding the old list keeps its old contents.
     */
    fun reset() {
        token = null
        services = arrayListOf()
        selectedServices = arrayListOf()
        registration = null
        description = null

    }

    companion object {
        /**
         * The application context must be MyApplication, otherwise the cast throws
         * ClassCastException. Every caller gets the one holder that the application keeps.
         */
        fun getInstance(context: Context): AppStateHolder {
            return (context.applicationContext as MyApplication).getDictionary()
        }
    }
}
