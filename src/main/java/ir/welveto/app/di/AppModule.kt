/*
 * Builds the Koin module that tells the container how to create the app's helpers, preference
 * stores, the device id string, cart storage and screen view models. Helpers and stores are
 * declared single, so one instance is shared across the app, while DeepLinkHandler is a factory
 * and view models are scoped by the viewModel DSL to their owner. Each get() is resolved by type
 * from any module loaded in the same Koin start, so every such type needs a definition somewhere
 * or creation fails when the object is first requested.
 */
package ir.welveto.app.di

import android.content.Context
import android.provider.Settings
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.about.AboutUsViewModel
import ir.welveto.app.app.activesessions.SessionViewModel
import ir.welveto.app.app.address.AddressViewModel
import ir.welveto.app.app.base.account.auth.AuthViewModel
import ir.welveto.app.app.bookmark.BookmarkViewModel
import ir.welveto.app.app.businessfield.ServiceSearchViewModel
import ir.welveto.app.app.broadcast.completion.BroadcastRequestViewModel
import ir.welveto.app.app.chat.ChatRequestViewModel
import ir.welveto.app.app.chat.ChatViewModel
import ir.welveto.app.app.chat.auth.target.DialogsViewModel
import ir.welveto.app.app.editbusiness.EditProfileViewModel
import ir.welveto.app.app.eventmap.ServiceSelectionViewModel
import ir.welveto.app.app.events.news.NewsViewModel
import ir.welveto.app.app.events.post.PostSelectionViewModel
import ir.welveto.app.app.events.social.SocialImportViewModel
import ir.welveto.app.app.mysells.MySellInfoViewModel
import ir.welveto.app.app.mysells.OrderFilterViewModel
import ir.welveto.app.app.ordercart.OrderDetailViewModel
import ir.welveto.app.app.ordercart.OrderHistoryViewModel
import ir.welveto.app.app.reportmenu.ReportMenuViewModel
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.helpers.CrashlyticsUserHelper
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.local.TRKeyValueStorageImpl
import ir.welveto.app.models.local.cart.CartStorage
import ir.welveto.app.models.local.cart.CartStorageImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

// specify how to create object
val appModule = module {

    // The helper's dependency comes from get(), resolved when this singleton is first requested
    // rather than when the module loads.
    single {
        CrashlyticsUserHelper(get())
    }

    // androidContext() works only if the Koin start registered an Android context; otherwise this
    // definition throws when resolved.
    single<ToastHelper> {
        ToastHelper(androidContext())
    }


    // Factory, not single: each injection builds a fresh DeepLinkHandler, so no state carries over
    // between callers.
    factory<DeepLinkHandler> {
        DeepLinkHandler(androidContext())
    }

    single {
        MySharedPref(androidContext())
    }

    single {
        AppConfigSharedPref(androidContext())
    }

    single {
        AnalyticsTracker(androidApplication())
    }

    // The ANDROID_ID string is registered under the qualifier "deviceId", so consumers must ask
    // for it with named("deviceId"); a plain get<String>() will not match it. Being single, it is
    // read once and reused.
    single(qualifier = named("deviceId")) {
        Settings.Secure.getString(androidContext().contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Bound to the CartStorage interface, so consumers inject the interface type; asking for
    // CartStorageImpl directly would not resolve.
    single<CartStorage> {
        val context = get<Context>()
        // The CART pref type selects which key-value store backs the cart.
        val impl = TRKeyValueStorageImpl(context, TRKeyValueStorageImpl.PrefType.CART)
        CartStorageImpl(impl)
    }

    // Screen view models fetched with viewModel()/getViewModel(); repositories come from RepositoryModule.
    viewModel { AboutUsViewModel(androidApplication(), get()) }
    // Arguments are positional: their count and order must match each view model's constructor,
    // and each get() is resolved by the parameter's type.
    viewModel { SessionViewModel(get()) }
    viewModel { AddressViewModel(get(), get()) }
    viewModel { AuthViewModel(androidApplication(), get(), get()) }
    viewModel { BookmarkViewModel(androidApplication()) }
    viewModel { ServiceSearchViewModel(androidApplication(), get()) }
    viewModel { ChatRequestViewModel(androidApplication(), get(), get(), get(), get(), get()) }
    viewModel { ChatViewModel(androidApplication(), get(), get(), get(), get(), get()) }
    viewModel { BroadcastRequestViewModel(androidApplication(), get(), get(), get(), get()) }
    viewModel { DialogsViewModel(androidApplication(), get(), get(), get()) }
    viewModel { EditProfileViewModel(androidApplication(), get(), get()) }
    viewModel { ServiceSelectionViewModel(androidApplication(), get(), get()) }
    viewModel { NewsViewModel(androidApplication(), get(), get()) }
    viewModel { PostSelectionViewModel(androidApplication()) }
    viewModel { SocialImportViewModel(androidApplication(), get(), get()) }
    viewModel { OrderFilterViewModel(androidApplication(), get(), get()) }
    viewModel { MySellInfoViewModel(androidApplication(), get(), get()) }
    viewModel { OrderDetailViewModel(androidApplication(), get(), get()) }
    viewModel { OrderHistoryViewModel(androidApplication(), get()) }
    viewModel { ReportMenuViewModel(get()) }
}

/**
 * Returns the top-level appModule value itself, so both access paths share one module instance.
 */
object AppModule {
    fun getAppModule() = appModule
}
