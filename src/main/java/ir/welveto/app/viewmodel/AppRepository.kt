/*
 * Keeps the signed-in user and the chosen business for the app and runs its server requests,
 * publishing each outcome through MutableLiveData fields that screens observe. User and business
 * objects live in an AppStateHolder taken from the MyApplication instance, and the login flag and
 * token are kept in MySharedPref. Every request method sets its LiveData to Loading, builds a
 * fresh ApiContext, and calls a request function whose success and error callbacks replace that
 * value with Success or Error. The counter helpers change news, newsD and avatar fields in place,
 * both on the entries of the user's business list and on the selected business.
 */
package ir.welveto.app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import ir.welveto.app.MyApplication
import ir.welveto.app.helpers.AppStateHolder
import ir.welveto.app.helpers.EventBusPoster
import ir.welveto.app.helpers.resource.ApiResult
import ir.welveto.app.models.JBusiness
import ir.welveto.app.models.JResponse
import ir.welveto.app.models.JUser
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.payment.JBankCard
import ir.welveto.app.models.response.JResAlertDialog
import ir.welveto.app.models.response.JResCashOut
import ir.welveto.app.models.response.JResOrderInfo
import ir.welveto.app.models.response.JResOrderPrepare
import ir.welveto.app.models.response.JResPrepareCashOut
import ir.welveto.app.models.response.JResSellInfo
import ir.welveto.app.models.response.JResSettings
import ir.welveto.app.models.response.JResUser
import ir.welveto.app.models.response.JResUserTransaction
import ir.welveto.app.models.user.JOrder
import ir.welveto.app.models.user.JSell
import ir.welveto.app.models.util.SingleEvent
import ir.welveto.app.request.ApiContext
import ir.welveto.app.request.getProfile
import ir.welveto.app.request.editProfile
import ir.welveto.app.request.getSettings
import ir.welveto.app.request.setSettings
import ir.welveto.app.net.merchant.merchantOrderAccept
import ir.welveto.app.net.merchant.merchantOrderInfo
import ir.welveto.app.net.merchant.merchantOrderList
import ir.welveto.app.net.merchant.merchantOrderPrepare
import ir.welveto.app.net.merchant.orderInfo
import ir.welveto.app.net.merchant.orderList
import ir.welveto.app.net.merchant.submitOrderDeliver
import ir.welveto.app.net.merchant.merchantOrderReject
import ir.welveto.app.net.merchant.merchantOrderSentAt
import ir.welveto.app.payment.requests.cardCreate
import ir.welveto.app.payment.requests.cardDisable
import ir.welveto.app.payment.requests.cardList
import ir.welveto.app.payment.requests.prepareCashOut
import ir.welveto.app.payment.requests.submitCashOut
import ir.welveto.app.payment.requests.getTransactionList
import ir.welveto.app.payment.requests.validateCashOut
import java.util.ArrayList

/**
 * The application passed in must be a MyApplication, because the cast on the next line needs it.
 */
class AppRepository (
  private var application: Application
) {

  /**
   * The cast throws ClassCastException for any other Application type.
   */
  val appContainer: AppStateHolder = (application as MyApplication).dictionary
  /**
   * Built on the application context, so the flag and token it stores do not depend on any
   * activity.
   */
  private var sharedPref = MySharedPref(application.applicationContext)

  // ── Contextual helpers (no network) ───────────────────────────────────────

  val currentUser: JUser?              get() = appContainer.user
  val selectedBusiness: JBusiness?     get() = appContainer.selectedBusiness

  /**
   * The login flag comes from sharedPref, not from whether currentUser is set; saveUser and logout
   * are what change it.
   */
  val isUserLoggedIn: Boolean get() = sharedPref.userIsLogin
  fun isLoggedIn(): Boolean = isUserLoggedIn
  fun business(): JBusiness? = selectedBusiness
  // a post is created for the selected business; without one the user posts as a person
  fun isBusinessActive(): Boolean = selectedBusiness != null
  /**
   * Always the opposite of isBusinessActive.
   */
  fun isUserMode(): Boolean = selectedBusiness == null

  /**
   * Meant as a guard: a guest gets the alert posted with argument 4 and the caller receives false.
   */
  fun checkLogin(): Boolean {
    if (isUserLoggedIn) {
      return true
    }
    EventBusPoster.displayGuestAlertDialog(4)
    return false
  }

  /**
   * Sets the in-memory user and the stored login flag together, so isUserLoggedIn and currentUser
   * agree afterwards.
   */
  fun saveUser(user: JUser) {
    appContainer.user = user
    sharedPref.userIsLogin = true
  }

  fun setSelectedBusiness(business: JBusiness) {
    appContainer.selectedBusiness = business
  }

  // ── Session / auth ────────────────────────────────────────────────────────

  fun logout() {
    // Clears the stored flag and all three in-memory references; the stored token is not touched
    // here.
    sharedPref.userIsLogin = false
    appContainer.user = null
    appContainer.business = null
    appContainer.selectedBusiness = null
  }

  /**
   * Order matters: logout runs before the business fields are written, so they are set afterwards.
   * For example, saveSession(t, null, b, null) leaves the flag false and the user null, but
   * business and selectedBusiness both equal b.
   */
  fun saveSession(token: String, user: JUser?, business: JBusiness?, selectedBusiness: JBusiness?) {
    saveToken(token)
    if (user != null) saveUser(user) else logout()
    setCurrentBusiness(business)
    // With no explicit selection, the current business also becomes the selected one.
    if (selectedBusiness != null)
      appContainer.selectedBusiness = selectedBusiness
    else
      appContainer.selectedBusiness = business
  }

  private fun saveToken(token: String) {
    sharedPref.token = token
  }

  // ── Business data: derived from appContainer, no standalone LiveData ──────

  fun hasBusiness(businessId: String): Boolean {
    // Returns false when there is no user, the user has no business list, or no entry has this id.
    // Null entries never match.
    val business = currentUser?.businesses
      ?.find { it?.id == businessId }

    return business != null
  }

  fun isBusinessSame(): Boolean = !hasBusinessChanged()
  /**
   * Compares only ids. Both null gives false; a selected id with a null business gives true.
   */
  fun hasBusinessChanged(): Boolean = selectedBusiness?.id != appContainer.business?.id

  fun subtractNewsD(businessId: String, value: Int) {
    currentUser?.businesses?.forEach {
      if (it?.id == businessId) {
        // `it` is smart-cast to non-null here, because it?.id equalled a non-null businessId.
        it.newsD -= value
      }
    }

    // The selected business is adjusted on its own, after the loop over the user's list.
    selectedBusiness?.let {
      if (it.id == businessId) {
        it.newsD -= value
      }
    }
  }

  /**
   * appContainer.business is the baseline that hasBusinessChanged compares the selection against.
   */
  fun setCurrentBusiness(business: JBusiness?) {
    appContainer.business = business
  }

  // ── LiveData ──────────────────────────────────────────────────────────────

  val businessesLiveData : MutableLiveData<ArrayList<JBusiness?>> by lazy { MutableLiveData() }
  /**
   * Each LiveData is created on first access. Values are set through `value`, which LiveData
   * allows only on the main thread, so these methods and the request callbacks must run there.
   */
  val userLiveData       : MutableLiveData<JResponse<JResUser>?>  by lazy { MutableLiveData() }
  /**
   * Unlike userLiveData, which holds the raw response or null, this wraps Loading, Success or
   * Error in a SingleEvent.
   */
  val singleUserEvent    : MutableLiveData<SingleEvent<ApiResult<JResUser>>>  by lazy { MutableLiveData() }
  val settingsLiveData   : MutableLiveData<ApiResult<JResSettings>>  by lazy { MutableLiveData() }
  val stringLiveData: MutableLiveData<ApiResult<String>> by lazy { MutableLiveData() }
  val transactionLiveData: MutableLiveData<ApiResult<JResUserTransaction>> by lazy { MutableLiveData() }
  val alertDialogLiveData: MutableLiveData<ApiResult<JResAlertDialog>> by lazy { MutableLiveData() }
  val cashOutLiveData: MutableLiveData<ApiResult<JResCashOut>> by lazy { MutableLiveData() }
  val prepareCashOutLiveData: MutableLiveData<ApiResult<JResPrepareCashOut>> by lazy { MutableLiveData() }
  val bankCardsLiveData: MutableLiveData<ApiResult<Array<JBankCard>>> by lazy { MutableLiveData() }
  val bankCardLiveData: MutableLiveData<ApiResult<JBankCard>> by lazy { MutableLiveData() }
  /**
   * Its results carry the card id, so an observer can tell which card a delete result belongs to.
   */
  val cardTagLiveData: MutableLiveData<ApiResult<Any>> by lazy { MutableLiveData() }
  val ordersLiveData: MutableLiveData<ApiResult<Array<JOrder>>> by lazy { MutableLiveData() }
  val orderInfoLiveData: MutableLiveData<ApiResult<JResOrderInfo>> by lazy { MutableLiveData() }
  val sellsLiveData: MutableLiveData<ApiResult<Array<JSell>>> by lazy { MutableLiveData() }
  val sellInfoLiveData: MutableLiveData<ApiResult<JResSellInfo>> by lazy { MutableLiveData() }
  val actionLiveData: MutableLiveData<ApiResult<Any>> by lazy { MutableLiveData() }
  val deliveryLiveData: MutableLiveData<ApiResult<Any>> by lazy { MutableLiveData() }
  val rejectLiveData: MutableLiveData<ApiResult<Any>> by lazy { MutableLiveData() }
  val orderPrepareLiveData: MutableLiveData<ApiResult<JResOrderPrepare>> by lazy { MutableLiveData() }
  val statusLiveData: MutableLiveData<ApiResult<Any>> by lazy { MutableLiveData() }

  /**
   * The selected business's avatar is cleared first, whatever happens after.
   */
  fun clearAvatars() {
    selectedBusiness?.avatar = null

    // Stops at the first business of the user that matches the selected one
    currentUser?.businesses?.forEach {
      if(it?.id == selectedBusiness?.id) {
        it?.avatar = null
        // A non-local return from the inline forEach, so it leaves clearAvatars itself. The check
        // on appContainer.business below runs only when no list entry matched the selected id.
        return
      }
    }

    // When both ids are null this also counts as a match.
    if (appContainer.business?.id == selectedBusiness?.id) {
      appContainer.business?.avatar = null
    }
  }

  /**
   * Zeroes the count on matching list entries and on the selected business. Unlike addNews, it
   * then posts a badge update.
   */
  fun clearNews(businessId: String) {
    currentUser?.businesses?.forEach {
      if (it?.id == businessId) {
        it.news = 0
      }
    }

    selectedBusiness?.let {
      if (it.id == businessId) {
        it.news = 0
      }
    }
    EventBusPoster.updateNewsBadges()
  }

  /**
   * Adds to every list entry with this id and to the selected business if it matches; no badge
   * update is posted.
   */
  fun addNews(businessId: String, value: Int) {
    currentUser?.businesses?.forEach {
      if (it?.id == businessId) {
        it.news += value
      }
    }

    selectedBusiness?.let {
      if (it.id == businessId) {
        it.news += value
      }
    }
  }

  /**
   * Same steps as addNews, applied to newsD.
   */
  fun addNewsD(businessId: String, value: Int) {
    currentUser?.businesses?.forEach {
      if (it?.id == businessId) {
        it.newsD += value
      }
    }

    selectedBusiness?.let {
      if (it.id == businessId) {
        it.newsD += value
      }
    }
  }

  /**
   * Sums only positive newsD values across the user's businesses and skips the business whose id
   * is given. For example, entries a=3, b=-1, c=2 with "a" give 2; with "" nothing is skipped and
   * the result is 5.
   */
  fun countNewsD(selectedBusinessId: String): Int {
    var value = 0

    currentUser?.businesses?.forEach {
      if (selectedBusinessId.isNotEmpty() && it?.id == selectedBusinessId) {
        //Nothing to do
      } else if ((it?.newsD ?: 0) > 0) {
        value += (it?.newsD ?: 0)
      }
    }

    return value
  }

  /**
   * Overwrites newsD instead of adjusting it, on the selected business and on each matching list
   * entry.
   */
  fun setBusinessNewsD(businessId: String, value: Int) {
    if (selectedBusiness?.id == businessId) {
      selectedBusiness?.newsD = value
    }

    currentUser?.businesses?.forEach {
      if (it?.id == businessId) {
        it?.newsD = value
      }
    }
  }

  /**
   * Sets no Loading state. On failure the value becomes null, so observers see no error code or
   * message.
   */
  fun editProfile(alias: String, referCode: String?) {
    ApiContext(application).editProfile(alias, referCode,
      { response: JResponse<JResUser> ->
        userLiveData.value = response
      }) { userLiveData.value = null }
  }

  /**
   * Both the start and the result are wrapped in SingleEvent on singleUserEvent.
   */
  fun fetchUser() {
    singleUserEvent.value = SingleEvent(ApiResult.Loading())
    ApiContext(application).getProfile(
      { response: JResponse<JResUser> ->
        singleUserEvent.value = SingleEvent(ApiResult.Success(response))
    }) { error: JResponse<JResUser> ->
      singleUserEvent.value = SingleEvent(ApiResult.Error(error.code, error.message))
    }
  }

  /**
   * Reads the settings; updateSetting is the write path and reports through stringLiveData
   * instead.
   */
  fun fetchSettings() {
    settingsLiveData.value = ApiResult.Loading()
    ApiContext(application).getSettings(
      { response: JResponse<JResSettings> ->
        settingsLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResSettings> ->
        settingsLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Same Loading, Success and Error sequence as the other requests, published to
   * orderPrepareLiveData.
   */
  fun fetchOrderPrepare() {
    orderPrepareLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderPrepare(
      { response: JResponse<JResOrderPrepare> ->
        orderPrepareLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResOrderPrepare> ->
        orderPrepareLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Rejecting and sending report through rejectLiveData and deliveryLiveData, kept apart from
   * acceptOrder's actionLiveData.
   */
  fun rejectOrder(orderId: String, description: String, rejectType: String) {
    rejectLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderReject(orderId, description, rejectType,
      { response: JResponse<Any> ->
        rejectLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        rejectLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  fun sendOrder(orderId: String, sentType: String, deliveryTrackingCode: String) {
    deliveryLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderSentAt(orderId, sentType, deliveryTrackingCode,
      { response: JResponse<Any> ->
        deliveryLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        deliveryLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * A separate step from fetchCashOutAlert and requestCashOut, with its own LiveData.
   */
  fun prepareCashOut() {
    prepareCashOutLiveData.value = ApiResult.Loading()
    ApiContext(application).prepareCashOut(
      { response: JResponse<JResPrepareCashOut> ->
        prepareCashOutLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResPrepareCashOut> ->
        prepareCashOutLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * The card id goes into response.tag on success and is passed as the third argument on error, so
   * both outcomes name the card.
   */
  fun deleteCard(cardId: String) {
    cardTagLiveData.value = ApiResult.Loading()
    ApiContext(application).cardDisable(cardId,
      { response: JResponse<Any> ->
        response.tag = cardId
        cardTagLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        cardTagLiveData.value = ApiResult.Error(error.code, error.message, cardId)
    }
  }

  /**
   * The full list goes to bankCardsLiveData, while createCard reports a single card on
   * bankCardLiveData.
   */
  fun fetchBankCards() {
    bankCardsLiveData.value = ApiResult.Loading()
    ApiContext(application).cardList(
      { response: JResponse<Array<JBankCard>> ->
        bankCardsLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Array<JBankCard>> ->
        bankCardsLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Uses merchantOrderInfo, the merchant counterpart of the orderInfo call that fetchOrderInfo
   * makes.
   */
  fun fetchSellInfo(orderId: String) {
    sellInfoLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderInfo(orderId,
      { response: JResponse<JResSellInfo> ->
        sellInfoLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResSellInfo> ->
        sellInfoLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * page and type are passed straight to merchantOrderList; results replace the previous value,
   * they are not appended.
   */
  fun fetchSells(page: Int, type: String) {
    sellsLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderList(page, type,
      { response: JResponse<Array<JSell>> ->
        sellsLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Array<JSell>> ->
        sellsLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Uses orderInfo and publishes to orderInfoLiveData, separate from sellInfoLiveData.
   */
  fun fetchOrderInfo(orderId: String) {
    orderInfoLiveData.value = ApiResult.Loading()
    ApiContext(application).orderInfo(orderId,
      { response: JResponse<JResOrderInfo> ->
        orderInfoLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResOrderInfo> ->
        orderInfoLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  fun fetchOrders(page: Int, type: String?) {
    ordersLiveData.value = ApiResult.Loading()
    // This is orderList in the merchant request package, not merchantOrderList, which
    // fetchSells uses.
    ApiContext(application).orderList(page, type,
      { response: JResponse<Array<JOrder>> ->
        ordersLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Array<JOrder>> ->
        ordersLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * A missing or empty business list publishes null, not an empty list, so observers must handle
   * null.
   */
  fun updateBusinesses() {
    if (appContainer.user?.businesses?.isNotEmpty() == true) {
      businessesLiveData.value = appContainer.user?.businesses
    } else {
      businessesLiveData.value = null
    }
  }

  /**
   * Accepting reports through actionLiveData; deliverOrder uses statusLiveData.
   */
  fun acceptOrder(orderId: String) {
    actionLiveData.value = ApiResult.Loading()
    ApiContext(application).merchantOrderAccept(orderId,
      { response: JResponse<Any> ->
        actionLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        actionLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * The card number is passed unchanged; no checks are made here.
   */
  fun createCard(cardNumber: String) {
    bankCardLiveData.value = ApiResult.Loading()
    ApiContext(application).cardCreate(cardNumber,
      { response: JResponse<JBankCard> ->
        bankCardLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JBankCard> ->
        bankCardLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Goes through submitOrderDeliver rather than merchantOrderSentAt, which sendOrder uses.
   */
  fun deliverOrder(orderId: String) {
    statusLiveData.value = ApiResult.Loading()
    ApiContext(application).submitOrderDeliver(orderId,
      { response: JResponse<Any> ->
        statusLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        statusLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * The key is given to the ApiContext constructor as well as to setSettings. A success is rebuilt
   * as a JResponse<String> from its code and message, with it.tag passed in two positions. An
   * error keeps error.tag as its third argument.
   */
  fun updateSetting(key: String, value: Int) {
    stringLiveData.value = ApiResult.Loading()
    ApiContext(application, key).setSettings(key, value,
      {
        val response = JResponse<String>(it.code, it.message, it.tag, it.tag)
        stringLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<Any> ->
        stringLiveData.value = ApiResult.Error(error.code, error.message, error.tag)
    }
  }

  /**
   * Calls validateCashOut with the same four values that requestCashOut submits, and publishes to
   * alertDialogLiveData.
   */
  fun fetchCashOutAlert(nationalCode: String, name: String, amount: String, iban: String) {
    alertDialogLiveData.value = ApiResult.Loading()
    ApiContext(application).validateCashOut(nationalCode, name, amount, iban,
      { response: JResponse<JResAlertDialog> ->
        alertDialogLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResAlertDialog> ->
        alertDialogLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * The nullable filters are passed through unchanged; a null here is not replaced with a default.
   */
  fun fetchTransactions(page: Int, dateType: String?, businessId: String?, serviceType: String?) {
    transactionLiveData.value = ApiResult.Loading()
    ApiContext(application).getTransactionList(page, dateType, businessId, serviceType,
      { response: JResponse<JResUserTransaction> ->
        transactionLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResUserTransaction> ->
        transactionLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

  /**
   * Submits the cash-out through submitCashOut; the result goes to cashOutLiveData, separate from
   * the alert check.
   */
  fun requestCashOut(nationalCode: String, name: String, amount: String, iban: String) {
    cashOutLiveData.value = ApiResult.Loading()
    ApiContext(application).submitCashOut(nationalCode, name, amount, iban,
      { response: JResponse<JResCashOut> ->
        cashOutLiveData.value = ApiResult.Success(response)
      }) { error: JResponse<JResCashOut> ->
        cashOutLiveData.value = ApiResult.Error(error.code, error.message)
    }
  }

}
