/*
 * Builds the Koin module that registers the request-layer classes and view models, each built from
 * the Android application returned by androidApplication(). Every entry is a factory, so each
 * get() makes a fresh instance and this module shares nothing between callers. The module must be
 * loaded into a Koin context started with an Android application, because androidApplication()
 * reads the application from there.
 */
package ir.welveto.app.di

import ir.welveto.app.app.scenarios.location.RegionRepositoryImpl
import ir.welveto.app.viewmodel.AboutUsRepository
import ir.welveto.app.viewmodel.AddressViewModel
import ir.welveto.app.viewmodel.AppRepository
import ir.welveto.app.viewmodel.AuthViewModel
import ir.welveto.app.viewmodel.BotViewModel
import ir.welveto.app.viewmodel.BusinessViewModel
import ir.welveto.app.viewmodel.BuyRepository
import ir.welveto.app.viewmodel.CardViewModel
import ir.welveto.app.viewmodel.DialogRepository
import ir.welveto.app.viewmodel.DialogViewModel
import ir.welveto.app.viewmodel.EventService
import ir.welveto.app.viewmodel.FeedRepository
import ir.welveto.app.viewmodel.FeedViewModel
import ir.welveto.app.viewmodel.FilterRepository
import ir.welveto.app.viewmodel.ItemToggleRepository
import ir.welveto.app.viewmodel.MediaViewModel
import ir.welveto.app.viewmodel.NewsViewModel
import ir.welveto.app.viewmodel.PaymentViewModel
import ir.welveto.app.viewmodel.PostAnalyticsViewModel
import ir.welveto.app.viewmodel.PromotionViewModel
import ir.welveto.app.viewmodel.RegionAddressViewModel
import ir.welveto.app.viewmodel.ReportViewModel
import ir.welveto.app.viewmodel.SafePaymentViewModel
import ir.welveto.app.viewmodel.ServiceRepository
import ir.welveto.app.viewmodel.SessionViewModel
import ir.welveto.app.viewmodel.SiteExportViewModel
import ir.welveto.app.viewmodel.ShipmentViewModel
import ir.welveto.app.viewmodel.SocialConnectionViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.dsl.module

// The request-layer classes that view models and screens fetch with get().
object RepositoryModule {
    /**
     * Making the module builds nothing. Each lambda runs again on every request for its type.
     */
    fun getRepositoryModule(): Module = module {
        // made anew for each caller, as the code does with AppRepository(application): shared state is in the
        // preferences and the app's state holder, and a screen's LiveData must not replay another screen's answer
        factory { AppRepository(androidApplication()) }
        factory { AboutUsRepository(androidApplication()) }
        // Classes named as view models are registered in the same way, with one new instance per
        // request and no lifecycle scope from this module.
        factory { AddressViewModel(androidApplication()) }
        factory { AuthViewModel(androidApplication()) }
        factory { BotViewModel(androidApplication()) }
        factory { BusinessViewModel(androidApplication()) }
        factory { BuyRepository(androidApplication()) }
        factory { CardViewModel(androidApplication()) }
        factory { DialogRepository(androidApplication()) }
        factory { DialogViewModel(androidApplication()) }
        factory { EventService(androidApplication()) }
        factory { FeedRepository(androidApplication()) }
        factory { FeedViewModel(androidApplication()) }
        factory { FilterRepository(androidApplication()) }
        factory { ItemToggleRepository(androidApplication()) }
        factory { MediaViewModel(androidApplication()) }
        factory { NewsViewModel(androidApplication()) }
        factory { PaymentViewModel(androidApplication()) }
        factory { PostAnalyticsViewModel(androidApplication()) }
        factory { PromotionViewModel(androidApplication()) }
        factory { RegionAddressViewModel(androidApplication()) }
        // Registered under its concrete type, so callers must ask for RegionRepositoryImpl itself,
        // not a supertype.
        factory { RegionRepositoryImpl(androidApplication()) }
        factory { ReportViewModel(androidApplication()) }
        factory { SafePaymentViewModel(androidApplication()) }
        factory { ServiceRepository(androidApplication()) }
        factory { SessionViewModel(androidApplication()) }
        factory { ShipmentViewModel(androidApplication()) }
        factory { SiteExportViewModel(androidApplication()) }
        factory { SocialConnectionViewModel(androidApplication()) }
    }
}
