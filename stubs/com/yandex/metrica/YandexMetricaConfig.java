// Stand-in for com.yandex.metrica.YandexMetricaConfig (Yandex AppMetrica SDK, not served by any registry here).
package com.yandex.metrica;

public class YandexMetricaConfig {
    public final String apiKey;

    YandexMetricaConfig(Builder builder) {
        this.apiKey = builder.apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
