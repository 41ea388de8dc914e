/*
 * Drives MainActivity and Game in Robolectric and checks the figures. The tests trace the scoring
 * by hand: 30000 starting coins, a spin costing 3 times the bet, and runs of four or five that
 * pay. They also check the stored preferences and that the notification service is started by the
 * box and at boot.
 */
package tor.sevenslots.toporcas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tor.sevenslots.toporcas.game.Game;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for every test method, so each test gets a freshly created
     * activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    private SharedPreferences preferences(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void spinShowsANewFieldAndKeepsTheCoins() {
        ViewGroup field = activity.findViewById(R.id.field);
        Object firstCell = field.getChildAt(0);
        activity.findViewById(R.id.spin).performClick();

        // 5 columns times 3 rows.
        assertEquals(15, field.getChildCount());
        assertNotSame(firstCell, field.getChildAt(0));
        String figures = ((TextView) activity.findViewById(R.id.figures)).getText().toString();
        // (?s) lets .* cross the newlines, so this pulls out only the number after "Win: ".
        int win = Integer.parseInt(figures.replaceAll("(?s).*Win: (\\d+).*", "$1"));
        // A spin at the starting bet of 300 costs 3 × 300 = 900 out of 30000, and the win is added
        // back.
        int coins = 30000 - 3 * 300 + win;
        assertTrue(figures, figures.startsWith("Coins: " + coins + "\n"));
        // A second activity shows the same coins, so they are stored rather than kept in the
        // activity.
        TextView reopened = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.figures);
        assertTrue(reopened.getText().toString().startsWith("Coins: " + coins + "\n"));
    }

    /** Fills field[column][row] from rows of digits. */
    private static void setRows(int[][] field, String... rows) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                // A digit character minus '0' gives its number; for example, rows[0] = "11101"
                // puts 0 into field[3][0].
                field[column][row] = rows[row].charAt(column) - '0';
            }
        }
    }

    @Test
    public void onlyRunsOfFourAndFivePayAndPayingRowsAddUp() {
        Game game = new Game(RuntimeEnvironment.getApplication());
        // Only row 2 pays, with four 0s in columns 1 to 4: 4 × 4 × 300 = 4800. Row 0's three 1s
        // pay nothing.
        setRows(game.getRandomField(), "11101", "01212", "20000");
        game.readResult();
        assertEquals(4 * 4 * 300, game.getWin());
        // 30000 - 900 + 4800 = 33900.
        assertEquals(30000 - 900 + 4800, game.getCoins());

        // The following spin costs 3 × 700, so max bet is 700.
        game.setMaxBet();
        setRows(game.getRandomField(), "22222", "01012", "00001");
        game.readResult();
        // Five 2s in row 0 give 4 × 5 × 700 = 14000, and four 0s at the start of row 2 give 4 × 4
        // × 700 = 11200, so the win is 25200.
        assertEquals(4 * 5 * 700 + 4 * 4 * 700, game.getWin());
        // The stored coins are 33900 - 2100 + 25200 = 57000, in the preferences file sp.
        assertEquals(33900 - 3 * 700 + 25200, preferences("sp").getInt("coins", 0));
        // Starting from 10000, level grows by run length × bet for each paying row: 1200 + 3500 +
        // 2800 gives 17500.
        assertEquals(10000 + 4 * 300 + 5 * 700 + 4 * 700, preferences("sp").getInt("level", 0));
        // After the spin at max bet, the bet is back to 300, so max bet holds for one spin.
        assertEquals(300, game.getBet());
    }

    /**
     * The shadow records every start request without running the service, so this checks whether
     * any request named NotificationService.
     */
    private boolean notificationServiceStarted() {
        ComponentName service = new ComponentName(activity, NotificationService.class);
        return shadowOf(activity.getApplication()).getAllStartedServices().stream()
                .anyMatch(intent -> service.equals(intent.getComponent()));
    }

    @Test
    public void switchStoresItsStateAndStartsTheService() {
        CheckBox notifications = activity.findViewById(R.id.notifications);
        notifications.performClick();
        // Runs the broadcast that was queued on the main looper, so the receiver gets to act
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences("Main").getBoolean("isNotificationsEnabled", false));
        assertTrue(notificationServiceStarted());

        notifications.performClick();
        // Defaulting to true means this passes only if false was actually written.
        assertFalse(preferences("Main").getBoolean("isNotificationsEnabled", true));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenNotificationsAreOn() {
        // The started-service list keeps growing over the loop, so the on case has to come last;
        // if it came earlier, the later passes would still see the service as started.
        for (Boolean on : new Boolean[] {null, false, true}) { // unset, off, on
            if (on != null) {
                // commit writes at once, so the receiver sees the value during the broadcast
                // below.
                preferences("Main").edit().putBoolean("isNotificationsEnabled", on).commit();
            }
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(on == Boolean.TRUE, notificationServiceStarted());
        }
    }
}
