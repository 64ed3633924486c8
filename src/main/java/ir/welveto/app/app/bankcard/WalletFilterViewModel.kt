/*
 * Holds the wallet transaction filter state: it builds three tag chips (date, shop, service) for
 * the UI and turns a pick on a chip into at most one selected value per category. onTagPicked
 * stores a value only by matching the pick against the matching option list, so those lists must
 * be filled before picks arrive. applyFilters then sends the current page and the three stored
 * values to the repository's transaction fetch. The balance getters read the repository's current
 * user, which must be present when they are called.
 */
package ir.welveto.app.app.bankcard

import android.app.Application
import ir.welveto.app.R
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.app.base.BaseViewModel
import ir.welveto.app.models.JPicker
import ir.welveto.app.models.payment.JWalletFilter
import ir.welveto.app.models.payment.JWalletShopFilter
import ir.welveto.app.util.addCurrency
import ir.welveto.app.viewmodel.AppRepository

class WalletFilterViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Currently chosen value per category; null means the category is unfiltered, and it is passed
     * to fetchTransactions as null.
     */
    private var dateFilter: String? = null
    private var shopFilter: String? = null
    private var serviceFilter: String? = null

    var isFilterActive: Boolean = false

    val walletRepository = getKoin().get<AppRepository>()
    var endReached: Boolean = false
    /**
     * Page number sent with every fetch in applyFilters; nothing in this class advances or resets
     * it.
     */
    var page = 1

    var dateFilters: ArrayList<JWalletFilter>? = ArrayList<JWalletFilter>()
    var shopFilters: ArrayList<JWalletShopFilter>? = ArrayList<JWalletShopFilter>()
    var serviceFilters: ArrayList<JWalletFilter>? = ArrayList<JWalletFilter>()


    /**
     * add or remove filter.
     */
    fun onTagPicked(tagId: String, picker: JPicker?) {
        // Each branch loops over its option list, so a pick is stored only if its id equals an
        // option's type (date, service) or id (shop). A null picker clears the value, but only
        // when the list holds at least one option; with an empty or null list the value stays
        // unchanged.
        when (tagId) {
            "tag_id_date" -> {
                dateFilters?.forEach {
                    if (picker == null) dateFilter = null
                    else if (picker.id == it.type.toString()) dateFilter = it.type.toString()
                }
            }
            "tag_id_shop" -> {
                shopFilters?.forEach {
                    if (picker == null) shopFilter = null
                    else if (picker.id == it.id) shopFilter = it.id
                }
            }
            "tag_id_service" -> {
                serviceFilters?.forEach {
                    if (picker == null) serviceFilter = null
                    else if (picker.id == it.type.toString()) serviceFilter = it.type.toString()
                }
            }
            else -> {
            }
        }

    }

    /**
     * All three tags start unselected, share the add icon and take their titles from getTagTitle.
     */
    fun buildTags() : ArrayList<MyTagView.TagItem> {
        val icon = getLocalizedString(R.string.icon_add)
        val tags = arrayListOf(
                MyTagView.TagItem("tag_id_date",
                        icon,
                        getTagTitle("tag_id_date"),
                        selected = false,
                        hasChild = false),

                MyTagView.TagItem("tag_id_shop",
                        icon,
                        getTagTitle("tag_id_shop"),
                        selected = false,
                        hasChild = false),

                MyTagView.TagItem("tag_id_service",
                        icon,
                        getTagTitle("tag_id_service"),
                        selected = false,
                        hasChild = false)
        )

        return tags
    }

    /**
     * Returns the string resource associated with the id of a tag.
     */
    fun getTagTitle(tagId: String): String {

        return when (tagId) {
            "tag_id_date" -> getLocalizedString(R.string.transaction_list_msg_date_filter)
            "tag_id_shop" -> getLocalizedString(R.string.transaction_list_msg_shop_filter)
            "tag_id_service" -> getLocalizedString(R.string.transaction_list_msg_service_filter)
            else -> ""

        }
    }

    fun getBalance(): Long {
        // The non-null assertion throws if the repository has no current user; getFormattedBalance
        // has the same precondition.
        return walletRepository.currentUser!!.balance
    }

    /**
     * format balance string with currency.
     */
    fun getFormattedBalance(): String {
        return walletRepository.currentUser!!.balance.toString().addCurrency(getAppContext())
    }

    // fetch transactions with the selected filters
    fun applyFilters(){
        walletRepository.fetchTransactions(page, dateFilter, shopFilter, serviceFilter)
    }

}
