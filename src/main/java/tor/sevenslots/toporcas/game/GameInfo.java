/*
 * Stores coins and level points as ints in the "sp" preferences, defaulting to 30000 coins and
 * 10000 level points until first saved, and holds the betting constants Game uses. The save
 * methods use apply, so each write goes to disk asynchronously.
 */
package tor.sevenslots.toporcas.game;

import android.content.Context;

public class GameInfo {
    private Context context;
    GameInfo(Context context){
        this.context = context;
    }
    public int getCoins(){
        return context.getSharedPreferences("sp", Context.MODE_PRIVATE).getInt("coins", 30000);
    }
    public int getLevel(){
        return context.getSharedPreferences("sp", Context.MODE_PRIVATE).getInt("level", 10000);
    }
    public void saveCoins(int coins){
        context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putInt("coins", coins).apply();
    }
    public void saveLevel(int level){
        context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putInt("level", level).apply();
    }
    public final int DEFAULT_BET = 300;
    public final int MAX_BET = 700;
    public final int K = 4; // used to get a win
    public final int LEVEL_K = 1; // used to get a level
}
