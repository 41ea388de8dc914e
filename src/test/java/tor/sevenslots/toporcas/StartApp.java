/*
 * Runs the app by hand in Robolectric and prints each state, for a person to read. After each tap,
 * the main looper is run and any service starts that Robolectric only recorded are carried out, so
 * notifications get posted. waitTwoMinutes is also used by NotificationServiceTest.
 */
package tor.sevenslots.toporcas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: the app from the manifest, then MainActivity, then
 * the taps named in the system property taps (spin, max, notifications, wait), printing the screen
 * and the posted notifications after each, and at the end the screen drawn into target/screen.png.
 * Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Lets two minutes pass on the main looper, and waits for the polls that they start. */
    static void waitTwoMinutes() throws InterruptedException {
        // Moves Robolectric's clock on two minutes and runs everything the main looper had
        // scheduled until then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        CountDownLatch polled = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(polled::countDown); // runs after the polls queued before it
        // There is no timeout, so this returns only once the executor has reached the countdown.
        polled.await();
    }

    /**
     * Class names of services already created during this run; add returns false for a repeat, so
     * a second request creates nothing.
     */
    private final Set<String> runningServices = new HashSet<>();

    /** Starts the app's services that were asked for and are not running yet, as Android would. */
    private void startServices(Application app) throws ClassNotFoundException {
        // Each call takes the next recorded start request off the list, so the loop runs until all
        // of them are handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ){
            // An intent with no component gives "", which fails the package check below, so only
            // explicit starts are run.
            String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (service.startsWith(app.getPackageName()) && runningServices.add(service)){
                // Created and sent a single start command with flags 0 and start id 1.
                Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Shows the Intent the pending intent would send, as Robolectric saved it.
     */
    private static String leadsTo(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().toString();
    }

    private static void print(MainActivity activity, String step) {
        System.out.println("after " + step + ":");
        ViewGroup field = activity.findViewById(R.id.field);
        StringBuilder rows = new StringBuilder();
        for (int cell = 0; cell < field.getChildCount(); cell++){
            // The offset from symbol_0 gives the symbol number only while the three symbol
            // drawables have consecutive resource ids starting at symbol_0.
            int symbol = shadowOf(((ImageView) field.getChildAt(cell)).getDrawable()).getCreatedFromResId() - R.drawable.symbol_0;
            // A newline follows every fifth cell because showField adds the cells row by row; for
            // example, cell 9 ends row 1.
            rows.append(symbol).append(cell % 5 == 4 ? "\n" : " ");
        }
        System.out.println(rows + ((TextView) activity.findViewById(R.id.figures)).getText().toString());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()){
            Notification notification = posted.getNotification();
            StringBuilder line = new StringBuilder("notification " + posted.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap: " + leadsTo(notification.contentIntent));
            // A notification without buttons has null actions.
            for (int q = 0; notification.actions != null && q < notification.actions.length; q++){
                line.append(", ").append(notification.actions[q].title).append(": ").append(leadsTo(notification.actions[q].actionIntent));
            }
            System.out.println(line);
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // An unknown tap name gets null here, and unboxing it for findViewById throws
        // NullPointerException.
        Map<String, Integer> buttons = Map.of("spin", R.id.spin, "max", R.id.max_bet, "notifications", R.id.notifications);
        print(activity, "start");
        // With no taps property, the run makes a single spin.
        for (String tap : System.getProperty("taps", "spin").split(",")){
            if (tap.equals("wait")){
                waitTwoMinutes();
            }else{
                activity.findViewById(buttons.get(tap)).performClick();
            }
            // Runs what the click queued, such as the broadcast from the notifications box.
            shadowOf(Looper.getMainLooper()).idle();
            // Needed because Robolectric only records service starts; without it no notification
            // would ever be posted.
            startServices(activity.getApplication());
            print(activity, tap);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class lets this draw real pixels.
        screen.draw(new Canvas(bitmap));
        // A relative path, so the target folder must exist in the working directory, or
        // FileNotFoundException is thrown.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
