/*
 * Holds two repositories built from the application and exposes their LiveData. businesses comes
 * from AppRepository and switchEvent from BusinessViewModel, and both are read once when the view
 * model is constructed. selectedBusiness is filled by loadSelectedBusiness, and the fragment
 * overwrites it before saveSelectedBusiness asks BusinessViewModel to select that business by id.
 */
package ir.welveto.app.app.accountselection

import android.app.Application
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JBusiness
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.BusinessViewModel

internal class BusinessSelectionViewModel(application: Application) : BaseViewModel(application) {


    var userRepository: AppRepository? = AppRepository(application)
        private set
    private var accountRepository: BusinessViewModel? = BusinessViewModel(application)

    var businesses = userRepository?.businessesLiveData
        private set

    var switchEvent = accountRepository?.singleEventLive
        private set

    //The business that is previously selected.
    var selectedBusiness: JBusiness? = null

    fun loadSelectedBusiness() {

        selectedBusiness = userRepository?.selectedBusiness


    }

    fun saveSelectedBusiness(selectedBusiness: JBusiness) {


        //Selecting a new business is handled by [BusinessViewModel].
        accountRepository?.selectBusiness(selectedBusiness.id?:"")

    }



    fun fetchBusinesses(){

        //Load the businesses
        userRepository?.updateBusinesses()

    }

}
