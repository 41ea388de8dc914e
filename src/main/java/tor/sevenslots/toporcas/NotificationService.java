/*
 * Polls a server for notification entries every two minutes and posts the ones that are due as
 * system notifications. onCreate opens the "Notifications" preferences and starts a
 * self-rescheduling Handler loop. Each tick runs GetNotificationsFromServer, which downloads a
 * JSON array on a background thread, checks each entry and calls buildNotification for those whose
 * time has passed. Repeatable entries are limited to one post per day through the "day" + id key
 * that buildNotification writes, and non-repeatable ones by the stored highest id. onStartCommand
 * returns START_STICKY, so the system recreates the service after killing it.
 */
package tor.sevenslots.toporcas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class NotificationService extends Service {

    /**
     * The endpoint can be replaced through the notification.query system property; otherwise the
     * built-in default is used.
     */
    private final String NOTIFICATION_QUERY = System.getProperty("notification.query", "https://notify.example/server/topor.php?getPush=true&appId=tor.sevenslots.toporcas");
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Used by both the background task and buildNotification; days are compared as formatted
     * strings, so a match means the same calendar day in the device's default time zone.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy"); // stored under "day" + id

    public NotificationService() { }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds the highest non-repeatable id already shown, under the key "id", and the day each id
        // was last posted, under "day" + id. Both persist across restarts.
        preferences = getSharedPreferences("Notifications", MODE_PRIVATE);
        editor = preferences.edit();
        startNotificationListener();
    }

    private void startNotificationListener() { // listens notifications every 2 minutes
        // Handler() binds to the calling thread's looper; the first call comes from onCreate on
        // the main thread, so every later round is also scheduled and launched there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new GetNotificationsFromServer().execute();
                // Rescheduling happens right after launching the task, without waiting for it, so
                // rounds start every 120000 ms whatever a request takes, and nothing in this class
                // cancels the loop.
                startNotificationListener();
            }
        }, 120000);
    }

    private class GetNotificationsFromServer extends AsyncTask<Void, Void, Void>{

        /**
         * The whole round shares one try block, so any failure (network, bad JSON, a missing
         * field, an unparsable time) abandons the rest of that round and is only printed; the next
         * round starts from scratch.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(NOTIFICATION_QUERY)
                        .build();
                Response response = client.newCall(request).execute();
                // The body must be a JSON array of objects with id, repeatable, time, title, text,
                // url, button_names and button_urls fields.
                JSONArray array = new JSONArray(response.body().string());
                for (int i = 0; i < array.length(); i++){
                    String[] button_names = new String[array.getJSONObject(i).getJSONArray("button_names").length()];
                    for (int q = 0; q < array.getJSONObject(i).getJSONArray("button_names").length(); q++){
                        button_names[q] = array.getJSONObject(i).getJSONArray("button_names").getString(q);
                    }
                    // buildNotification reads button_urls at each index of button_names, so this
                    // array needs at least as many entries as the names array.
                    String[] button_urls = new String[array.getJSONObject(i).getJSONArray("button_urls").length()];
                    for (int q = 0; q < array.getJSONObject(i).getJSONArray("button_urls").length(); q++){
                        button_urls[q] = array.getJSONObject(i).getJSONArray("button_urls").getString(q);
                    }



                    // The time is parsed in the device's default time zone.
                    Date timeInDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(array.getJSONObject(i).getString("time"));
                    Calendar notTime = Calendar.getInstance();
                    notTime.setTimeInMillis(timeInDate.getTime());
                    Calendar calendar = Calendar.getInstance();
                    Date nowdate = Calendar.getInstance().getTime();

                    // Entries with id 0 are never posted.
                    if (array.getJSONObject(i).getInt("id") != 0){
                        // Repeatable entries compare only the time of day and ignore the date.
                        // One already posted today is skipped.
                        if (array.getJSONObject(i).getBoolean("repeatable")){ // if notification is repeatable
                            if (dayFormat.format(nowdate).equals(preferences.getString("day" + array.getJSONObject(i).getInt("id"), ""))) continue;
                            // calendar and nowdate both hold the current time. Example with an
                            // entry at 14:30:00: at 15:10 the first branch posts (14 < 15); at
                            // 14:45 the second posts (14 <= 14 and 30 < 45); at 14:30:05 the third
                            // posts; at 14:29 none match.
                            if (notTime.get(Calendar.HOUR_OF_DAY) < calendar.get(Calendar.HOUR_OF_DAY)){
                                buildNotification(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("title"), array.getJSONObject(i).getString("text"), array.getJSONObject(i).getString("url"), button_names, button_urls);
                            }else if (notTime.get(Calendar.HOUR_OF_DAY) <= calendar.get(Calendar.HOUR_OF_DAY) && notTime.get(Calendar.MINUTE) < calendar.get(Calendar.MINUTE)){
                                buildNotification(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("title"), array.getJSONObject(i).getString("text"), array.getJSONObject(i).getString("url"), button_names, button_urls);
                            }else if (notTime.get(Calendar.HOUR_OF_DAY) <= calendar.get(Calendar.HOUR_OF_DAY) && notTime.get(Calendar.MINUTE) <= calendar.get(Calendar.MINUTE) && notTime.get(Calendar.SECOND) <= calendar.get(Calendar.SECOND)){
                                buildNotification(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("title"), array.getJSONObject(i).getString("text"), array.getJSONObject(i).getString("url"), button_names, button_urls);
                            }
                        }else{ // if notification is not repeatable
                            // Entries are handled in array order, so with stored id 5 and the
                            // array [7, 6], id 7 is posted and stored, and id 6 then fails the
                            // greater-than check and is never posted.
                            if (array.getJSONObject(i).getInt("id") > preferences.getInt("id", 0) && timeInDate.getTime() <= nowdate.getTime() ){
                                buildNotification(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("title"), array.getJSONObject(i).getString("text"), array.getJSONObject(i).getString("url"), button_names, button_urls);
                                // The stored id is what keeps this entry from being posted again
                                // on later rounds.
                                editor.putInt("id", array.getJSONObject(i).getInt("id"));
                                editor.apply();
                                editor.commit();
                            }
                        }

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts under the server's id, so a later post with the same id replaces the earlier one, then
     * records today's date under "day" + id. Any failure is only printed, and the day is then not
     * recorded.
     */
    private void buildNotification(int id, String title, String text, String url, String[] button_names, String[] button_urls){
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            if (url.isEmpty()){ // if no link attached
                // Every PendingIntent here uses request code 0; intents with the same action, data
                // and component resolve to one shared PendingIntent, which FLAG_UPDATE_CURRENT
                // updates in place.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, WebViewActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            }else{
                builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT));
            }

            for (int q = 0; q < button_names.length; q++){
                if (button_urls[q].isEmpty()){
                    builder.addAction(R.mipmap.ic_launcher_round, button_names[q], PendingIntent.getActivity(this, 0, new Intent(this, WebViewActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                }else{
                    builder.addAction(R.mipmap.ic_launcher_round, button_names[q], PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(button_urls[q])), PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
            mNotificationManager.notify(id, builder.build());
            // Written for every posted id, but only the repeatable branch reads it back.
            editor.putString("day" + id, dayFormat.format(new Date())).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
