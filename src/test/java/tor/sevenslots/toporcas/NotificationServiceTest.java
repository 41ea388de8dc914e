/*
 * Checks the notification service against a local HTTP server that serves a written JSON list of
 * entries. The tests check which entries get posted after two minutes and how the last posted id
 * is stored. They also check where a tap or a button leads.
 */
package tor.sevenslots.toporcas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * A time in the past and a time far in the future, both written in the form the entries carry.
     */
    private static final String DUE = "01/01/2020 00:00:00";
    private static final String LATER = "01/01/2099 00:00:00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * Holds the id of the last posted entry under the key id.
     */
    private final SharedPreferences stored = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);

    /**
     * Written with single quotes and turned into double quotes at the end to avoid escaping. For
     * example, entry(2, DUE, false, "") gives {"id":2,"title":"Title 2",...,"button_urls":[""]}.
     */
    private static String entry(int id, String time, boolean repeatable, String url) {
        return ("{'id':" + id + ",'title':'Title " + id + "','text':'Text " + id + "','url':'" + url + "','time':'" + time
                + "','repeatable':" + repeatable + ",'button_names':['Open'],'button_urls':['']}").replace('\'', '"');
    }

    /** Starts the push server's replacement with these entries, and the service polling it. */
    private void poll(String... entries) throws Exception {
        // The file name is the app id, which is how PushServer finds the list for a request.
        Files.writeString(folder.getRoot().toPath().resolve("tor.sevenslots.toporcas.json"), "[" + String.join(",", entries) + "]");
        // Binding port 0 gets a free port from the system; the socket is closed again so that the
        // server can bind the same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // PushServer sits in the default package, which a class in a named package cannot import,
        // so it is loaded by reflection; its main returns once the server is listening.
        Class.forName("PushServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {folder.getRoot().toString(), String.valueOf(port)});
        // Set before the service is created below, with the port just chosen.
        System.setProperty("notification.query", "http://127.0.0.1:" + port + "/server/topor.php?getPush=true&appId=tor.sevenslots.toporcas");
        // Only created and not sent a start command, so the polling that the wait below runs is
        // set up in creation.
        Robolectric.buildService(NotificationService.class).create();
        StartApp.waitTwoMinutes();
    }

    @Test
    public void postsEachDueEntryOnceAndRepeatablesOnceADay() throws Exception {
        // Starting from a stored id of 4, of the five entries only 5 and 9 are posted: 3 is due
        // but not above 4, and 7 is not due yet.
        stored.edit().putInt("id", 4).commit();
        poll(entry(3, DUE, false, ""), entry(5, DUE, false, ""), entry(7, LATER, false, ""),
                entry(0, LATER, true, ""), entry(9, LATER, true, ""));

        assertEquals(2, notifications.size());
        // Notifications are posted under the entry's id.
        Notification posted = notifications.getNotification(5);
        assertEquals("Title 5", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 5", posted.extras.getString(Notification.EXTRA_TEXT));
        // The entry's button name becomes the action title.
        assertEquals("Open", posted.actions[0].title);
        assertNotNull(notifications.getNotification(9));
        // The stored id becomes 5 rather than 9.
        assertEquals(5, stored.getInt("id", 0));

        // After clearing, two more minutes repost nothing, so the entries already shown are not
        // posted again within that time.
        manager.cancelAll();
        StartApp.waitTwoMinutes();
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapOpensTheUrlOrElseTheAppPage() throws Exception {
        poll(entry(1, DUE, false, "https://example.org/news"), entry(2, DUE, false, ""));

        Intent view = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        // A non-empty url is opened with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());

        Notification empty = notifications.getNotification(2);
        Intent page = shadowOf(empty.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The Open button, whose url is empty, leads to the same activity as the tap.
        assertEquals(page.getComponent(), shadowOf(empty.actions[0].actionIntent).getSavedIntent().getComponent());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The page that the web_page resource names.
        assertEquals("https://notify.example/", shadowOf(webView).getLastLoadedUrl());
    }
}
