/*
 * Decides and applies the app's day or night theme. resolveNightMode reads the stored choice from
 * MySharedPref through Koin and, while that choice is still DEFAULT, derives day or night from the
 * context's current uiMode; setNightMode stores a choice and applyNightMode passes it to
 * AppCompatDelegate. Storing and applying are separate calls.
 */
package ir.welveto.app.helpers

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import ir.welveto.app.models.local.MySharedPref
import org.koin.core.KoinComponent
import org.koin.core.get

object NightModeHelper: KoinComponent {
    val instance get() = this


    /**
     * Returns a plain int, not an enum; e.g. a stored 2 with a night configuration gives 1, and an
     * undefined uiMode falls back to 0.
     */
    fun resolveNightMode(ctx: Context): Int {
        var nightMode = get<MySharedPref>().getNightModeType()

        if (nightMode == NightMode.DEFAULT.value) {
            // Still on default - follow the system setting.
            val dayNightBits = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

            // Check current screen night mode
            nightMode = when (dayNightBits) {
                Configuration.UI_MODE_NIGHT_NO -> NightMode.DAY.value
                Configuration.UI_MODE_NIGHT_YES -> NightMode.NIGHT.value
                else -> NightMode.DAY.value
            }
        }
        return nightMode
    }

    fun setNightMode(nightType: NightMode) {
        get<MySharedPref>().setNightModeType(nightType.value)
    }

    fun applyNightMode(nightType: NightMode) {
        when (nightType) {
            NightMode.DAY -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            // DEFAULT leaves the current AppCompat setting unchanged.
            NightMode.DEFAULT -> {
            }
            NightMode.NIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    enum class NightMode(val value: Int) {
        DEFAULT(2),
        NIGHT(1),
        DAY(0)
    }
}
