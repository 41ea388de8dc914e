// Stand-in for the AppMetrica analytics SDK's config (see YandexMetrica); the stand-in reads no key.
package com.yandex.metrica;

public class YandexMetricaConfig {

    /**
     * Drops apiKey, which the real builder keeps.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
