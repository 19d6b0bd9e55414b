/*
 * Feeds short scripts straight into the running game's script engine and checks the fields they
 * change: variables and jumps, gifts and the bag's limit, the save round trip, and tile blocking
 * and triggers. run replaces scriptLines, rewinds scriptPos, calls setPhase(3) and pages any text
 * until idle, so each call returns only after its script has ended. All tests share one game,
 * begun once, and leave their changes in it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the map, talks, shops and saves rest on, run by the game's own script engine. */
public class GameRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.newGame();
    }

    /** Hands the lines to the running game as its script and waits until it has run them. */
    static void run(String... lines) throws Exception {
        // The Vector is the engine's own, so it is emptied and refilled in place; scriptPos goes
        // to 0 first so the new lines run from the top.
        Vector script = (Vector) Emu.getStatic("GameScreen", "scriptLines");
        Emu.setStatic("GameScreen", "scriptPos", 0);
        script.removeAllElements();
        for (String line : lines) {
            script.addElement(line);
        }
        Emu.call(Emu.screen(), "setPhase", 3);
        Emu.confirmUntilIdle();
    }

    static int var(String name) throws Exception {
        // An undeclared name reads as 0, as the first test checks with "missing".
        return Emu.num(Emu.call(Emu.screen(), "getStatValue", name));
    }

    static boolean walkable(int x, int y) throws Exception {
        // Tile index is row times 22 plus column, the column count of this scene's map.
        return (Boolean) Emu.call(Emu.screen(), "isTileWalkable", y * 22 + x);
    }

    @Test
    public void variablesConditionsAndLabels() throws Exception {
        // Trace of n: 5, +3 is 8, *2 is 16, -1 is 15, /3 is 5. n=5 jumps to yes past 8n,100; n>5
        // with an empty label is false, so 8n,50 is skipped; n!5 is false, so 7 is added (12); n<0
        // is false, 1 is added (13), and ";" ends the script before 8n,1000. N stays apart from n.
        run("7n,5", "7N,9", "8n,3,+", "8n,2,*", "8n,1,-", "8n,3,/", "9n=5,yes", "8n,100", "yes:",
                "9n>5,", "8n,50", "a", "9n!5,no", "8n,7,+", "no:", "9n<0,end", "8n,1,+", ";", "8n,1000", "end:");
        assertEquals(13, var("n"));
        // gift was never declared, so it reads 0, the jump is taken and n is set to -3.
        run("[n,1", "9gift=0,give", ";", "give:", "8n,-3");
        assertEquals(-3, var("n"));
        assertEquals(0, var("missing"));
    }

    @Test
    public void giftsAreFreeAndTheBagHoldsThirty() throws Exception {
        int money = Emu.num("player.money");
        Vector bag = (Vector) Emu.getStatic("GameScreen", "inventory");
        // One more P1 line than the bag has free places, so the last gift finds the 30 places full
        // and announces it; unchanged money shows the gifts cost nothing.
        String[] lines = new String[31 - bag.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "P1";
        }
        run(lines);
        assertEquals(money, Emu.num("player.money"));
        assertEquals(30, bag.size());
        assertEquals("物品箱已满！", Emu.lines("announceLines"));
        // N2 given twice still counts one skill, O9 adds one equipment, and 5-20 takes 20 money.
        run("N2", "N2", "O9", "5-20");
        assertEquals(1, Emu.num("skillCount"));
        assertEquals(1, Emu.num("equipCount"));
        assertEquals(money - 20, Emu.num("player.money"));
    }

    @Test
    public void theSaveIsReadBackFieldByField() throws Exception {
        // ^ sets level 3, experience 150, attack 60, defense 20, and hit points and magic at 300
        // and 90 with their maxima the same; U saves, and kept is stored at 42.
        run("7kept,0", "8kept,42", "^3,150,60,20,300,90", "U");
        String saved = Emu.num("player.level") + " " + Emu.num("player.experience") + " " + Emu.num("player.attack")
                + " " + Emu.num("player.defense") + " " + Emu.num("player.hitPoints") + " " + Emu.num("player.maxHitPoints")
                + " " + Emu.num("player.magicPoints") + " " + Emu.num("player.maxMagic") + " " + var("kept")
                + " " + Emu.num("player.facing");
        assertEquals("3 150 60 20 300 300 90 90 42 1", saved);
        run("^1,0,1,1,1,1", "8kept,0", "Aa,l");
        // A save that can't be written, here with no scene title yet, leaves the last save as it was.
        Emu.set(Emu.screen(), "savedMapName", null);
        run("U");
        assertEquals("游戏保存失败！", Emu.lines("announceLines"));
        Emu.call(Emu.screen(), "loadGame");
        Emu.confirmUntilIdle();
        assertEquals(saved, Emu.num("player.level") + " " + Emu.num("player.experience") + " " + Emu.num("player.attack")
                + " " + Emu.num("player.defense") + " " + Emu.num("player.hitPoints") + " " + Emu.num("player.maxHitPoints")
                + " " + Emu.num("player.magicPoints") + " " + Emu.num("player.maxMagic") + " " + var("kept")
                + " " + Emu.num("player.facing"));
    }

    @Test
    public void tilesBlockAndTriggersCanBeCleared() throws Exception {
        // Fixed tiles of the scene's map: (1,1) and (9,7) open, (0,0) and (3,2) blocked.
        assertTrue(walkable(1, 1));
        assertFalse(walkable(0, 0));
        assertFalse(walkable(3, 2));
        assertTrue(walkable(9, 7));
        // Setting layer 0 of (4,4) to 0, or layer 1 of (5,4) to a negative value, blocks the tile;
        // a positive layer-1 value leaves (6,4) open.
        run("?0,4,4,0", "?1,5,4,-4", "?1,6,4,4");
        assertFalse(walkable(4, 4));
        assertFalse(walkable(5, 4));
        assertTrue(walkable(6, 4));
        // An index far past the map's end counts as walkable.
        assertTrue((Boolean) Emu.call(Emu.screen(), "isTileWalkable", 100000));
        // Tile (2,5) holds trigger 2; S2,5 clears it, so the lookup then gives -1.
        assertEquals(2, Emu.call(Emu.screen(), "findTriggerAtTile", 5 * 22 + 2));
        run("S2,5");
        assertEquals(-1, Emu.call(Emu.screen(), "findTriggerAtTile", 5 * 22 + 2));
    }
}
