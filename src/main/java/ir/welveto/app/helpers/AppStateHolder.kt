/*
 * Holds mutable app-wide state in one object that every screen reaches through getInstance, which
 * gets it from MyApplication. It covers user, business, token, location, selected services, form
 * values, chat messages and assorted flags. Many read-only properties and functions are aliases
 * that return the same field, so a write through one is seen through all. Some setters have side
 * effects that tie fields together: assigning conversationId empties messages, and setting
 * sessionCleared to true runs reset.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Picasso
import ir.welveto.app.MyApplication
import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JDialog
import ir.welveto.app.models.JMessage
import ir.welveto.app.models.JService
import ir.welveto.app.models.JUser
import ir.welveto.app.models.LocationData
import ir.welveto.app.models.body.BBusinessUserRegister

/**
 * Nothing here is written to storage, so every value lasts only as long as the shared instance.
 */
class AppStateHolder {

    /**
     * a collection for all app state data that should be accessible in all fragment/activity
     * including:
     * user, .....
     */
    var picasso: Picasso? = null
    var listener: BaseFragment? = null
    var user: JUser? = null
    var business: JBusiness? = null
    var selectedBusiness: JBusiness? = null
    var token: String? = null
    var location: LocationData? = null
    /**
     * Only this class can replace services and selectedServices, and reset does so with new empty
     * lists. Callers change them by mutating the list they get, and businessFields returns that
     * same list.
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
     * Switching conversations empties messages first, so messages holds entries for the current id
     * only. Assigning the same id again also clears it.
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
    /** The last photo taken is kept in statusMessage (see CameraGalleryPicker). */
    val lastPhotoPath get() = statusMessage

    fun lastPhotoPath() = statusMessage
    var reservationReportReserveId: String? = null
    var audioSource: Int? = null
    var outputFormat: Int? = null

    /** Server texts keyed by the resource text they replace (see getDynamicString). */
    val textMap get() = formValues
    /**
     * Both properties return the very map held in formValues. After setFormValues swaps in a new
     * map, any reference fetched earlier still points to the old one.
     */
    val appTextDictionary get() = formValues
    val reverseDictionary get() = formValues
    val businessFields get() = services
    val locationData get() = location
    /** The "calendarIdentifier" of the loaded language, e.g. "gregorian". */
    val calendarType get() = language

    fun getTranslations() = formValues

    fun business() = business

    /** Set on logout; setting it true clears the login data (see reset). */
    var sessionCleared = false
        set(value) {
            field = value
            if (value) reset()
        }

    /**
     * Passing false changes nothing. Only true clears both business and selectedBusiness.
     */
    fun setBusinessCleared(cleared: Boolean) {
        if (cleared) {
            business = null
            selectedBusiness = null
        }
    }

    /**
     * These two flags are independent. Nothing in this class reads them, and reset leaves them as
     * they are.
     */
    private var createPostResetRequested = false

    fun isCreatePostResetRequested() = createPostResetRequested

    private var pendingCreatePost = false

    fun hasPendingCreatePost() = pendingCreatePost

    fun setPendingCreatePost(pending: Boolean) {
        pendingCreatePost = pending
    }

    fun setCreatePostResetRequested(requested: Boolean) {
        createPostResetRequested = requested
    }

    /**
     * The property formValues already produces the JVM methods getFormValues and setFormValues.
     * Without these renames, the explicit functions would clash with them.
     */
    @JvmName("formValuesMap")
    fun getFormValues() = formValues

    @JvmName("putFormValues")
    fun setFormValues(values: Map<String, String>?) {
        // Copies the given map, so later changes to the caller's map don't reach this one. Null
        // yields an empty map.
        formValues = HashMap(values ?: emptyMap())
    }

    /**
     * The rename avoids the same clash with the setter generated for language. The calendar
     * identifier ends up in language.
     */
    @JvmName("putLanguage")
    fun setLanguage(calendarIdentifier: String) {
        language = calendarIdentifier
    }

    /** The mobile number entered at login/registration is kept in token (see LoginFragment). */
    fun saveMobile(mobile: String) {
        token = mobile
    }

    fun sendMobile(mobile: String) = saveMobile(mobile)


    /**
     * Clears only login and registration data. User, business, location, formValues, messages and
     * the flags keep their values. New list instances are assigned, so a list fetched earlier
     * keeps its old entries.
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
         * Throws ClassCastException if the application context is not a MyApplication.
         */
        fun getInstance(context: Context): AppStateHolder {
            return (context.applicationContext as MyApplication).getDictionary()
        }
    }
}
