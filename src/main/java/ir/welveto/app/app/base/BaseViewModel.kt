/*
 * Shared base for view models that need the Application: it exposes the application context, two
 * ways to look up strings by resource id, and a loading flag that observers can watch.
 */
package ir.welveto.app.app.base

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.util.getDynamicString
import org.koin.core.KoinComponent

open class BaseViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    fun getAppContext(): Context {
        return getApplication<Application>().applicationContext
    }



    /**
     * Goes through getDynamicString, while getStringById reads the plain resource.
     */
    fun getLocalizedString(id: Int): String {
        return getDynamicString(getApplication<Application>(), id)
    }

    fun getStringById(id: Int): String {
        return getApplication<Application>().getString(id)
    }

    /**
     * Created without a value, so observers see nothing until it is set or posted.
     */
    val loadingState: MutableLiveData<Boolean> = MutableLiveData()

}
