// Stand-in for the AppMetrica analytics SDK, whose activation needs a real key that can't be had
// here: it takes the activation and the auto-tracking request and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() { }

    /**
     * Empty here, unlike AppMetrica, which activates reporting.
     */
    public static void activate(Context context, YandexMetricaConfig config) { }

    public static void enableActivityAutoTracking(Application application) { }
}
