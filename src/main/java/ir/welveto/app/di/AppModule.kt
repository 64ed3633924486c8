package ir.welveto.app.di

import android.content.Context
import android.provider.Settings
import ir.welveto.app.app.AnalyticsTracker
import ir.welveto.app.app.scenarios.main.DeepLinkHandler
import ir.welveto.app.helpers.CrashlyticsUserHelper
import ir.welveto.app.helpers.ToastHelper
import ir.welveto.app.models.local.AppConfigSharedPref
import ir.welveto.app.models.local.MySharedPref
import ir.welveto.app.models.local.TRKeyValueStorageImpl
import ir.welveto.app.models.local.cart.CartStorage
import ir.welveto.app.models.local.cart.CartStorageImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

// specify how to create object
val appModule = module {

    single {
        CrashlyticsUserHelper(get())
    }

    single<ToastHelper> {
        ToastHelper(androidContext())
    }


    // factory, not single, so every injection gets a new DeepLinkHandler.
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
        AnalyticsTracker(androidContext())
    }

    // Consumers must request this string with named("deviceId"); an unqualified String lookup will
    // not resolve it.
    single(qualifier = named("deviceId")) {
        Settings.Secure.getString(androidContext().contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Binds the CartStorage interface to an implementation stored in the CART preference type.
    single<CartStorage> {
        val context = get<Context>()
        // The same key-value class can back other stores by taking a different PrefType.
        val impl = TRKeyValueStorageImpl(context, TRKeyValueStorageImpl.PrefType.CART)
        CartStorageImpl(impl)
    }
}
