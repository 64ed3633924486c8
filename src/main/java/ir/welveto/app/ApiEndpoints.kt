/*
 * Holds the HTTP endpoint addresses and build-mode switches for the app in one companion object.
 * The three base addresses are read from JVM system properties, each with a built-in default.
 * Every endpoint string is then joined from `apiBaseUrl` and a fixed path, once, when the
 * companion is first initialized. Properties are initialized in declaration order, so a base
 * address must be declared above anything that uses it. All debug and logging switches read
 * `isTestMode`, while the analytics switch reads `isProduction`.
 */
package ir.welveto.app

class ApiEndpoints {
    /**
     * Java code reaches these members through `ApiEndpoints.EndpointsCompanion`, because the
     * companion is named. Kotlin code reaches them through `ApiEndpoints`.
     */
    companion object EndpointsCompanion {

        /**
         * `System.getProperty(key, default)` returns the default when the key is unset, and it is
         * read only once. Every path joined to this value starts with "/", so a value given
         * without a trailing slash yields, for example, "<base>/session/start".
         */
        private val apiBaseUrl: String = System.getProperty("welveto.api.base", "https://apis.service.example")

        /**
         * The default builds on `apiBaseUrl` and ends in "/", so a relative media path can be
         * appended directly. This works only because `apiBaseUrl` is declared above. If it were
         * declared below, it would still be null here when the object initializes.
         */
        val mediaBaseUrl: String = System.getProperty("welveto.media.base", "$apiBaseUrl/m/")

        /**
         * This base does not depend on `apiBaseUrl` and is the value returned by `socketUrl()`.
         * Overriding the API base does not move it.
         */
        val spisBaseUrl: String = System.getProperty("welveto.socket.base", "https://spis.service.example")
        /**
         * Like the socket base, this address is read from its own property and does not depend on
         * `apiBaseUrl`.
         */
        val fontBaseUrl: String = System.getProperty("welveto.font.base", "https://api.fonts.example")

        /**
         * Endpoint strings are fixed when the companion object initializes. Setting
         * `welveto.api.base` after that point does not change them.
         */
        val sessionStartUrl: String = "$apiBaseUrl/session/start"
        val sessionActivesUrl: String = "$apiBaseUrl/session/actives"
        val sessionPushTokenUrl: String = "$apiBaseUrl/session/setPushToken"
        val sessionSwitchBusinessUrl: String = "$apiBaseUrl/session/switchBusiness"
        val sessionTerminateUrl: String = "$apiBaseUrl/session/terminate"
        val sessionTerminateAllUrl: String = "$apiBaseUrl/session/terminateAll"

        /**
         * The getter always returns false. Every debug, log and toast switch below reads this one
         * getter, so changing it turns all of them on or off together.
         */
        val isTestMode: Boolean
            get() = false

        /**
         * Two equal literals are compared, so this is always true. As a result, `isDevelopment` is
         * false and `shouldTrackAnalytics()` returns true.
         */
        val isProduction: Boolean
            get() = "production" == "production"

        // debug/log switches the callers read under several names; all follow isTestMode
        val isDebug: Boolean get() = isTestMode
        val DEBUG_LOG: Boolean get() = isTestMode
        val isDebugMode: Boolean get() = isTestMode
        val isLoggingEnabled: Boolean get() = isTestMode
        val toastsEnabled: Boolean get() = isTestMode
        val isDevelopment: Boolean get() = !isProduction
        @JvmName("debugMode") fun isDebugMode(): Boolean = isTestMode
        /**
         * This resolves the same JVM clash, here with the `isLoggingEnabled` property. Java
         * callers see the function as `loggingEnabled()`.
         */
        @JvmName("loggingEnabled") fun isLoggingEnabled(): Boolean = isTestMode
        fun isLogEnabled(): Boolean = isTestMode
        fun isDebugBuild(): Boolean = isTestMode
        fun isDebugLogEnabled(): Boolean = isTestMode
        fun isDebugLogging(): Boolean = isTestMode
        fun isDebugEnabled(): Boolean = isTestMode
        /**
         * Unlike the debug switches, this one follows `isProduction`, so it returns true with the
         * current constants.
         */
        fun shouldTrackAnalytics(): Boolean = isProduction
        /**
         * Returns the same string as `spisBaseUrl`, with no path added.
         */
        fun socketUrl(): String = spisBaseUrl

        val feedItemsUrl: String = "$apiBaseUrl/feed/items"

        // like
        val likeUrl: String = "$apiBaseUrl/like/like"
        val unlikeUrl: String = "$apiBaseUrl/like/unlike"


        // Bookmarks
        val bookmarkUrl: String = "$apiBaseUrl/bookmark/book"
        val unbookmarkUrl: String = "$apiBaseUrl/bookmark/unBook"
        val bookmarkListUrl: String = "$apiBaseUrl/bookmark/list"

        // Business
        val businessGetUrl: String = "$apiBaseUrl/business/get"
        val businessDisableUrl: String = "$apiBaseUrl/business/disable"


        // Post
        val postSearchUrl: String = "$apiBaseUrl/post/search"
        val postCreateUrl: String = "$apiBaseUrl/post/create"
        val postEditUrl: String = "$apiBaseUrl/post/edit"
        val postGetUrl: String = "$apiBaseUrl/post/get"
        val postSentUrl: String = "$apiBaseUrl/post/sent"

        // Review
        val reviewListUrl: String = "$apiBaseUrl/review/list"
        val reviewCreateUrl: String = "$apiBaseUrl/review/create"

        // comment
        val commentListUrl: String = "$apiBaseUrl/comment/list"
        val commentCreateUrl: String = "$apiBaseUrl/comment/create"

        // Login
        val authKnockUrl: String = "$apiBaseUrl/user/auth/knock"
        val authSayCodeUrl: String = "$apiBaseUrl/user/auth/sayCode"
        val authLoginUrl: String = "$apiBaseUrl/user/auth/login"
        val authLogoutUrl: String = "$apiBaseUrl/user/auth/logout"

        // Profile
        val profileEditUrl: String = "$apiBaseUrl/user/profile/edit"
        val profileGetUrl: String = "$apiBaseUrl/user/profile/get"
        val profileGetSettingsUrl: String = "$apiBaseUrl/user/profile/getSettings"
        val profileSetSettingsUrl: String = "$apiBaseUrl/user/profile/setSettings"
        val profileAdvSupportUrl: String = "$apiBaseUrl/user/profile/advSupport"
        /**
         * This is an alias: it returns exactly the `profileAdvSupportUrl` string.
         */
        fun getAdRequestUrl(): String = profileAdvSupportUrl


        // Transaction
        val transactionListUrl: String = "$apiBaseUrl/user/transaction/list"

        val transactionWithdrawUrl: String = "$apiBaseUrl/user/transaction/withdraw"
        /**
         * The type is inferred as `String` from the template. The same applies to the other
         * entries that have no declared type.
         */
        val transactionValidationUrl = "$apiBaseUrl/user/transaction/validation"
        val transactionPrepareUrl = "$apiBaseUrl/user/transaction/prepare"

        // Card
        val cardListUrl: String = "$apiBaseUrl/user/card/list"
        val cardCreateUrl: String = "$apiBaseUrl/user/card/create"
        val cardDisableUrl: String = "$apiBaseUrl/user/card/disable"

        // business
        val businessEditUrl = "$apiBaseUrl/business/edit"
        val businessCreateUrl: String = "$apiBaseUrl/business/create"
        val businessSearchUrl: String = "$apiBaseUrl/business/search"
        val businessBlockUrl: String = "$apiBaseUrl/business/block"
        val businessNumberUrl: String = "$apiBaseUrl/business/number"
        val businessDocumentListUrl: String = "$apiBaseUrl/business/document/list"

        // region
        val regionListUrl: String = "$apiBaseUrl/region/list"
        val regionOfLocationUrl: String = "$apiBaseUrl/region/ofLocation"
        val regionAddressUrl: String = "$apiBaseUrl/region/address"

        // services
        val serviceSearchUrl: String = "$apiBaseUrl/service/search"
        val serviceGetUrl: String = "$apiBaseUrl/service/get"

        // media upload
        val mediaUploadUrl: String = "$apiBaseUrl/media/upload"
        val mediaRemoveUrl = "$apiBaseUrl/media/remove"

        // chat
        val dialogMessageSendUrl: String = "$apiBaseUrl/dialog/message/send"
        val botBlockUrl: String = "$apiBaseUrl/bot/block"


        // search
        val searchRecommendsUrl: String = "$apiBaseUrl/search/recommends"
        val searchKeywordsUrl: String = "$apiBaseUrl/search/keywords"
        /**
         * The path repeats "dialog" as both the group and the resource segment. The same double
         * segment appears in the request and report entries below.
         */
        val dialogFindOrCreateUrl: String = "$apiBaseUrl/dialog/dialog/findOrCreate"
        val reportSectionsUrl: String = "$apiBaseUrl/report/sections"
        val reportUrl: String = "$apiBaseUrl/report/report"

        val serviceFiltersUrl: String = "$apiBaseUrl/service/filters"
        val filterMapUrl: String =  "$apiBaseUrl/filter/map"

        // analytics
        val analyticVisitBusinessUrl: String = "$apiBaseUrl/analytic/action/send/visitBusiness"
        val analyticPostReportUrl: String = "$apiBaseUrl/analytic/report/post/get"
        val analyticSeenFeedItemsUrl: String = "$apiBaseUrl/analytic/action/send/seenFeedItems"
        val analyticFeedSelectUrl: String = "$apiBaseUrl/analytic/action/send/feedSelect"
        val analyticScreenUrl: String = "$apiBaseUrl/analytic/action/send/screen"
        val analyticEventUrl: String = "$apiBaseUrl/analytic/action/send/event"
        /**
         * These getters are aliases. Each returns the matching analytics property unchanged, so
         * both forms give identical strings.
         */
        fun getSeenFeedsUrl(): String = analyticSeenFeedItemsUrl
        fun getSelectFeedsUrl(): String = analyticFeedSelectUrl
        fun getSendEventUrl(): String = analyticEventUrl
        fun getSendScreenUrl(): String = analyticScreenUrl
        fun getVisitBusinessUrl(): String = analyticVisitBusinessUrl

        // social-media
        val socialConnectionsUrl: String = "$apiBaseUrl/social/connect/connections"
        val socialConnectUrl: String = "$apiBaseUrl/social/connect/connect"
        val socialDisconnectUrl: String = "$apiBaseUrl/social/connect/disconnect"
        val socialConnectEditUrl: String = "$apiBaseUrl/social/connect/edit"
        val socialPostListUrl: String = "$apiBaseUrl/social/post/list"

        // post-updated
        val postCreateAltUrl: String = "$apiBaseUrl/post/create"
        val postPromoteListUrl: String = "$apiBaseUrl/post/promote/list"
        val postPromoteUrl: String = "$apiBaseUrl/post/promote/promote"
        /**
         * These two getters return the promote properties just above, unchanged.
         */
        fun getPromotionListUrl(): String = postPromoteListUrl
        fun getPromotionPayUrl(): String = postPromoteUrl

        // request
        val requestCreateUrl: String = "$apiBaseUrl/request/request/create"
        val requestPrepareUrl: String = "$apiBaseUrl/request/request/prepare"

        // news
        val newsListUrl: String = "$apiBaseUrl/news/list"
        val newsSeenUrl: String = "$apiBaseUrl/news/seen"

        // payment
        val paymentInfoUrl: String = "$apiBaseUrl/payment/info"
        /**
         * All the safe-payment entries sit under the "safePayment/seller" path, so each differs
         * only in its final action segment.
         */
        val safePaymentActivateUrl: String = "$apiBaseUrl/safePayment/seller/activate"
        val safePaymentPrepareUrl: String = "$apiBaseUrl/safePayment/seller/prepare"
        val safePaymentNewDealUrl: String = "$apiBaseUrl/safePayment/seller/newDeal"
        val safePaymentCommissionUrl: String = "$apiBaseUrl/safePayment/seller/commission"
        val safePaymentBannerClosedUrl: String = "$apiBaseUrl/safePayment/seller/bannerClosed"

        // site
        val siteGetUrl: String = "$apiBaseUrl/site/get"
        val siteSubmitUrl: String = "$apiBaseUrl/site/submit"

        // other
        val aboutUsUrl: String = "$apiBaseUrl/app/aboutUs"

        // address
        val addressListUrl: String = "$apiBaseUrl/address/list"
        val addressCreateUrl: String = "$apiBaseUrl/address/create"
        val addressEditUrl: String = "$apiBaseUrl/address/edit"
        val addressRemoveUrl: String = "$apiBaseUrl/address/remove"

        // shop
        val shopBasketSubmitUrl: String = "$apiBaseUrl/shop/basket/submit"
        val shopBasketInquiryUrl: String = "$apiBaseUrl/shop/basket/inquiry"
        val shopBasketPayUrl: String = "$apiBaseUrl/shop/basket/pay"
        val shopIpgMineUrl: String = "$apiBaseUrl/shop/ipg/mine"
        val shopIpgActivateUrl: String = "$apiBaseUrl/shop/ipg/activate"
        val shopIpgBalanceUrl: String = "$apiBaseUrl/shop/ipg/balance"
        val shopIpgWithdrawUrl: String = "$apiBaseUrl/shop/ipg/withdraw"

        // merchant
        val merchantOrderPrepareUrl: String = "$apiBaseUrl/merchant/order/prepare"
        val merchantOrderListUrl: String = "$apiBaseUrl/merchant/order/list"
        val merchantOrderGetUrl: String = "$apiBaseUrl/merchant/order/get"
        val merchantOrderAcceptUrl: String = "$apiBaseUrl/merchant/order/accept"
        val merchantOrderSentAtUrl: String = "$apiBaseUrl/merchant/order/sentAt"
        val merchantOrderRejectUrl: String = "$apiBaseUrl/merchant/order/reject"



        // order
        val orderListUrl: String = "$apiBaseUrl/order/list"
        /**
         * These entries live under "order". They are separate from the merchant entries even
         * though both deal with orders.
         */
        val orderGetUrl: String = "$apiBaseUrl/order/get"
        val orderSubmitDeliverUrl: String = "$apiBaseUrl/order/submitDeliver"

        // delivery
        val postDeliverySetUrl: String = "$apiBaseUrl/post/delivery/set"
        val postDeliveryGetUrl: String = "$apiBaseUrl/post/delivery/get"

        // shortener
        val shortenerGetUrl: String = "$apiBaseUrl/shortener/get"
    }
}
