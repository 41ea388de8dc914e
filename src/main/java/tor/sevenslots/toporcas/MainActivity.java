/*
 * Runs the slot game screen around one Game object. The screen draws a 5 by 3 grid of symbol
 * images from the array Game hands out and a line of figures read back from Game. Spin draws a new
 * field, scores it and then refreshes the figures. The notifications box stores its state in the
 * preferences file Main and, when switched on, sends a broadcast.
 */
package tor.sevenslots.toporcas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tor.sevenslots.toporcas.game.Game;

/**
 * The slot game: the field, coins, win, bet and level, the Spin and Max bet buttons, and the
 * switch that turns the notifications on.
 */
public class MainActivity extends Activity {

    /**
     * Indexed by the numbers stored in the field, so only 0, 1 and 2 can be shown; any other value
     * throws ArrayIndexOutOfBoundsException in showField.
     */
    private static final int[] SYMBOLS = {R.drawable.symbol_0, R.drawable.symbol_1, R.drawable.symbol_2};
    private Game game;
    private GridLayout field;
    private TextView figures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        game = new Game(this);
        field = findViewById(R.id.field);
        figures = findViewById(R.id.figures);
        // The first field is only shown and not scored, so opening the screen neither takes a bet
        // nor pays.
        showField(game.getRandomField());
        showFigures();
        findViewById(R.id.spin).setOnClickListener(v -> {
            showField(game.getRandomField());
            // Must come after getRandomField, because readResult scores the array that call just
            // filled; the tests fill that same array and then call readResult.
            game.readResult();
            // Refreshed last so that coins and win already include this spin.
            showFigures();
        });
        findViewById(R.id.max_bet).setOnClickListener(v -> {
            game.setMaxBet();
            showFigures();
        });
        SharedPreferences preferences = getSharedPreferences("Main", MODE_PRIVATE);
        CheckBox notifications = findViewById(R.id.notifications);
        // A key that was never written reads as false, so notifications start out off.
        notifications.setChecked(preferences.getBoolean("isNotificationsEnabled", false));
        notifications.setOnCheckedChangeListener((box, isChecked) -> {
            // Unchecking only stores false and sends nothing, so a service that is already running
            // is not stopped here.
            preferences.edit().putBoolean("isNotificationsEnabled", isChecked).apply();
            if (isChecked){ // the receiver starts the service now rather than at the next boot
                sendBroadcast(new Intent(this, StartNotificationServiceReceiver.class));
            }
        });
    }

    /**
     * Child index is row * 5 + column; for example, child 7 is row 1, column 2. An array with
     * fewer than 5 columns or 3 rows throws.
     */
    private void showField(int[][] symbols){ // symbols[column][row], shown row by row
        // Without this, each spin would add 15 more cells; the test expects exactly 15 children
        // and a new first child after a spin.
        field.removeAllViews();
        for (int row = 0; row < 3; row++){
            for (int column = 0; column < 5; column++){
                ImageView cell = new ImageView(this);
                cell.setImageResource(SYMBOLS[symbols[column][row]]);
                field.addView(cell);
            }
        }
    }

    private void showFigures(){
        // The arguments are coins, win, bet, level in that order; the tests parse the text as
        // starting with "Coins: N" followed by a newline, and they also read "Win: N".
        figures.setText(getString(R.string.figures, game.getCoins(), game.getWin(), game.getBet(), game.getLevel()));
    }
}
