package ir.welveto.app.di

import ir.welveto.app.MyRoomDatabase
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.dsl.module

// Local storage singletons; the shared preferences and the cart store are declared in appModule.
object StorageModule {
    fun getStorageModule(): Module = module {
        single<MyRoomDatabase> { MyRoomDatabase.getInstance(androidApplication())!! }
    }
}
