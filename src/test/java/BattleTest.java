import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles with the bandit of the first scene, after the old man's gifts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.newGame();
        Emu.placePlayer(7, 3);
        // Up to eight presses of -4, stopping once the talk has taken the game out of play (state
        // 11).
        for (int i = 0; i < 8 && Emu.state() == 11; i++) {
            Emu.key(-4);
        }
        Emu.confirmUntilIdle();
    }


    static Object enemy() throws Exception {
        // Actor 2 of the scene; null once the bandit is gone, as g checks after the victory.
        return Emu.call(Emu.screen(), "getActorById", 2);
    }

    /** Waits for the bandit to walk into the player; if it does not come, walks into it. */
    static void fight() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (Emu.state() != 19 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (Emu.state() != 19) {
            // Turns the bandit's pixel position into the nearest 16-pixel tile: posX 41 gives (41
            // + 8) / 16 = 3. The player then stands beside it, to its left from tile 17 on and to
            // its right below that, and walks toward it with -4 (right) or -3 (left).
            int x = (Emu.num(Emu.read(enemy(), "posX")) + 8) / 16;
            int y = (Emu.num(Emu.read(enemy(), "posY")) + 8) / 16;
            Emu.placePlayer(x >= 17 ? x - 1 : x + 1, y);
            for (int i = 0; i < 10 && Emu.state() != 19; i++) {
                Emu.key(x >= 17 ? -4 : -3);
            }
        }
        // Either way the battle must have begun within 3 seconds, and the first turn must come
        // before an action is chosen.
        Emu.waitState(19, 3000);
        awaitTurn();
    }

    /**
     * Waits until the battle menu takes keys again. After the opening phase the game thread may
     * still be starting the enemy's first strike, so the turn counts once it has held over a frame.
     */
    static void awaitTurn() throws Exception {
        // since holds the hintTimer frame at which readiness was first seen, MAX_VALUE while not
        // ready; any poll that is not ready resets it. Ready counts when the battle has ended, or
        // when the menu is enabled with no phase running. First ready at frame 40, the wait ends
        // at frame 42.
        final int[] since = {Integer.MAX_VALUE};
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object menu = Emu.get("battleMenu");
                boolean ready = Emu.state() != 19 || menu != null && (Boolean) Emu.read(menu, "enabled") && !(Boolean) Emu.get("phaseRunning");
                int frame = Emu.num("hintTimer");
                since[0] = ready ? Math.min(since[0], frame) : Integer.MAX_VALUE;
                return ready && frame >= since[0] + 2;
            }
        }, 5000);
    }

    /** Chooses an action on the battle's bottom bar. */
    static void action(int index) throws Exception {
        // Sets the row directly instead of stepping to it with keys, then confirms with '5'.
        Emu.set(Emu.get("battleMenu"), "selectedIndex", index);
        Emu.key('5');
    }

    static long vibra() throws Exception {
        // vibraUntil grows whenever the game vibrates, so comparing it before and after a round
        // shows whether a vibration happened.
        return (Long) Emu.getStatic("com.nokia.mid.ui.DeviceControl", "vibraUntil");
    }

    static boolean tunePlaying() throws Exception {
        // bgmPlayer is null until a tune has been loaded.
        Object sound = Emu.getStatic("GameScreen", "bgmPlayer");
        return sound != null && (Boolean) Emu.read(sound, "playing");
    }

    @Test
    public void a_theBanditStartsTheBattle() throws Exception {
        fight();
        assertEquals("山贼", Emu.get("battleName"));
        assertEquals(2, Emu.num("selectedActorId"));
        // Paints one frame into a 128 by 128 image and samples three pixels whose colours come
        // from the pack's images.
        Image img = Image.createImage(128, 128);
        Emu.call(Emu.screen(), "paint", img.getGraphics());
        int[] rgb = new int[3];
        img.getRGB(rgb, 0, 1, 100, 1, 1, 1);
        img.getRGB(rgb, 1, 1, 28, 66, 1, 1);
        img.getRGB(rgb, 2, 1, 98, 66, 1, 1);
        assertEquals(0x87CEEB, rgb[0] & 0xFFFFFF);
        assertEquals(0x212121, rgb[1] & 0xFFFFFF);
        assertEquals(0xC62828, rgb[2] & 0xFFFFFF);
    }

    @Test
    public void b_anAttackIsAnswered() throws Exception {
        // Both sides' hit points are taken before the round; each must then drop by exactly the
        // damage rolled in it, and both damages must be above 0.
        int enemyHp = Emu.num(Emu.read(enemy(), "hitPoints"));
        int hp = Emu.num("player.hitPoints");
        long vibra = vibra();
        action(0);
        awaitTurn();
        assertEquals(enemyHp - Emu.num("damageToEnemy"), Emu.num(Emu.read(enemy(), "hitPoints")));
        assertEquals(hp - Emu.num("damageToPlayer"), Emu.num("player.hitPoints"));
        assertTrue(Emu.num("damageToEnemy") > 0 && Emu.num("damageToPlayer") > 0);
        assertEquals("/f.o", Emu.get("lastBgm"));
        assertTrue(tunePlaying());
        assertTrue(vibra() > vibra);
    }

    @Test
    public void c_aMartialArtNeedsItsMp() throws Exception {
        // 10 magic points are too few for the art, so confirming only shows the message and stays
        // in state 32. With 60 the art plays, costs 20 (60 to 40) and takes 50 of the enemy's hit
        // points.
        Emu.set(Emu.player(), "magicPoints", 10);
        action(1);
        assertEquals(32, Emu.state());
        Emu.key('5');
        assertEquals("法力不足，无法使用此武术！", Emu.lines("messageLines"));
        assertEquals(32, Emu.state());
        Emu.set(Emu.player(), "magicPoints", 60);
        int enemyHp = Emu.num(Emu.read(enemy(), "hitPoints"));
        Emu.key('5');
        assertTrue((Boolean) Emu.get("effectPlaying"));
        awaitTurn();
        assertEquals(40, Emu.num("player.magicPoints"));
        assertEquals(enemyHp - 50, Emu.num(Emu.read(enemy(), "hitPoints")));
    }

    @Test
    public void d_aHerbInBattle() throws Exception {
        // The herb heals 100, 50 to 150, and uses up the only item in the bag; the enemy's strike
        // then comes off those 150.
        Emu.set(Emu.player(), "hitPoints", 50);
        action(2);
        // Action 2 opens the item list (state 25); one confirm moves to state 26, the next uses
        // the herb.
        assertEquals(25, Emu.state());
        Emu.key('5');
        assertEquals(26, Emu.state());
        Emu.key('5');
        assertEquals(150, Emu.num("player.hitPoints"));
        assertEquals(0, ((Vector) Emu.getStatic("GameScreen", "inventory")).size());
        awaitTurn();
        assertEquals(150 - Emu.num("damageToPlayer"), Emu.num("player.hitPoints"));
    }

    @Test
    public void e_retreatFailsAboutHalfTheTime() throws Exception {
        // Retreats until one works; each failure shows a message and gives the enemy a turn, so
        // hit points go back to 200 before each try. With even odds, 20 failures in a row come
        // about once in a million runs.
        int failed = 0;
        while (Emu.state() == 19) {
            Emu.set(Emu.player(), "hitPoints", 200);
            action(3);
            if (Emu.state() == 19) {
                assertEquals("撤退失败！", Emu.lines("messageLines"));
                failed++;
                awaitTurn();
            }
        }
        // A retreat that works returns to play and drops the battle menu.
        assertEquals(11, Emu.state());
        assertNull(Emu.get("battleMenu"));
        assertTrue(failed < 20);
    }

    @Test
    public void f_defeatRunsTheEndScript() throws Exception {
        // A second battle; at 1 hit point the player dies to the enemy's answer.
        fight();
        int money = Emu.num("player.money");
        Emu.set(Emu.player(), "hitPoints", 1);
        action(0);
        Emu.waitState(14, 5000);
        // Paging the defeat announcement runs the end script: the player is back at 32,48, the
        // start position NewGameTest sees, and after the wait holds 20 hit points and half the
        // money, by integer division (1100 gives 550).
        assertEquals("/end.o", Emu.get("lastBgm"));
        assertTrue(tunePlaying());
        Emu.confirmUntilIdle();
        assertEquals(32, Emu.num("player.posX"));
        assertEquals(48, Emu.num("player.posY"));
        Thread.sleep(1500);
        assertEquals(11, Emu.state());
        assertEquals(20, Emu.num("player.hitPoints"));
        assertEquals(money / 2, Emu.num("player.money"));
    }

    @Test
    public void g_victoryWithSoundAndVibrationOff() throws Exception {
        // -7 opens the main menu; row 5 is confirmed, the two rows reached by -2 are each toggled,
        // and -7 backs out, leaving soundFlag and vibrateFlag at 0.
        Emu.key(-7);
        Emu.set(Emu.get("mainMenu"), "selectedIndex", 5);
        Emu.keys('5', -2, -2, '5', -2, '5', -7);
        assertEquals(0, Emu.num(Emu.getStatic("GameScreen", "soundFlag")) + Emu.num(Emu.getStatic("GameScreen", "vibrateFlag")));
        Emu.set(Emu.player(), "hitPoints", 200);
        long vibra = vibra();
        fight();
        Emu.set(enemy(), "hitPoints", 1);
        action(0);
        Emu.waitState(14, 5000);
        // With both off the victory neither vibrates nor plays a tune, yet still levels the player
        // to 2 and fills hit points and magic to the new maxima.
        assertEquals(vibra, vibra());
        assertFalse(tunePlaying());
        assertTrue(Emu.lines("announceLines").contains("经验增加："));
        assertEquals(2, Emu.num("player.level"));
        assertEquals(Emu.num("player.maxHitPoints"), Emu.num("player.hitPoints"));
        assertEquals(Emu.num("player.maxMagic"), Emu.num("player.magicPoints"));
        assertTrue(Emu.num("player.maxHitPoints") > 200 && Emu.num("player.attack") > 30);
        assertNull(enemy());
        Emu.confirmUntilIdle();
    }
}
