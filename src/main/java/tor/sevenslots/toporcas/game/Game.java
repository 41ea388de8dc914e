/*
 * Runs slot-machine rounds: getRandomField fills a 5-by-3 grid, readResult scores it and updates
 * coins and level, and both are saved through GameInfo. readResult reads the grid from the latest
 * getRandomField call, so that call must come first. The bet starts at DEFAULT_BET and returns to
 * it after every round.
 */
package tor.sevenslots.toporcas.game;

import android.content.Context;

import java.util.Random;

public class Game{
    private GameInfo gameInfo;
    private int coins;
    /**
     * Indexed [reel][row]: 5 reels of 3 symbols, each symbol 0, 1 or 2.
     */
    private int[][] field;
    private int win;
    private int bet;
    /**
     * Raw level points; getLevel divides by 10000, so the default of 10000 shows as level 1.
     */
    private int level;
    public Game(Context context){
        gameInfo = new GameInfo(context);
        coins = gameInfo.getCoins();
        level = gameInfo.getLevel();
        win = 0;
        bet = gameInfo.DEFAULT_BET;
    }

    public int[][] getRandomField(){
        Random random = new Random();
        field = new int[5][3];
        for (int i = 0; i < 5; i++){
            for (int q = 0; q < 3; q++){
                field[i][q] = random.nextInt(3);
            }
        }
        return field;
    }

    /**
     * Each row scores by its longest run of equal adjacent symbols, and only runs of 4 or 5 pay.
     * win adds up the paying rows. For example, bet 300 with a run of 5 gives 4*5*300 = 6000.
     */
    public void readResult(){ // reads field result
        win = 0;
        for (int i = 0; i < 3; i++){
            int maxCount = 0;
            int count = 1;
            for (int q = 1; q < 5; q++){
                if (field[q][i] == field[q - 1][i]){
                    count++;
                }else{
                    if (count > maxCount)
                        maxCount = count;
                    count = 1;
                }
                // A run that reaches the last reel never hits the else branch, so it is closed
                // here.
                if (q == 4){
                    if (count > maxCount){
                        maxCount = count;
                    }
                }
            }
            if (maxCount > 3){
                win = win + gameInfo.K * maxCount * bet;
                level = level + gameInfo.LEVEL_K * maxCount * bet;
            }
        }
        // Each of the 3 rows costs one bet, e.g. bet 300 costs 900 per round, so a round with no
        // paying row loses 900.
        coins = coins - bet * 3 + win;
        gameInfo.saveCoins(coins);
        gameInfo.saveLevel(level);
        setDefaultBet();
    }
    public int getCoins(){
        return coins;
    }
    public int getWin(){
        return win;
    }
    public int getBet(){
        return bet;
    }
    public int getLevel(){
        return level / 10000;
    }
    public void setMaxBet(){
        bet = gameInfo.MAX_BET;
    }
    public void setDefaultBet(){
        bet = gameInfo.DEFAULT_BET;
    }
}
