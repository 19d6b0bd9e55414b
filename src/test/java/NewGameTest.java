/*
 * Plays the first scene through key presses in method-name order, each test continuing from where
 * the one before left the game: start menu, walking and camera, drawing, triggers, the old man's
 * gifts, the menus and shops, saving and loading, the map keys and the exit. Setup starts the
 * MIDlet and presses -6 once on the title screen. mainMenu and choose step through menus a row at
 * a time and confirm with '5'; record reads the game's record stores with MIDP's RecordStore, and
 * saved turns what a load must restore into one string to compare.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A new game on the first scene, played from the start menu through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.key(-6);
    }


    static void press(int code, int times) throws Exception {
        // Each key() returns only once the game has handled it, so presses never pile up.
        for (int i = 0; i < times; i++) {
            Emu.key(code);
        }
    }

    static String menuItems(String menu) throws Exception {
        // items is read from the menu object held in the screen field of that name.
        return Arrays.asList((String[]) Emu.read(Emu.get(menu), "items")).toString();
    }

    /** Opens the main menu from the map and chooses row n. */
    static void mainMenu(int row) throws Exception {
        // -7 opens the main menu; mainMenuIndex keeps the last row, so the cursor steps from
        // there: from row 2 to row 5 is three presses of -2, from row 5 to row 1 four of -1.
        Emu.key(-7);
        int at = Emu.num("mainMenuIndex");
        press(row > at ? -2 : -1, Math.abs(row - at));
        Emu.key('5');
    }

    /** Chooses row n of the open menu and confirms it, then says yes where a question follows. */
    static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emu.key(-2);
        }
        Emu.key('5');
    }

    @Test
    public void a_oldMemoriesWithNoSaveStartANewGame() throws Exception {
        // The second start entry with no save starts a new game: map /s1.pak, three actors, the
        // player at pixel 32,48 (tile 2,3 with 16-pixel tiles) and 1000 money.
        Emu.key(-2);
        Emu.key('5');
        Emu.waitState(11, 5000);
        Emu.confirmUntilIdle();
        assertEquals("/s1.pak", Emu.get("currentMapName"));
        assertEquals(3, ((Vector) Emu.getStatic("GameScreen", "actors")).size());
        assertEquals(32, Emu.num("player.posX"));
        assertEquals(48, Emu.num("player.posY"));
        assertEquals(1000, Emu.num("player.money"));
    }

    @Test
    public void b_continueWithNoSaveSaysSo() throws Exception {
        // Row 5 opens the system menu (state 18); its row 1, loading, has no save to read and says
        // so, and -7 goes back to play.
        mainMenu(5);
        assertEquals(18, Emu.state());
        choose(1);
        assertEquals("游戏没有任何存档数据！", Emu.lines("messageLines"));
        Emu.key(-7);
        assertEquals(11, Emu.state());
    }

    @Test
    public void c_walkingScrollsTheCameraAndWallsBlock() throws Exception {
        // Walls stop the player at 208,160, where the camera rests at -152,-64; walking back left
        // and up returns the camera to 0,0 with the player at 16,8.
        Emu.placePlayer(2, 8);
        press(-4, 60);
        assertEquals(-152, Emu.num("cameraX"));
        assertEquals(208, Emu.num("player.posX"));
        press(-2, 60);
        assertEquals(-64, Emu.num("cameraY"));
        assertEquals(160, Emu.num("player.posY"));
        press(-3, 60);
        press('2', 60);
        assertEquals(0, Emu.num("cameraX"));
        assertEquals(0, Emu.num("cameraY"));
        assertEquals(16, Emu.num("player.posX"));
        assertEquals(8, Emu.num("player.posY"));
    }

    @Test
    public void d_theUpperLayerIsDrawnOverActors() throws Exception {
        // One -2 press from (9,6) moves a few pixels, so posY stays in row 6 but off the tile's
        // edge; the pixels near the head and near the feet are sampled in screen coordinates,
        // position plus camera.
        Emu.placePlayer(9, 6);
        press(-2, 1);
        int x = Emu.num("player.posX") + Emu.num("cameraX");
        int y = Emu.num("player.posY") + Emu.num("cameraY");
        assertEquals(6, Emu.num("player.posY") / 16);
        assertTrue(Emu.num("player.posY") % 16 > 0);
        Image img = Image.createImage(128, 128);
        Emu.call(Emu.screen(), "paint", img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x + 8, y + 2, 1, 1);
        assertEquals(0xE53935, rgb[0] & 0xFFFFFF);
        img.getRGB(rgb, 0, 1, x + 8, y + 14, 1, 1);
        assertEquals(0x1B5E20, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void e_triggerTilesRunTheirScripts() throws Exception {
        Emu.placePlayer(2, 3);
        // Walks down from (2,3) until a trigger stops play (up to eight presses); its announcement
        // must show. Then from (3,3), three -1 presses face the shop, -6 opens it (state 20) and
        // -7 closes it.
        for (int i = 0; i < 8 && Emu.state() == 11; i++) {
            Emu.key(-2);
        }
        Emu.waitState(14, 2000);
        assertEquals("往北是药铺和铁匠铺。", Emu.lines("announceLines"));
        Emu.placePlayer(3, 3);
        press(-1, 3);
        assertEquals(11, Emu.state());
        Emu.key(-6);
        Emu.waitState(20, 2000);
        Emu.key(-7);
        assertEquals(11, Emu.state());
    }

    @Test
    public void f_talkingGivesTheGiftsOnce() throws Exception {
        // Same approach as BattleTest's setup: the old man's talk (state 12) gives 100 money (1000
        // to 1100), item 0, one skill and one equipment. Talking again gives a different line and
        // no second gifts.
        Emu.placePlayer(7, 3);
        for (int i = 0; i < 8 && Emu.state() == 11; i++) {
            Emu.key(-4);
        }
        Emu.waitState(12, 2000);
        assertEquals("老人", Emu.get("dialogSpeaker"));
        Emu.confirmUntilIdle();
        assertEquals(1100, Emu.num("player.money"));
        assertEquals("[0]", Emu.getStatic("GameScreen", "inventory").toString());
        assertEquals(1, Emu.num("skillCount"));
        assertEquals(1, Emu.num("equipCount"));
        Emu.key(-6);
        Emu.waitState(12, 2000);
        assertEquals("少侠一路保重。", Emu.lines("dialogLines"));
        Emu.confirmUntilIdle();
        assertEquals(1100, Emu.num("player.money"));
        assertEquals(1, Emu.num("skillCount"));
    }

    @Test
    public void g_theMainMenu() throws Exception {
        mainMenu(1);
        // Status lines show the starting stats with the 1100 money from the gifts.
        assertEquals("[经验：0 (1级), 金钱：1100, 生命：200/200, 法力：60/60, 武器：空, 护具：空, 攻/防：30/10]", menuItems("statusMenu"));
        Emu.key(-7);
        // At 50 hit points, row 2 (item list, state 24) opens the use menu for the herb;
        // confirming it heals 100 and empties the bag.
        Emu.set(Emu.player(), "hitPoints", 50);
        mainMenu(2);
        assertEquals(24, Emu.state());
        Emu.key('5');
        assertEquals("使用物品", Emu.read(Emu.get("confirmMenu"), "title"));
        Emu.key('5');
        assertEquals(150, Emu.num("player.hitPoints"));
        assertEquals(0, ((Vector) Emu.getStatic("GameScreen", "inventory")).size());
        Emu.key(-7);
        // Row 3 (state 30) equips weapon 0, raising attack from 30 to 80; row 4 lists the one art.
        mainMenu(3);
        assertEquals(30, Emu.state());
        Emu.key('5');
        Emu.key('5');
        assertEquals(80, Emu.num("player.attack"));
        assertEquals(0, Emu.num("equippedWeaponIdx"));
        Emu.key(-7);
        mainMenu(4);
        assertEquals("[袖箭]", menuItems("martialMenu"));
        Emu.key(-7);
        assertEquals(11, Emu.state());
    }

    @Test
    public void h_herbAndEquipmentShops() throws Exception {
        // At the herb shop, row 0 buys (state 21); each buy takes two confirms. Item 4 costs 400:
        // 1100 to 700 to 300, and the third try is refused. Row 1 sells one back for 200, half its
        // price, leaving 500 and one item 4.
        Emu.placePlayer(3, 3);
        press(-1, 3);
        Emu.key(-6);
        Emu.waitState(20, 2000);
        choose(0);
        assertEquals(21, Emu.state());
        choose(4);
        Emu.key('5');
        assertEquals(700, Emu.num("player.money"));
        Emu.keys('5', '5', '5', '5');
        assertEquals(300, Emu.num("player.money"));
        assertEquals("金钱不足！", Emu.lines("messageLines"));
        Emu.key(-7);
        choose(1);
        Emu.keys('5', '5');
        assertEquals(500, Emu.num("player.money"));
        assertEquals("[4]", Emu.getStatic("GameScreen", "inventory").toString());
        Emu.keys(-7, -7);
        assertEquals(11, Emu.state());

        // At the equipment shop (state 33), row 1 of the buy list costs more than the 500 held;
        // row 0 costs all 500. Selling the equipped weapon is refused, and the next row sells for
        // 250.
        Emu.placePlayer(6, 3);
        press(-1, 3);
        Emu.key(-6);
        Emu.waitState(33, 2000);
        choose(0);
        assertEquals(34, Emu.state());
        choose(1);
        Emu.key('5');
        assertEquals("金钱不足！", Emu.lines("messageLines"));
        Emu.keys(-1, '5', '5');
        assertEquals(0, Emu.num("player.money"));
        assertEquals(2, Emu.num("equipCount"));
        Emu.key(-7);
        choose(1);
        Emu.keys('5', '5');
        assertEquals("此装备正在使用中！", Emu.lines("messageLines"));
        assertEquals(2, Emu.num("equipCount"));
        Emu.keys(-2, '5', '5');
        assertEquals(250, Emu.num("player.money"));
        assertEquals(1, Emu.num("equipCount"));
        Emu.keys(-7, -7);
        assertEquals(11, Emu.state());
    }

    static byte[] record(String store) throws Exception {
        // Opened without creating, so a store that does not exist throws instead of coming back
        // empty.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static String saved() throws Exception {
        // Bag, counts, attack, position and camera are all part of the string, so a load that
        // misses any of them fails the compare.
        return Emu.num("player.money") + " " + Emu.getStatic("GameScreen", "inventory") + " " + Emu.num("equipCount")
                + " " + Emu.num("skillCount") + " " + Emu.num("player.attack") + " " + Emu.num("player.posX")
                + "," + Emu.num("player.posY") + " " + Emu.num("cameraX") + "," + Emu.num("cameraY");
    }

    /**
     * Static so j can compare the restore after i has gone back to the title screen.
     */
    static String atSave;

    @Test
    public void i_theSystemMenu() throws Exception {
        // Two steps down first, so the saved position is not where the scene began. After saving,
        // walking and using the herb make the fields differ, and loading from row 1 must bring the
        // string back.
        press(-2, 2);
        atSave = saved();
        mainMenu(5);
        choose(0);
        assertEquals("游戏已保存", Emu.lines("announceLines"));
        Emu.confirmUntilIdle();
        assertTrue(record("S1").length > 0);
        press(-4, 3);
        mainMenu(2);
        Emu.keys('5', '5', -7);
        assertEquals("[]", Emu.getStatic("GameScreen", "inventory").toString());
        assertNotEquals(atSave, saved());
        mainMenu(5);
        choose(1);
        Emu.confirmUntilIdle();
        assertEquals(atSave, saved());

        // Row 2 shows the two settings; store ST holds them as two bytes. Toggling row 2 flips the
        // second byte (sound off to on, [1,0] to [1,1]); the row below flips the first, [0,1] and
        // back to [1,1]. choose(1) then returns to the title screen (state 101).
        mainMenu(5);
        choose(2);
        assertEquals("[1, 0]", Arrays.toString(record("ST")));
        assertEquals("音效：关", ((String[]) Emu.read(Emu.get("systemMenu"), "items"))[2]);
        Emu.key('5');
        assertEquals("[1, 1]", Arrays.toString(record("ST")));
        assertEquals("音效：开", ((String[]) Emu.read(Emu.get("systemMenu"), "items"))[2]);
        Emu.keys(-2, '5');
        assertEquals("[0, 1]", Arrays.toString(record("ST")));
        Emu.key('5');
        assertEquals("[1, 1]", Arrays.toString(record("ST")));
        choose(1);
        Emu.waitState(101, 2000);
    }

    @Test
    public void j_oldMemoriesRestoreTheSave() throws Exception {
        // '5' on the title, then row 1, loads the save made in i, weapon 0 still equipped.
        Emu.key('5');
        choose(1);
        Emu.waitState(11, 5000);
        Emu.confirmUntilIdle();
        assertEquals(atSave, saved());
        assertEquals(0, Emu.num("equippedWeaponIdx"));
    }

    @Test
    public void k_theMapKeys() throws Exception {
        // '#' turns the overlay on; '*' then '1' starts an effect on the player and an
        // announcement, and the sampled pixel sits 6 above the player's top edge. Three '*'
        // presses, a '*' held half a second with no release, then '0', raise the money.
        Emu.key('#');
        assertTrue((Boolean) Emu.get("debugOverlay"));
        Emu.keys('*', '1');
        assertTrue((Boolean) Emu.read(Emu.player(), "effectShowing"));
        Emu.waitState(14, 2000);
        assertEquals("江湖任务：打败山贼。", Emu.lines("announceLines"));
        Image img = Image.createImage(128, 128);
        Emu.call(Emu.screen(), "paint", img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, Emu.num("player.posX") + Emu.num("cameraX") + 8, Emu.num("player.posY") + Emu.num("cameraY") - 6, 1, 1);
        assertEquals(0xFF5252, rgb[0] & 0xFFFFFF);
        Emu.confirmUntilIdle();
        int money = Emu.num("player.money");
        Emu.keys('*', '*', '*');
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('*');
        Thread.sleep(500);
        Emu.key('0');
        assertTrue(Emu.num("player.money") > money);
    }

    @Test
    public void z_saveAndExit() throws Exception {
        Emu.confirmUntilIdle();
        // S1 is deleted first, so a record found after the exit can only have been written by it;
        // row 5 of the system menu saves and exits.
        RecordStore.deleteRecordStore("S1");
        mainMenu(5);
        choose(5);
        Emu.waitExit();
        assertTrue(record("S1").length > 0);
    }
}
