// Stand-in for com.yandex.metrica.YandexMetrica (Yandex AppMetrica SDK, not served by any registry here).
// Remembers that it was activated; records and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private static volatile YandexMetricaConfig config;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        if (config == null) {
            throw new IllegalStateException("You should call YandexMetrica.activate() before enableActivityAutoTracking()");
        }
    }
}
