/*
 * Starts NotificationService when a broadcast arrives, but only if "isNotificationsEnabled" in the
 * "Main" preferences is true; it defaults to false, so nothing starts until it is set.
 */
package tor.sevenslots.toporcas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartNotificationServiceReceiver extends BroadcastReceiver { // broadcast receiver
    private SharedPreferences preferences;
    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences("Main", Context.MODE_PRIVATE);
        if (preferences.getBoolean("isNotificationsEnabled", false)){
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
