/*
 * Initializes analytics when the application process starts: the Facebook SDK and its app-event
 * activation, then Yandex AppMetrica with activity auto-tracking. It also hands out one event
 * logger, created on first request and kept in a static field so every later call reuses it.
 */
package tor.sevenslots.toporcas;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class AppClass extends Application {

    private static AppEventsLogger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY");
        YandexMetrica.activate(getApplicationContext(), configBuilder.build());
        YandexMetrica.enableActivityAutoTracking(this);
    }

    public AppEventsLogger getAppLoggerInstance() { // lazy initialization
        if (logger == null){
            logger = AppEventsLogger.newLogger(this);
            return logger;
        }
        return logger;
    }
}
