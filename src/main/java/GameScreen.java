/*
 * Runs a tile-map role-playing game on a full-screen canvas whose own thread calls updateFrame
 * every frameDelay milliseconds while gameState is between 10 and 99, and drives the splash and
 * title screens otherwise. Each frame steps the script interpreter by one line (stepScript,
 * executeScriptLine), moves the map actors and advances the battle phase chain startPhase,
 * tickFrame, endPhase. Key presses are routed by gameState to the open ListMenu, and chosen rows
 * come back through handleMenuEvent, which sets the next state. Scripts pause with scriptPhase 4
 * while a dialog, announcement or walk runs, resume with 3 and are idle at 5. Settings, the save
 * game and downloaded scene packs live in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends FullCanvas implements Runnable, CommandListener, ProgressListener, ClickListener {
    /**
     * Bonus per equipment id 0–9, parallel with defenseBonuses, itemPrices, weaponNames and
     * powerLabels. A positive entry marks a weapon, so ids 0–4 are weapons and 5–9 armour; the
     * change-equipment code in handleMenuEvent relies on that split.
     */
    public static final int[] attackBonuses = {
            50, 90, 150, 200, 300, 0, 0, 0, 0, 0
    };
    /**
     * Defense bonus per equipment id; only the armour ids 5–9 have one. levelUp removes the worn
     * bonus before scaling defense and adds it back afterwards.
     */
    public static final int[] defenseBonuses = {
            0, 0, 0, 0, 0, 30, 50, 100, 150, 200
    };
    /**
     * Buying price per equipment id. Selling returns half, so a 1500 piece sells for 750.
     */
    public static final int[] itemPrices = {
        500, 1500, 2500, 5000, 8000, 300, 1000, 2000, 4000, 5000
    };
    public static int statColor = 12933414;
    /**
     * Fill colour of the enemy health bar in drawBattle.
     */
    public static int barColor = 16711680;
    /**
     * Colour of most text: the status line in state 27, names in battle and the fill of outlined
     * dialog and hint text.
     */
    public static int textColor = 16777215;
    /**
     * Price per consumable item id 0–4, read through itemPrice. Selling pays half, so an 80 item
     * gives 40.
     */
    public static int[] herbPrices = {
        30, 80, 30, 80, 400
    };
    /**
     * Damage per skill id. startSkillEffect puts it straight into damageToEnemy, so the enemy's
     * defense roll does not reduce skill damage.
     */
    public static final int[] attackValues = {
        50, 100, 180, 280, 400, 600, 1000, 2000
    };
    /**
     * Magic points needed per skill id. The battle skill list refuses a skill when
     * player.magicPoints is below this, and startSkillEffect subtracts it.
     */
    public static final int[] skillManaCosts = {
        20, 30, 60, 100, 150, 250, 400, 600
    };
    /**
     * Number of cell bytes per map cell that enterMap skips over; layerValueAt and isTileWalkable
     * read cells with a fixed stride of 2.
     */
    public byte layerCount;
    public final int gridStep;
    /**
     * Equipment names by equipment id; the status view uses it for both the weapon and the armour.
     */
    public static final String[] weaponNames = {
        "短铁剑", "长铁剑", "古铜剑", "宝石剑", "月影剑", "逍遥衫", "蓝绸衫", "玄铁甲", "朱雀铠", "真武袍"
    };
    /**
     * Bonus text per equipment id, shown as the title of equipment lists for the highlighted row.
     */
    public static final String[] powerLabels = {
        "攻击力50", "攻击力90", "攻击力150", "攻击力200", "攻击力300", "防御力30",
        "防御力50", "防御力100", "防御力150", "防御力200"
    };
    /**
     * Rows of the equipment shop menu; row 0 opens buying and row 1 selling in handleMenuEvent.
     */
    public static final String[] equipActionNames = {
        "购买装备", "卖出装备"
    };
    /**
     * Rows of the item shop menu; row 0 opens buying and row 1 selling in handleMenuEvent.
     */
    public static final String[] itemActionNames = {
        "购买物品", "卖出物品"
    };
    /**
     * Commands of the battle menu, built in startBattle; handleMenuEvent acts on the row number.
     */
    public static final String[] battleMenuNames = {
        "战斗", "物品", "防御", "撤退"
    };
    public static final String[] attackMenuNames = {
        "攻击", "武术"
    };
    public static final String[] authorLabels = {
        "作者名字：", "发言内容："
    };
    /**
     * Rows of the map menu opened with the right soft key; handleMenuEvent reads slots 0–5 in this
     * order.
     */
    public static final String[] mainMenuNames = {
        "论坛", "状态", "物品", "装备", "武术", "系统"
    };
    /**
     * Consumable item ids 0–4 index this array together with healItemDescs, herbShopNames and
     * herbPrices; the inventory stores only the ids.
     */
    public static final String[] herbNames = {
        "甘草", "当归", "人参", "灵芝", "神仙丹"
    };
    /**
     * Effect text per item id, used as the item list title; applyUseItemEffect carries out the
     * effect.
     */
    public static final String[] healItemDescs = {
        "补100点生命值", "补300点生命值", "补100点法力值", "补300点法力值", "全部补满"
    };
    /**
     * Rows of the item buy list. buildInventoryMenu takes the text before the first dash as the
     * item's short name.
     */
    public static final String[] herbShopNames = {
        "甘草 - 30钱", "当归 - 80钱", "人参 - 30钱", "灵芝 - 80钱", "神仙丹 - 400钱"
    };
    /**
     * Help text and about text, shown from the title menu by rows 2 and 3 after wrapping.
     */
    public static final String[] aboutTexts = {
        "        - 江湖侠情下 -\n\n       《江湖侠情下》方寸屏幕里演绎着爱恨情仇，拇指间的决战江湖，它是真实的江湖再现，没有虚情，没有矫饰，风月间流淌着依依眷恋，爱亦江湖，恨亦江湖，《江湖侠情下》带你逐梦天涯。\n\n   - 场景下载说明 -\n     游戏过程中将下载部分游戏场景，请开通GPRS服务，并设置好网络连接。\n\n        - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n确定：\n    左功能键 或 5\n\n取消及游戏菜单：\n    右功能键\n",
        "        - 江湖侠情 -\n\n版本号：1.0.0\n示例发行商-中国地区发行\n客服email：\nsupport@publisher.example\nhttp://www.publisher.example\n客服电话：\n000－00000000;\n00000000000\n\n示例工作室\n示例工作室版权所有\n某人修改   \nwww.studio.example\n"
    };
    /**
     * Forum menu rows; row 3 requests list type 1 and the others type 0.
     */
    public static final String[] forumMenuNames = {
        "江湖告示", "游戏论坛", "发表言论", "论坛精华"
    };
    /**
     * Skill names by skill id, parallel with martialDescs, attackValues and skillManaCosts.
     */
    public static final String[] martialArtNames = {
        "袖箭", "金钱镖阵", "燕子飞镖", "寒玉掌", "流星镖阵", "漫天花雨", "寒霜阵", "北冥神功"
    };
    public static final String[] martialDescs = {
        "攻:50 气:-20", "攻:100 法:-30", "攻:180 法:-60", "攻:280 法:-100", "攻:400 法:-150", "攻:600 法:-250", "攻:1000 法:-400", "攻:2000 法:-600"
    };
    /**
     * Title menu rows handled by keyPressed in state 104: new game, continue, help, about and
     * exit.
     */
    public static final String[] startMenuNames = {
        "新的历程", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"
    };
    public static final String[] elementNames = {
        "金", "木", "土", "水", "火"
    };
    /**
     * Prefixes of the seven status rows that handleMenuEvent fills with current values.
     */
    public static final String[] statLabels = {
        "经验：", "金钱：", "生命：", "法力：", "武器：", "护具：", "攻/防："
    };
    /**
     * System menu rows; updateSoundMenu appends an on or off word to rows 2 and 3.
     */
    public static final String[] systemMenuNames = {
        "保存游戏", "继续上次", "音效：", "振动：", "返回主菜单", "保存并退出"
    };
    /**
     * Rows of the shared confirm menu; row 0 means yes.
     */
    public static final String[] yesNoNames = {
        "是", "否"
    };

    /**
     * Battle phase being timed by tickFrame, 50 to 58, or -1 between phases.
     */
    public static int battlePhase;
    /**
     * While true, updateFrame calls tickFrame each frame and the screen is repainted from there.
     */
    public boolean phaseRunning;
    /**
     * Frames since the phase began. startPhase and endPhase keep the count while a skill effect
     * plays, so the chained phases do not reset drawBattle's effect timing.
     */
    public int frameTick;
    /**
     * Owned equipment ids; only the first equipCount entries count. resetPlayerState gives it 30
     * slots.
     */
    public static byte[] equipmentSlots;
    public byte equipCount;
    /**
     * List of owned equipment for equipping, shown in state 30.
     */
    public ListMenu equipChangeMenu;
    public Image adImage;
    public Command backCommand;
    public static Image bottomBarImage;
    public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public ListMenu buyEquipMenu;
    public ListMenu buyItemMenu;
    /**
     * Pack of shared resources loaded with the title screen: scripts, battle images, effect images
     * and tunes.
     */
    public static ResourcePack commonPak;
    /**
     * Tile size in pixels, read from the map block in enterMap; tileIndexAt and the drawing code
     * divide by it.
     */
    public int tileHeight;
    public int tileWidth;
    /**
     * Set by canPlaceActor when a tile, not an actor or the map edge, stopped the step.
     */
    public boolean tileBlocked;
    /**
     * Index into equipmentSlots of the worn weapon, or -1. Selling a lower slot shifts it down by
     * one.
     */
    public int equippedWeaponIdx;
    public int equippedArmorIdx;
    /**
     * Slot of the actor being talked to or fought, set on contact in canPlaceActor; -1 after
     * removal or when the player meets the map edge.
     */
    public int selectedActorId;
    /**
     * Forum list page counted from 0; requests send it plus 1.
     */
    public int forumPage;
    /**
     * Script path current when the last map was entered. saveGame stores it and loadGame runs it
     * again.
     */
    public String lastLoadedFile;
    /**
     * Tile index under the player's hitbox centre at the previous movePlayer call.
     */
    public int lastTile;
    public ListMenu equipShopMenu;
    public ListMenu shopMenu;
    /**
     * Line drawn over black in state 27.
     */
    public String statusText;
    public int enemyAttack;
    public int enemyDefense;
    public int damageToEnemy;
    public static Image[] bgTiles;
    /**
     * 1 after the player lost the last battle and 0 after a win; phase 51 checks it to give the
     * enemy the first strike.
     */
    public byte battleOutcome;
    public String battleName;
    public ListMenu skillMenu;
    public ListMenu battleMenu;
    public ListMenu combatMenu;
    /**
     * Skill id chosen in the battle skill list; drawBattle picks the effect pattern from it.
     */
    public int selectedSkill;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Five image slots released when the map menu closes.
     */
    public Image[] dialogImages;
    public ListMenu mainMenu;
    /**
     * Consumable ids held as decimal strings, at most 30 as addItem enforces.
     */
    public static Vector inventory = new Vector();
    public int mapRows;
    public ListMenu textPage;
    public static Image hpBarIcon;
    /**
     * Shared HTTP client; results arrive through onProgress and are read according to netMode.
     */
    public static HttpDownloader netClient = new HttpDownloader();
    /**
     * Kind of the running request: 0 scene pack, 1 notice, 2 forum post, 3 forum list.
     */
    public static byte netMode;
    /**
     * run calls updateFrame only while this is true; onProgress sets it.
     */
    public static boolean loadPending = true;
    /**
     * Milliseconds per frame. Message and announcement timers add it each frame, so a 1000 ms
     * duration lasts about 12 frames at 80 ms.
     */
    public static int frameDelay;
    /**
     * Set when setMapTile changes the loaded map data and cleared when a pack is opened.
     */
    public boolean mapDirty;
    /**
     * Marks a failed download or store; when the current message expires updateFrame returns to
     * the map or to the title.
     */
    public boolean loadFailed;
    public boolean showBattleCursor;
    /**
     * True while a loaded save position is pending: spawnActor keeps new actors off it and
     * exitBattle restores it once.
     */
    public boolean hasRestorePoint;
    /**
     * Blanks the screen behind an announcement; script command 4 reads it from field 3.
     */
    public boolean textOverlay;
    public boolean messageVisible;
    /**
     * 1 plays tunes and 0 silences them. It is stored with vibrateFlag in record 1 of store ST,
     * vibrate byte first.
     */
    public static byte soundFlag;
    public static byte vibrateFlag;
    public boolean enemyAnimating;
    public boolean escapeAnim;
    public boolean playerAttackAnim;
    public boolean defendAnim;
    public boolean counterAnim;
    public boolean effectPlaying;
    public ListMenu forumMenu;
    /**
     * Set by the pound key; paint then lists every actor except element 0 with its slot and
     * position.
     */
    public boolean debugOverlay;
    public boolean keyDown;
    public boolean keyLeft;
    /**
     * While set, keyPressed ignores every key; camera scrolls and the start of a battle set it.
     */
    public boolean inputLocked;
    public boolean keyRight;
    public boolean keyAction;
    public boolean keyUp;
    /**
     * Frames the star key has been held, counted by processHeldKeys.
     */
    public int keyHold;
    public boolean sceneReady;
    /**
     * Map pack path written to the save; loadGame replays it with command M.
     */
    public String savedMapName;
    public String currentMapName;
    public String hintText;
    /**
     * Frames since the last showHint; the hint text is drawn while it is below 20.
     */
    public int hintTimer;
    /**
     * Player direction, position and camera copied from a loaded save, used by spawnActor and
     * exitBattle.
     */
    public byte savedDirection;
    public int savedPosX;
    public int savedPosY;
    public int savedMoveY;
    public int savedMoveX;
    public int savedCameraX;
    public int savedCameraY;
    public Image splashImage;
    /**
     * Frames on the splash screen: at 25 a second image replaces the first and after 40 the title
     * loads.
     */
    public static int splashTicks;
    /**
     * Learnt skill ids; the first skillCount entries count and the rest hold -1. resetPlayerState
     * gives it 20 slots.
     */
    public static byte[] skillIds;
    /**
     * Images of the running skill effect; endPhase(58) clears them.
     */
    public static Image[] effectFrames = new Image[2];
    public byte skillCount;
    public ListMenu martialMenu;
    public Image titleImage;
    /**
     * Start of the current map block in mapPak.data. Cells begin 4 bytes later, after the column,
     * row, tile width and tile height bytes.
     */
    public int mapDataOffset;
    public String lastTileset;
    public String tilesetPath;
    /**
     * Read cursor for readMapByte while enterMap parses the block.
     */
    public int mapReadPos;
    /**
     * Tiles cut from the tileset; a layer value v draws mapTiles[v - 1], and 0 means no tile.
     */
    public Image[] mapTiles;
    /**
     * Last highlighted row of the map menu, restored when it reopens.
     */
    public byte mainMenuIndex;
    public ListMenu titleMenu;
    public int titleSelection;
    /**
     * Announcement length in ms; the confirm key sets it to 0 to end early.
     */
    public int announceDuration;
    public static String[] announceLines;
    /**
     * Milliseconds the current announcement has been shown.
     */
    public int textElapsed;
    /**
     * Tile index that stopped canPlaceActor's last check, or -1; the confirm key runs that tile's
     * trigger.
     */
    public int blockedTile;
    public Command nextPageCmd;
    /**
     * Experience threshold of the previous level; expForNextLevel scales it.
     */
    public int expNeeded;
    /**
     * Slot number of the last spawned actor; the player is slot 0 and each spawn takes the next
     * number.
     */
    public int spriteCounter;
    /**
     * State to return to from the item list: 24 from the map menu, 19 in battle.
     */
    public byte itemMenuReturnState;
    /**
     * How many equipment ids, counting from 0, the current shop sells.
     */
    public int shopItemCount;
    /**
     * Index of the script line being run. stepScript adds one after each line, so a label jump
     * sets it to the label line itself, which is then passed over.
     */
    private static int scriptPos;
    /**
     * Cycles 0–3 on the title screen to bob the small image.
     */
    public int titleAnimFrame;
    public boolean onSpecialTile;
    public Command prevPageCmd;
    public String spareText;
    public Image skillImage;
    /**
     * nextInt can be negative, so a remainder ranges from -(n - 1) to n - 1 unless wrapped in
     * Math.abs.
     */
    public Random rng;
    /**
     * The player, slot 0, placed as element 0 of actors by enterMap.
     */
    public static Actor player;
    /**
     * Per-round rolls from prepareBattle.
     */
    public int playerAttack;
    public int playerDefense;
    public static Image effectImage;
    public ListMenu itemMenu;
    /**
     * Frames walked and frames to walk in state 36; moveDir holds the direction.
     */
    public int moveElapsed;
    public int moveTargetTicks;
    public int moveDir;
    public ListMenu statusMenu;
    public int damageToPlayer;
    public static ResourcePack mapPak;
    /**
     * Wrapped lines of the open dialog.
     */
    public static String[] dialogLines;
    public int dialogPosition;
    /**
     * Cycles 0–4 to bob the continue marker under a dialog.
     */
    public int dialogAnim;
    public String dialogSpeaker;
    /**
     * First dialog line shown; two lines are shown at a time.
     */
    public int dialogScroll;
    /**
     * Script file name per trigger, parallel with mapScriptIds; clearTrigger sets an entry to null
     * to disable it.
     */
    public String[] mapScriptNames;
    /**
     * Tile index of each trigger, as read by enterMap.
     */
    public int[] mapScriptIds;
    /**
     * 3 runs one line per frame, 4 pauses while a dialog, walk, announcement or load is under way,
     * 5 means idle. Player walking and talking act only at 5.
     */
    public static int scriptPhase;
    /**
     * Pixels still to scroll in phase 50, moved towards 0 by scrollSpeed each frame.
     */
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public ListMenu sellEquipMenu;
    public ListMenu sellItemMenu;
    public Command sendCmd;
    /**
     * Whole tiles that fit down and across the view, set in enterMap.
     */
    public int visibleRows;
    public int visibleCols;
    /**
     * Menu showing the lines of the current announcement.
     */
    public ListMenu announceMenu;
    /**
     * Current tune player, replaced whenever a different tune starts.
     */
    private static Sound bgmPlayer;
    /**
     * Path of the last tune started. The blank start value differs from any path, so the first
     * playBgm always builds a player.
     */
    public String lastBgm = " ";
    /**
     * Slot of the actor walked by startWalk: 0 is the player and -1 none.
     */
    public int activeActorId;
    /**
     * Last script started by runScript; enterMap copies it to lastLoadedFile.
     */
    public static String lastScriptPath;
    /**
     * Image cache of key and frame array pairs, filled in order by loadCachedImages up to
     * imageCacheSize and emptied only by clearImageCache.
     */
    public static byte imageCacheCount;
    public static byte imageCacheSize = 6;
    public static String[] imageCacheKeys = new String[imageCacheSize];
    public static Image[][] imageCache = new Image[imageCacheSize][1];
    /**
     * Star presses since the last up key; at exactly five the 0 key adds gold.
     */
    public int cheatCount;
    /**
     * Screen state: 11 map, 12 dialog, 13 hint, 14 announcement, 15 camera scroll, 16 map menu, 17
     * status, 18 system, 19, 25, 26, 31 and 32 battle, 20–23 item shop and confirm, 24 items, 27
     * download wait, 28 skills, 30 equipment, 33–35 equipment shop, 36 scripted walk, 37 forum,
     * 100 splash, 101 title, 102 text page, 104 title menu.
     */
    public static byte gameState;
    /**
     * Saved and restored with the game.
     */
    public int playTime;
    public ListMenu messageBox;
    /**
     * Lifetime in ms of the message box; messageElapsed counts up to it.
     */
    public int messageDuration;
    public static String[] messageLines;
    public int messageElapsed;
    public ListMenu systemMenu;
    public String emptyText;
    private Thread gameThread;
    public TextField nameField;
    public TextField contentField;
    /**
     * Tile indices registered by addSpecialTile, up to 10; specialTileCount counts them.
     */
    public int[] specialTiles;
    public byte specialTileCount;
    /**
     * Lines of the running script, with blank lines removed.
     */
    private static Vector scriptLines;
    /**
     * Actors on the current map, searched by slot; paint sorts them for drawing.
     */
    public static Vector actors = new Vector();
    /**
     * Script variables as StatEntry name and value. The save stores only their values in list
     * order, so the variable script must define them in the same order before a save is loaded.
     */
    public static Vector statVars;
    public int mapCols;
    /**
     * Map offset in pixels, 0 or negative; a tile at column j is drawn at j * tileWidth + cameraX.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Shared yes/no menu. Its title names the action being confirmed, and handleMenuEvent,
     * keyPressed and paint branch on that text.
     */
    public ListMenu confirmMenu;

    /**
     * Creates the commands, starts the frame thread, reads the sound and vibration settings and
     * shows the splash. The thread first sees gameState 0, which run does nothing for, until
     * loadSplash sets 100.
     */
    public GameScreen() {
        // 初始化界面命令
        backCommand = new Command("返回", Command.BACK, 0);
        sendCmd = new Command("发送", Command.SCREEN, 0);
        nextPageCmd = new Command("下一页", Command.SCREEN, 0);
        prevPageCmd = new Command("上一页", Command.SCREEN, 0);
        lastTileset = null;
        layerCount = 2;
        currentMapName = null;
        statusText = null;
        specialTiles = new int[10];
        spareText = new String(" ");
        equippedWeaponIdx = -1;
        equippedArmorIdx = -1;
        rng = new Random();
        forumPage = 0;
        gridStep = 2;
        dialogScroll = 0;
        sceneReady = true;
        emptyText = " ";
        frameDelay = 80;
        // 启动主线程
        gameThread = new Thread(this);
        gameThread.start();
        // 读取音效振动设置
        SaveStore record = new SaveStore();
        record.open("ST");
        // Record 1 of ST holds vibrate then sound; the first run writes both as on.
        if (record.getRecordCount() > 0) {
            byte[] data = record.readRecord(1);
            vibrateFlag = data[0];
            soundFlag = data[1];
        } else {
            soundFlag = 1;
            vibrateFlag = 1;
            byte[] data = new byte[2];
            data[1] = 1;
            data[0] = 1;
            record.addRecord(data);
        }
        record.close();
        // loadSplash also sets gameState to 100, which starts the splash handling in run.
        loadSplash();
    }

    public void handleMenuEvent(Object menu, int type, int slot) {
        // For every menu except forumMenu, which reads getSelectedIndex itself, slot carries the
        // chosen row. confirmMenu serves several actions: its title names the pending one, and row
        // 0 means yes.
        if (menu == mainMenu) {
            switch (slot) {
                case 0:
                    forumMenu = new ListMenu("江湖论坛", forumMenuNames, 30, 20, 4, 1, 65);
                    gameState = 37;
                    break;
                case 1: {
                    // Copies the labels so the rows can be overwritten with values without
                    // changing statLabels.
                    String[] statsText = new String[statLabels.length];
                    for (int i = 0; i < statLabels.length; i++) {
                        statsText[i] = statLabels[i];
                    }
                    statusMenu = new ListMenu(null, statsText, 8, 5, 7, 1, 104);
                    statusMenu.enabled = false;
                    statusMenu.items[0] = new StringBuffer().append(statLabels[0]).append(player.experience).append(" (").append(player.level)
                            .append("级").append(")").toString();
                    statusMenu.items[1] = new StringBuffer().append(statLabels[1]).append(player.money).toString();
                    statusMenu.items[2] = new StringBuffer().append(statLabels[2]).append(player.hitPoints).append("/").append(player.maxHitPoints)
                            .toString();
                    statusMenu.items[3] = new StringBuffer().append(statLabels[3]).append(player.magicPoints).append("/").append(player.maxMagic)
                            .toString();
                    String weaponName = "空";
                    if (equippedWeaponIdx != -1) {
                        // equippedWeaponIdx indexes equipmentSlots, which holds the equipment id
                        // used to find the name.
                        weaponName = weaponNames[equipmentSlots[equippedWeaponIdx]];
                    }
                    statusMenu.items[4] = new StringBuffer().append(statLabels[4]).append(weaponName).toString();
                    String armorName = "空";
                    if (equippedArmorIdx != -1) {
                        armorName = weaponNames[equipmentSlots[equippedArmorIdx]];
                    }
                    statusMenu.items[5] = new StringBuffer().append(statLabels[5]).append(armorName).toString();
                    statusMenu.items[6] = new StringBuffer().append(statLabels[6]).append(player.attack).append("/").append(player.defense)
                            .toString();
                    statusMenu.requestFocus();
                    gameState = 17;
                    break;
                }
                case 2:
                    itemMenu = buildInventoryMenu(0);
                    itemMenu.requestFocus();
                    itemMenuReturnState = 24;
                    gameState = 24;
                    break;
                case 3:
                    equipChangeMenu = buildEquipMenu();
                    equipChangeMenu.resetScroll();
                    equipChangeMenu.requestFocus();
                    gameState = 30;
                    break;
                case 4:
                    martialMenu = buildMartialMenu(0);
                    martialMenu.resetScroll();
                    martialMenu.requestFocus();
                    gameState = 28;
                    break;
                case 5: {
                    String[] settings = new String[systemMenuNames.length];
                    for (int i = 0; i < systemMenuNames.length; i++) {
                        settings[i] = systemMenuNames[i];
                    }
                    systemMenu = new ListMenu(null, settings, 22, 12, 6, 1, 76);
                    // Writes the on and off words into rows 2 and 3 before the menu is first
                    // drawn.
                    updateSoundMenu();
                    gameState = 18;
                    break;
                }
                default:
                    break;
            }
        } else if (menu == systemMenu) {
            switch (slot) {
                case 0:
                    saveGame();
                    break;
                case 1:
                    loadGame();
                    break;
                case 2:
                    if (soundFlag == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSoundMenu();
                    break;
                case 3:
                    if (vibrateFlag == 1) {
                        setVibrateEnabled(false);
                    } else {
                        setVibrateEnabled(true);
                    }
                    updateSoundMenu();
                    break;
                case 4:
                    leaveMenu(0);
                    break;
                case 5:
                    saveGame();
                    iApp.exit();
                    break;
                default:
                    break;
            }
        } else if (menu == battleMenu) {
            switch (slot) {
                case 0:
                    // Attack: roll both sides, then phase 52 plays the advance, 53 hits the enemy,
                    // and 54 and 55 give the enemy its reply.
                    prepareBattle(0);
                    startPhase(52);
                    battleMenu.requestFocus();
                    gameState = 19;
                    break;
                case 1:
                    skillMenu.requestFocus();
                    gameState = 32;
                    break;
                case 2:
                    // prepareBattle(1) rolls a defending turn for the enemy's reply once an item
                    // is used. In battle state 19 the compact list (mode 2) is built.
                    prepareBattle(1);
                    if (gameState == 19) {
                        itemMenu = buildInventoryMenu(2);
                    } else {
                        itemMenu = buildInventoryMenu(0);
                    }
                    itemMenu.requestFocus();
                    itemMenuReturnState = 19;
                    gameState = 25;
                    break;
                case 3:
                    // Escape needs an even nextInt, about half of calls, and an escapable enemy;
                    // success clears the battle images and returns to the map.
                    if (rng.nextInt() % 2 == 0 && getActorById(selectedActorId).escapable) {
                        clearImageRefs();
                        returnToMap();
                        break;
                    }
                    // A failed escape hands the enemy its turn: phase 54 leads to the hit in 55.
                    showMessage("撤退失败！", 300, (byte) 0);
                    prepareBattle(0);
                    startPhase(54);
                    break;
                default:
                    break;
            }
        } else if (menu == shopMenu) {
            switch (slot) {
                case 0:
                    buyItemMenu.resetScroll();
                    // The title shows the effect of row 0, which is highlighted after resetScroll.
                    buyItemMenu.title = healItemDescs[0];
                    buyItemMenu.requestFocus();
                    gameState = 21;
                    break;
                case 1:
                    sellItemMenu = buildInventoryMenu(1);
                    sellItemMenu.setListener(this);
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.requestFocus();
                    gameState = 22;
                    break;
                default:
                    break;
            }
        } else if (menu == equipShopMenu) {
            switch (slot) {
                case 0:
                    // Mode 1 lists the first shopItemCount pieces at full price.
                    buyEquipMenu = buildShopEquipMenu(1);
                    buyEquipMenu.title = powerLabels[0];
                    buyEquipMenu.requestFocus();
                    gameState = 34;
                    break;
                case 1:
                    sellEquipMenu = buildShopEquipMenu(2);
                    sellEquipMenu.setListener(this);
                    sellEquipMenu.title = "卖出装备";
                    sellEquipMenu.requestFocus();
                    gameState = 35;
                    break;
                default:
                    break;
            }
        } else if (menu == confirmMenu) {
            if (confirmMenu.title.compareTo("购买物品") == 0) {
                buyItemMenu.requestFocus();
                gameState = 21;
                if (slot == 0) {
                    addItem(buyItemMenu.getSelectedIndex(), false);
                }
            } else if (confirmMenu.title.compareTo("购买装备") == 0) {
                buyEquipMenu.requestFocus();
                gameState = 34;
                if (slot == 0) {
                    int selected = buyEquipMenu.getSelectedIndex();
                    // The price is checked before deducting, so buying never takes money below 0.
                    if (player.money < itemPrices[selected]) {
                        showMessage("金钱不足！", 500, (byte) 0);
                    } else {
                        player.money -= itemPrices[selected];
                        addEquipment((byte) selected, false);
                    }
                }
            } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                if (slot == 0) {
                    // The id is read before the later rows are shifted.
                    byte weaponIndex = equipmentSlots[sellEquipMenu.getSelectedIndex()];
                    int index = sellEquipMenu.getSelectedIndex();
                    // Worn pieces cannot be sold.
                    if (index != equippedWeaponIdx && index != equippedArmorIdx) {
                        player.money += itemPrices[weaponIndex] / 2;
                        // Later slots move down one, and a worn piece after the sold one keeps its
                        // index in step. Example: selling slot 1 while the weapon is in slot 3
                        // leaves the weapon at slot 2.
                        for (int i = index; i < equipmentSlots.length - 1; i++) {
                            equipmentSlots[i] = equipmentSlots[i + 1];
                        }
                        equipCount--;
                        if (equippedWeaponIdx > index) {
                            equippedWeaponIdx--;
                        }
                        if (equippedArmorIdx > index) {
                            equippedArmorIdx--;
                        }
                        sellEquipMenu.removeItem(index);
                    } else {
                        showMessage("此装备正在使用中！", 500, (byte) 0);
                    }
                }
                gameState = 35;
                sellEquipMenu.requestFocus();
            } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                if (slot == 0) {
                    int index = sellItemMenu.getSelectedIndex();
                    int itemId = inventoryItemId(index);
                    if (itemId >= 0) {
                        inventory.removeElementAt(index);
                        sellItemMenu.removeItem(index);
                        // Selling pays half the price: an 80 item gives 40.
                        player.money += itemPrice(itemId) / 2;
                    }
                }
                gameState = 22;
                sellItemMenu.requestFocus();
            } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                if (slot == 0) {
                    int index = equipChangeMenu.getSelectedIndex();
                    // A positive attack bonus marks a weapon; every other item counts as armour.
                    // The old item's bonus is removed before the new one is added, so attack
                    // and defense each include one equipped bonus. Example: swapping a 50 weapon
                    // for a 150 one raises attack by 100.
                    if (attackBonuses[equipmentSlots[index]] > 0) {
                        if (equippedWeaponIdx >= 0) {
                            player.attack -= attackBonuses[equipmentSlots[equippedWeaponIdx]];
                        }
                        player.attack += attackBonuses[equipmentSlots[index]];
                        equippedWeaponIdx = index;
                    } else {
                        if (equippedArmorIdx >= 0) {
                            player.defense -= defenseBonuses[equipmentSlots[equippedArmorIdx]];
                        }
                        player.defense += defenseBonuses[equipmentSlots[index]];
                        equippedArmorIdx = index;
                    }
                }
                gameState = 30;
                equipChangeMenu.requestFocus();
            } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                int itemId = -1;
                if (slot == 0) {
                    // The highlighted item's effect is applied, then it leaves the inventory and
                    // the list, and the title describes the item highlighted after that.
                    int index = itemMenu.getSelectedIndex();
                    if (index >= 0) {
                        itemId = inventoryItemId(index);
                        if (!applyUseItemEffect(itemId)) {
                            return;
                        }
                        inventory.removeElementAt(index);
                        itemMenu.removeItem(index);
                        if (inventory.size() > 0) {
                            itemMenu.title = healItemDescs[inventoryItemId(itemMenu.getSelectedIndex())];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    }
                }
                // Goes back to the list or, in battle, to the battle menu, where using an item
                // ends the turn: phase 54 starts the enemy's reply.
                gameState = itemMenuReturnState;
                if (gameState == 19) {
                    battleMenu.requestFocus();
                } else {
                    itemMenu.requestFocus();
                }
                if (gameState == 19 && itemId > -1) {
                    startPhase(54);
                }
            }
        } else if (menu == forumMenu) {
            // forumMenu is read by its own selection, not by slot.
            switch (forumMenu.getSelectedIndex()) {
                case 0:
                    // netMode 1 shows the response as a message when the download finishes.
                    netMode = 1;
                    netClient.startDownload("http://cp.publisher.example/jhxq/RC?c=getNotify");
                    gameState = 11;
                    break;
                case 1:
                    // netMode 3 opens the response as a paged form; forumPage goes back to the
                    // first page.
                    netMode = 3;
                    forumPage = 0;
                    netClient.startDownload("http://cp.publisher.example/jhxq/RC?c=getMSG&type=0&rc=5&page=1");
                    gameState = 11;
                    break;
                case 2:
                    // Posting goes through a form with name and content fields; sending is handled
                    // in commandAction.
                    showChatForm();
                    break;
                case 3:
                    netMode = 3;
                    forumPage = 0;
                    netClient.startDownload("http://cp.publisher.example/jhxq/RC?c=getMSG&type=1&rc=5&page=1");
                    gameState = 11;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Appends without resetting scriptPos, so loadGame can queue commands after clearing the list.
     */
    private void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    /** 回复生命值并做上限截断 */
    public void healHp(int amount) {
        // HP is capped at player.maxHitPoints.
        player.hitPoints += amount;
        if (player.hitPoints > player.maxHitPoints) {
            player.hitPoints = player.maxHitPoints;
        }
    }

    /** 回复法力值并做上限截断 */
    public void healMp(int amount) {
        // Capped at maxMagic, like healHp.
        player.magicPoints += amount;
        if (player.magicPoints > player.maxMagic) {
            player.magicPoints = player.maxMagic;
        }
    }

    /** Finishes a battle phase and chains into the next one. */
    public void endPhase(int phase) {
        // Marks the phase finished before any chained startPhase below sets the next one.
        phaseRunning = false;
        battlePhase = -1;
        if (!effectPlaying) {
            frameTick = 0;
        }
        switch (phase) {
            // Camera scroll done: input comes back and the paused script continues.
            case 50:
                inputLocked = false;
                gameState = 11;
                setPhase(3);
                break;
            case 51:
                // Battle intro done: after a lost battle the enemy strikes first through 54.
                battleMenu.enabled = true;
                inputLocked = false;
                if (battleOutcome == 1) {
                    startPhase(54);
                }
                break;
            case 52:
                defendAnim = false;
                if (!effectPlaying) {
                    startPhase(53);
                }
                break;
            case 53:
                enemyAnimating = false;
                // The damage is applied only once the hit animation ends, so drawBattle shows the
                // number first.
                getActorById(selectedActorId).hitPoints -= damageToEnemy;
                if (getActorById(selectedActorId).hitPoints <= 0) {
                    startPhase(57);
                    break;
                }
                startPhase(54);
                break;
            case 54:
                effectImage = null;
                System.gc();
                escapeAnim = false;
                startPhase(55);
                break;
            case 55:
                // Each enemy turn drains a tenth of the enemy's maximum magic, floored at 0.
                getActorById(selectedActorId).magicPoints -= getActorById(selectedActorId).maxMagic / 10;
                if (getActorById(selectedActorId).magicPoints < 0) {
                    getActorById(selectedActorId).magicPoints = 0;
                }
                playerAttackAnim = false;
                battleMenu.enabled = true;
                // The player's damage lands here; a defeat ends the battle through 57, while a
                // survivor gets the menu back.
                player.hitPoints -= damageToPlayer;
                if (player.hitPoints <= 0) {
                    player.hitPoints = 0;
                    startPhase(57);
                }
                showBattleCursor = true;
                break;
            case 56:
                counterAnim = false;
                startPhase(53);
                break;
            case 57:
                // Battle images go first to free memory for the result tune and scripts.
                clearImageRefs();
                System.gc();
                if (player.hitPoints > 0) {
                    playBgm("/win.o");
                    // Experience gained is 80–119 % of the enemy's experience. Example: 50 gives 40
                    // to 59.
                    int gained = getActorById(selectedActorId).experience * (80 + Math.abs(rng.nextInt()) % 40) / 100;
                    player.experience = player.experience + gained;
                    String text = new StringBuffer().append("经验增加：").append(gained).toString();
                    // Gold comes with about half of wins, from base = enemy attack / 3: attack 90
                    // gives base 30 and 30–44 gold. Otherwise an item drops only on a positive odd
                    // nextInt, about a quarter of the rest, so about one win in eight.
                    if (Math.abs(rng.nextInt()) % 2 == 1) {
                        int base = getActorById(selectedActorId).attack / 3;
                        int gold = base + Math.abs(rng.nextInt() % (base / 2));
                        addGold(gold, false);
                        text = new StringBuffer().append(text).append("\n得到金钱：").append(gold).toString();
                    } else if (rng.nextInt() % 2 == 1) {
                        // Any of the five consumables, chosen evenly.
                        int itemId = Math.abs(rng.nextInt()) % herbShopNames.length;
                        addItem(itemId, false);
                        text = new StringBuffer().append(text).append("\n得到：").append(herbNames[itemId]).toString();
                    }
                    // At most one level is gained per victory, even when experience passes several
                    // thresholds.
                    if (player.experience >= expForNextLevel()) {
                        levelUp();
                        text = new StringBuffer().append("升级至：").append(player.level).append("\n").append(text).toString();
                    }
                    // A defeated enemy with a defeatScript runs it; one without is removed
                    // from the map.
                    if (getActorById(selectedActorId).hitPoints <= 0) {
                        if (getActorById(selectedActorId).defeatScript != null) {
                            runScript(mapPak, getActorById(selectedActorId).defeatScript);
                        } else {
                            removeSelectedActor();
                        }
                    }
                    // The result text becomes a command 4 line at the front of the script list, so
                    // it is announced before any defeat script lines run; resetting scriptPos
                    // makes stepScript start there.
                    scriptPos = 0;
                    scriptLines.insertElementAt(new StringBuffer().append("4").append(text).toString(), 0);
                    battleOutcome = 0;
                } else {
                    // On defeat the shared end script runs and battleOutcome 1 is kept for the
                    // next battle.
                    playBgm("/end.o");
                    runScript(commonPak, "/end.s");
                    battleOutcome = 1;
                }
                // Back to the map with the script running.
                gameState = 11;
                setPhase(3);
                break;
            case 58:
                // Skill effect finished: its frames are freed, then 53 applies the skill damage.
                effectPlaying = false;
                for (int i = 0; i < effectFrames.length; i++) {
                    effectFrames[i] = null;
                }
                System.gc();
                startPhase(53);
                break;
            default:
                break;
        }
        System.gc();
    }

    /** Advances the running battle phase by one frame. */
    public void tickFrame() {
        // Each phase ends after a fixed count of frames: 52 after 7, 53 and 55 after 3, 54 after
        // 9, while 51 and 57 end on their first frame.
        frameTick++;
        switch (battlePhase) {
            case 50:
                // Each frame moves scrollX and scrollY one scrollSpeed step toward 0 and the
                // camera with them. They reach 0 only when they are multiples of scrollSpeed: 12
                // at speed 4 takes 3 frames.
                if (scrollX > 0) {
                    scrollX -= scrollSpeed;
                    cameraX -= scrollSpeed;
                }
                if (scrollX < 0) {
                    scrollX += scrollSpeed;
                    cameraX += scrollSpeed;
                }
                if (scrollY > 0) {
                    scrollY -= scrollSpeed;
                    cameraY -= scrollSpeed;
                }
                if (scrollY < 0) {
                    scrollY += scrollSpeed;
                    cameraY += scrollSpeed;
                }
                if (scrollX == 0 && scrollY == 0) {
                    endPhase(50);
                }
                break;
            case 51:
                endPhase(51);
                break;
            case 52:
                if (frameTick > 6) {
                    endPhase(52);
                }
                if (frameTick == 5) {
                    // At frame 5 of the advance the player's startFinish animation begins.
                    player.startFinish(0, 200);
                }
                break;
            case 53:
                if (frameTick >= 3) {
                    endPhase(53);
                }
                break;
            case 54:
                if (frameTick >= 9) {
                    endPhase(54);
                }
                break;
            case 55:
                if (frameTick >= 3) {
                    endPhase(55);
                }
                break;
            case 57:
                endPhase(57);
                break;
            default:
                break;
        }
        repaintNow();
    }

    public void startPhase(int phase) {
        // Repaints first so the last frame of the previous phase is on screen before the flags
        // change.
        repaintNow();
        battlePhase = phase;
        if (!effectPlaying) {
            frameTick = 0;
        }
        phaseRunning = true;
        switch (phase) {
            case 50:
                // Input stays locked until endPhase(50).
                inputLocked = true;
                break;
            case 51:
                // Battle intro: the menu stays off until endPhase(51) enables it.
                battleMenu.enabled = false;
                showBattleCursor = true;
                break;
            case 52:
                showBattleCursor = false;
                battleMenu.enabled = false;
                defendAnim = true;
                break;
            case 53:
                // Hit feedback: the hit tune plays and the device vibrates when vibration is on.
                playBgm("/f.o");
                enemyAnimating = true;
                vibrate();
                break;
            case 54:
                enemyAnimating = false;
                defendAnim = false;
                battleMenu.enabled = false;
                // escapeAnim drives the enemy's slide in drawBattle from frame 6 of this phase.
                escapeAnim = true;
                break;
            case 55:
                playBgm("/f.o");
                playerAttackAnim = true;
                vibrate();
                break;
            case 56:
                showBattleCursor = false;
                counterAnim = true;
                // Phase 56 only sets counterAnim and then replaces itself with 52. endPhase(52)
                // continues from there as usual.
                startPhase(52);
                break;
            case 57:
                // The menu is disabled while the result is worked out.
                battleMenu.enabled = false;
                break;
            case 58:
                showBattleCursor = false;
                effectImage = commonPak.getImage("/rf.i");
                effectPlaying = true;
                // Phase 58 also hands over to 52 immediately, so battlePhase becomes 52. With
                // effectPlaying set, endPhase(52) does not start 53. Instead drawBattle calls
                // endPhase(58) when the effect ends, and that starts 53.
                startPhase(52);
                player.startFinish(0, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Returns where the nth field starts in text split by keyword: 0 for the first, otherwise just
     * past the (nth - 1)th keyword, or -1 when there are fewer. Example: "a,b,c" with nth 3 and
     * "," gives 4.
     */
    public static int indexOfNth(String text, int nth, String keyword) {
        if (nth < 1) return -1;
        if (nth == 1) return 0;
        int offset = 0;
        int matchCount = 1;
        do {
            int found = text.indexOf(keyword, offset);
            ++matchCount;
            if (found == -1) {
                return -1;
            }
            offset = found + keyword.length();
        } while (matchCount != nth);
        return offset;
    }

    /**
     * Mode 1 builds the buy list from the first shopItemCount ids at full price, any other mode
     * the sell list of owned pieces at half price. At most 5 rows show, and the sell list sits 5
     * px higher: y is 18 - (mode - 1) * 5, so 13 for mode 2.
     */
    public ListMenu buildShopEquipMenu(int mode) {
        int length = weaponNames.length;
        int visibleRows;
        String[] menuItems;
        if (mode == 1) {
            int count = this.shopItemCount;
            visibleRows = count;
            menuItems = new String[count];
            for (int i = 0; i < count; ++i) {
                menuItems[i] = new StringBuffer().append(weaponNames[i]).append(" - ").append(itemPrices[i]).append("钱").toString();
            }
        } else {
            visibleRows = equipCount;
            menuItems = new String[equipCount];
            for (int i = 0; i < equipCount; ++i) {
                menuItems[i] = new StringBuffer().append(weaponNames[equipmentSlots[i]]).append(" - ").append(itemPrices[equipmentSlots[i]] / 2).append("钱").toString();
            }
        }
        if (visibleRows > 5) {
            visibleRows = 5;
        }
        String title = null;
        if (mode == 1) {
            if (equipCount > 0) {
                title = powerLabels[equipmentSlots[0]];
            } else {
                title = "没有可出售装备";
            }
        }
        if (mode == 2) {
            title = "卖出装备";
        }
        return new ListMenu(title, menuItems, 6, 18 - (mode - 1) * 5, visibleRows, 1, 108);
    }

    /**
     * Builds the centred box for messages and announcements, at 17 px per row: 3 lines in a 128 px
     * view start at (128 - 51) / 2 = 38.
     */
    private ListMenu buildMenu(String[] menuItems) {
        ListMenu listMenu = new ListMenu(null, menuItems, 8, (iApp.viewHeight - menuItems.length * 17) / 2, menuItems.length, 1, iApp.viewWidth - 26);
        listMenu.enabled = false;
        return listMenu;
    }

    /**
     * Lists owned equipment by name with up to 5 rows showing and the first piece's bonus as the
     * title.
     */
    public ListMenu buildEquipMenu() {
        String menuTitle;
        String[] weaponMenuItems = new String[this.equipCount];
        for (int i = 0; i < this.equipCount; ++i) {
            weaponMenuItems[i] = weaponNames[equipmentSlots[i]];
        }
        int visibleRows = this.equipCount > 5 ? 5 : this.equipCount;
        menuTitle = "没有任何装备";
        if (this.equipCount > 0) {
            menuTitle = powerLabels[equipmentSlots[0]];
        }
        return new ListMenu(menuTitle, weaponMenuItems, 18, 15, visibleRows, 1, 86);
    }

    /**
     * Mode 0 is the usable list titled with the first item's effect, mode 1 the sell list with
     * half prices, and mode 2 the compact untitled list used in battle.
     */
    public ListMenu buildInventoryMenu(int mode) {
        String menuTitle;
        String[] menuItems = new String[inventory.size()];
        int itemCount = 0;
        for (int i = 0; i < menuItems.length; ++i) {
            int itemIndex = inventoryItemId(i);
            // The short name is the text before the first dash of the shop row, trimmed.
            menuItems[i] = extractField(herbShopNames[itemIndex], 1, "-").trim();
            if (mode == 1) {
                menuItems[i] = new StringBuffer().append(menuItems[i]).append(" - ").append(itemPrice(itemIndex) / 2).append("钱").toString();
            }
        }
        int visibleCount = menuItems.length > 5 ? 5 : menuItems.length;
        menuTitle = "没有任何物品";
        if (menuItems.length > 0 && mode != 2) {
            menuTitle = healItemDescs[inventoryItemId(0)];
        }
        if (mode == 2) {
            return new ListMenu(null, menuItems, 2, 18, 5, 1, 58);
        }
        return new ListMenu(menuTitle, menuItems, 18, 15, visibleCount, 1, 86);
    }

    /**
     * Mode 0 is the skill list of the map menu titled with the first skill's cost; any other mode
     * builds the compact list used in battle.
     */
    public ListMenu buildMartialMenu(int mode) {
        ListMenu listMenu;
        String[] menuItems = new String[this.skillCount];
        for (int i = 0; i < this.skillCount; ++i) {
            menuItems[i] = martialArtNames[skillIds[i]];
        }
        int visibleCount = this.skillCount > 5 ? 5 : this.skillCount;
        if (mode == 0) {
            String menuTitle = "没有任何武术";
            if (this.skillCount > 0) {
                menuTitle = martialDescs[skillIds[0]];
            }
            listMenu = new ListMenu(menuTitle, menuItems, 18, 15, visibleCount, 1, 86);
        } else
            listMenu = new ListMenu(null, menuItems, 2, 18, 5, 1, 58);
        return listMenu;
    }

    /**
     * Reads a big-endian int from the first four bytes; only the top byte keeps its sign. {0, 0,
     * 1, 2} gives 258.
     */
    public static int readInt32(byte[] buffer) {
        return (buffer[0] << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
    }

    /** Randomly turns an actor, with probability about 1/chance. */
    public void wander(Actor actor, int chance) {
        int facing = 0;
        // Direction codes as moveActor uses them: 1 down, 2 left, 3 up, 4 right. Any multiple of
        // chance, negative ones too, triggers a turn, so chance 1 always turns.
        if (this.rng.nextInt() % chance == 0)
            facing = Math.abs(this.rng.nextInt() % 4) + 1;
        switch (facing) {
            case 1:
                actor.setFacing(1);
                break;
            case 2:
                actor.setFacing(2);
                break;
            case 3:
                actor.setFacing(3);
                break;
            case 4:
                actor.setFacing(4);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the commands of the forum forms.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == backCommand) {
            // Back leaves the form for the canvas and the map state.
            iApp.display.setCurrent(iApp.screen);
            gameState = 11;
        } else if (cmd == sendCmd) {
            // Both fields must hold non-blank text. Sending returns to the canvas at once, and
            // onProgress reports the result under netMode 2.
            if (nameField.getString() == null || contentField.getString() == null) {
                iApp.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            } else if (nameField.getString().trim().length() > 0 && contentField.getString().trim().length() > 0) {
                sendForumPost(nameField.getString(), contentField.getString());
                iApp.display.setCurrent(iApp.screen);
            } else {
                iApp.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            }
        } else if (cmd == nextPageCmd) {
            forumPage++;
            netMode = 3;
            // forumPage counts from 0, while the requested page counts from 1. The list paged is
            // the one chosen in the forum menu: row 3 is the digest (type 1).
            netClient.startDownload(new StringBuffer().append("http://cp.publisher.example/jhxq/RC?c=getMSG&type=").append(forumMenu.getSelectedIndex() == 3 ? 1 : 0).append("&rc=5&page=").append(forumPage + 1).toString());
            gameState = 11;
        } else if (cmd == prevPageCmd) {
            if (forumPage > 0) {
                forumPage--;
            }
            netMode = 3;
            netClient.startDownload(new StringBuffer().append("http://cp.publisher.example/jhxq/RC?c=getMSG&type=").append(forumMenu.getSelectedIndex() == 3 ? 1 : 0).append("&rc=5&page=").append(forumPage + 1).toString());
            gameState = 11;
        }
    }

    /**
     * type 1 rolls a defending turn, used for items and skills; any other type rolls an attacking
     * one.
     */
    public void prepareBattle(int type) {
        if (type == 1) {
            this.playerAttack = 0;
            // The rolls are percentages. Player attack is 80–119 % and defence 40–59 %; when
            // defending, attack is 0 and defence 80–99 %. Enemy attack is 80–124 %. Example:
            // attack 200 gives 160–238, so against a defence of 100 rolled down to 40–59 the
            // hit does 101–198.
            this.playerDefense = player.defense * (80 + Math.abs(this.rng.nextInt()) % 20) / 100;
        } else {
            this.playerAttack = player.attack * (80 + Math.abs(this.rng.nextInt()) % 40) / 100;
            this.playerDefense = player.defense * (40 + Math.abs(this.rng.nextInt()) % 20) / 100;
        }
        this.enemyAttack = getActorById(selectedActorId).attack * (80 + Math.abs(this.rng.nextInt()) % 45) / 100;
        this.enemyDefense = getActorById(selectedActorId).defense * (40 + Math.abs(this.rng.nextInt()) % 20) / 100;
        // Damage is attack minus defense, and a negative result becomes a random 0–19, so a hit
        // never shows a negative number.
        this.damageToEnemy = this.playerAttack - this.enemyDefense;
        this.damageToPlayer = this.enemyAttack - this.playerDefense;
        if (this.damageToEnemy < 0) {
            this.damageToEnemy = Math.abs(this.rng.nextInt() % 20);
        }
        if (this.damageToPlayer < 0) {
            this.damageToPlayer = Math.abs(this.rng.nextInt() % 20);
        }
    }

    /** Deletes every downloaded scene pack listed in the "PAK" store, and then the list. */
    public void deletePakFiles() {
        SaveStore record = new SaveStore();
        record.open("PAK");
        int count = record.getRecordCount();
        for (int i = 0; i < count; i++) {
            // Record ids start at 1; each record names a store holding one downloaded pack.
            SaveStore.deleteStore(record.readString(i + 1));
        }
        record.close();
        SaveStore.deleteStore("PAK");
    }

    /**
     * Draws only when the image is present, so a missing resource leaves a gap instead of an
     * exception.
     */
    public static void drawSprite(Graphics gfx, Image image, int x, int y) {
        if (image != null)
            gfx.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor) {
        // 先画四个方向的描边颜色
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        // 再画中间填充颜色
        g.setColor(fillColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns where the nth field ends: the index of the nth keyword, or the text length when
     * there are fewer. With indexOfNth this bounds a field: "a,b,c" with nth 2 gives 2 to 3, which
     * is "b".
     */
    public static int findTokenEnd(String text, int nth, String keyword) {
        if (nth < 1) {
            return -1;
        }
        int offset = 0;
        int matchCount = 0;
        do {
            int found = text.indexOf(keyword, offset);
            ++matchCount;
            if (found == -1) {
                return text.length();
            }
            if (matchCount == nth) {
                return found;
            }
            offset = found + keyword.length();
        } while (true);
    }

    /**
     * 0 drops the map, its triggers and caches and goes to the title; any other value returns to
     * the map through returnToMap. Script command 2 calls it.
     */
    public void leaveMenu(int type) {
        if (type == 0) {
            spareText = " ";
            mapTiles = null;
            mapScriptNames = null;
            clearImageCache();
            mapPak.data = null;
            System.gc();
            loadTitle();
        } else {
            returnToMap();
        }
    }

    /**
     * After a defeat the player comes back with a tenth of maximum HP and half the money: 300 and
     * 500 become 30 and 250.
     */
    private void returnToMap() {
        if (player.hitPoints <= 0) {
            player.hitPoints = player.maxHitPoints / 10;
            player.money = player.money / 2;
        }
        // A still-active opponent has its timer reset and is turned before play resumes.
        if (getActorById(selectedActorId).active) {
            getActorById(selectedActorId).resetTick();
            if (getActorById(selectedActorId).facing == player.facing)
                getActorById(selectedActorId).setFacingOpposite(player.facing);
            else
                getActorById(selectedActorId).setFacing(player.facing);
        }
        gameState = 11;
    }

    /**
     * Drops the battle images and menus. A null battleMenu is how canPlaceActor and keyPressed
     * tell that no battle is open, so this has to run when a battle ends.
     */
    public void clearImageRefs() {
        bgTiles = null;
        skillImage = null;
        bottomBarImage = null;
        skillMenu = null;
        combatMenu = null;
        battleMenu = null;
        hpBarIcon = null;
        System.gc();
    }

    /**
     * Places the battle menu 8 px below viewHeight.
     */
    public void updateBattleMenuPos() {
        battleMenu.boxY = iApp.viewHeight + 8;
    }

    /**
     * Marks the script idle before emptying the list so stepScript does not read it.
     */
    private void clearScriptLines() {
        setPhase(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    public void releaseMapTiles() {
        mapTiles = null;
        System.gc();
    }

    /**
     * Also empties actors, so callers such as enterMap add the player again afterwards. New arrays
     * replace the old ones so their images can be collected.
     */
    public static void clearImageCache() {
        actors.removeAllElements();
        imageCacheKeys = null;
        imageCache = null;
        System.gc();
        imageCacheKeys = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize][1];
        imageCacheCount = 0;
    }

    /**
     * True only for the text true in any case; a missing field throws inside and gives false.
     */
    public final boolean readBoolProp(String line, int index) {
        try {
            if (readStringField(line, index).toLowerCase().compareTo("true") != 0)
                return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pixel position to row-major tile index: with 16 px tiles and 20 columns, (40, 35) is row 2,
     * column 2, index 42.
     */
    public int tileIndexAt(int x, int y) {
        return y / tileHeight * mapCols + x / tileWidth;
    }

    /**
     * Returns the command character as a number; executeScriptLine switches on these codes, 48
     * being '0'.
     */
    public final int firstChar(String s) {
        return s.charAt(0);
    }

    /**
     * levelUp uses this to keep the weapon bonus out of its scaling.
     */
    public int weaponAttackBonus() {
        if (this.equippedWeaponIdx >= 0)
            return attackBonuses[equipmentSlots[equippedWeaponIdx]];
        return 0;
    }

    public int armorDefenseBonus() {
        if (this.equippedArmorIdx >= 0)
            return defenseBonuses[equipmentSlots[equippedArmorIdx]];
        return 0;
    }

    /** Maps "l", "r", "d", "u" to direction codes 2, 4, 1, 3. */
    public int directionCode(String dir) {
        // Anything unrecognised also gives 1.
        int code = 1;
        if (dir.compareTo("l") == 0)
            code = 2;
        else if (dir.compareTo("r") == 0)
            code = 4;
        else if (dir.compareTo("d") == 0)
            code = 1;
        else if (dir.compareTo("u") == 0)
            code = 3;
        return code;
    }

    /**
     * Returns the index-th field of src, or null when there are fewer fields.
     */
    public static String extractField(String src, int index, String delimiter) {
        int left, right;
        left = indexOfNth(src, index, delimiter);
        if (left == -1)
            return null;
        right = findTokenEnd(src, index, delimiter);
        return new String(src.substring(left, right));
    }

    /**
     * Cells hold two bytes after the 4-byte header, one per layer. Math.abs turns a negative,
     * blocking entry into its tile number: -3 draws tile 3 while isTileWalkable still blocks it.
     */
    public final byte layerValueAt(int x, int y, int layer) {
        return (byte) Math.abs(mapPak.data[mapDataOffset + (mapCols * y + x) * 2 + layer + 4]);
    }

    /**
     * An entry that does not parse gives 0.
     */
    public int inventoryItemId(int idx) {
        return safeParseInt((String) inventory.elementAt(idx));
    }

    public int itemPrice(int itemId) {
        return herbPrices[itemId];
    }

    /**
     * A missing or non-numeric field gives 0.
     */
    public final int readIntField(String line, int index) {
        if (readStringField(line, index) != null) {
            try {
                return safeParseInt(readStringField(line, index));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 1 and 3 swap, 2 and 4 swap; anything else gives 1.
     */
    public int oppositeDir(int dir) {
        switch (dir) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    public int expForNextLevel() {
        // Level 25 is the cap. The huge threshold keeps endPhase from calling levelUp again.
        if (player.level >= 25)
            return 9999999;
        // Level 1 needs 100. Later levels scale the previous threshold: at level 2 with expNeeded
        // 100 that is 100 * 214 / 100 = 214, and the factor shrinks by about 3 points a level.
        if (player.level == 1)
            return 100;
        return expNeeded * (220 - player.level * 3 - player.level / 10) / 100;
    }

    /**
     * Returns null for an unknown slot, since elementAt(-1) throws and is caught.
     */
    public Actor getActorById(int actorId) {
        try {
            int idx = indexOfActorId(actorId);
            return (Actor) actors.elementAt(idx);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the slot, not the list position, of the first actor with that name, or -1.
     */
    public int getActorIdByName(String name) {
        for (int i = 0; i < actors.size(); ++i) {
            if (name.compareTo(((Actor) actors.elementAt(i)).name) == 0) {
                return ((Actor) actors.elementAt(i)).slot;
            }
        }
        return -1;
    }

    /**
     * Position in actors of the actor with this slot, or -1.
     */
    public int indexOfActorId(int actorId) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).slot == actorId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One extra row covers a partly shown row, unless the map's bottom edge sits exactly on the
     * view's.
     */
    public final int getVisibleRows() {
        if (mapRows * tileHeight + cameraY == iApp.viewHeight)
            return visibleRows;
        return visibleRows + 1;
    }

    public final int getVisibleCols() {
        if (mapCols * tileWidth + cameraX == iApp.viewWidth)
            return visibleCols;
        return visibleCols + 1;
    }

    /**
     * cameraX is 0 or negative, so its magnitude is the scrolled distance: -40 with 16 px tiles
     * starts at column 2.
     */
    public final int getFirstVisibleCol() {
        if (tileWidth <= 0) return 0;
        return Math.abs(cameraX) / tileWidth;
    }

    public final int getFirstVisibleRow() {
        if (tileHeight <= 0) return 0;
        return Math.abs(cameraY) / tileHeight;
    }

    /** Returns the index-th comma separated field after the command character. */
    public final String readStringField(String line, int index) {
        try {
            String s = new String(line.substring(1, line.length()).trim());
            if (s.length() <= 0)
                return null;
            // A comma is appended so the last field is closed like the rest: "1Guard,Hi,0" gives
            // "Hi" for index 2.
            return extractField(new StringBuffer().append(s).append(",").toString(), index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lastBreak = 0;
        int currentWidth = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        // Width is measured with smallFont. A line breaks when its width reaches maxWidth or at
        // '\n'. The character that caused a break starts the next line, while a '\n' is dropped.
        for (int i = 0; i < text.length(); ++i) {
            currentWidth += smallFont.charWidth(text.charAt(i));
            if (currentWidth >= maxWidth || text.charAt(i) == '\n') {
                lastBreak = i;
                lines.addElement(new String(text.substring(lineStart, lastBreak)));
                lineStart = i;
                if (text.charAt(i) == '\n') lineStart++;
                lineCount++;
                currentWidth = 0;
            }
        }
        // The rest after the last break becomes the final line; an empty text gives an empty
        // array.
        if (lastBreak < text.length()) {
            if (text.charAt(lastBreak) == '\n')
                lastBreak++;
            lines.addElement(new String(text.substring(lastBreak, text.length())));
        }
        String result[] = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Names compare case-insensitively; an unknown name reads as 0.
     */
    public final int getStatValue(String name) {
        for (int i = 0; i < statVars.size(); i++) {
            StatEntry v = (StatEntry) statVars.elementAt(i);
            if (v.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return v.value;
            }
        }
        return 0;
    }

    /**
     * Moves scriptPos to the line equal to label plus ':', in any case, and stepScript then steps
     * past it. An unknown label leaves scriptPos as it was, so the script simply continues.
     */
    public final void seekScriptLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String s = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (s.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                scriptPos = i;
                break;
            }
        }
    }

    /**
     * Shows the first splash image from the map pack; run takes over in state 100.
     */
    public void loadSplash() {
        mapPak = new ResourcePack("/ma.pak");
        splashImage = mapPak.getImage("/sp.i");
        repaint();
        gameState = 100;
    }

    /**
     * Reopens both packs, since starting a game and leaving to the title drop them, and shows the
     * title image.
     */
    public void loadTitle() {
        splashImage = null;
        System.gc();
        mapPak = new ResourcePack("/ma.pak");
        commonPak = new ResourcePack("/co.pak");
        titleImage = mapPak.getImage("/m.i");
        adImage = mapPak.getImage("/ad.i");
        titleSelection = 0;
        gameState = 101;
    }

    /**
     * Shows a forum response in a form: '|' in the text separates lines and a rule follows every
     * second line. The page commands come back through commandAction.
     */
    public void showTextForm(String textContent) {
        Form form = new Form(forumMenuNames[1]);
        String lines[] = wrapText(textContent.replace('|', '\n'), 999999);
        for (int i = 0; i < lines.length; ++i) {
            form.append(new StringBuffer().append(lines[i]).append('\n').toString());
            if (i % 2 == 1)
                form.append("------------------------\n");
        }
        form.addCommand(backCommand);
        form.addCommand(nextPageCmd);
        form.addCommand(prevPageCmd);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
    }

    /**
     * Frees the title resources and runs initGame. gameState -1 keeps run idle meanwhile; 99 then
     * falls in the 10–99 range, so updateFrame starts and the queued script sets the real state.
     */
    public void startGame() {
        titleImage = null;
        adImage = null;
        mapPak = null;
        titleMenu = null;
        System.gc();
        gameState = -1;
        initGame(hasRestorePoint);
        System.gc();
        gameState = 99;
    }

    /**
     * The author name takes up to 10 characters and the message up to 128.
     */
    public void showChatForm() {
        Form form = new Form(forumMenuNames[2]);
        nameField = new TextField(authorLabels[0], "", 10, TextField.ANY);
        contentField = new TextField(authorLabels[1], "", 128, TextField.ANY);
        form.append(nameField);
        form.append(contentField);
        form.addCommand(backCommand);
        form.addCommand(sendCmd);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
    }

    /** Download progress callback: 0 started, 1 finished, 2 progress, 3/101 failed. */
    public void onProgress(int event, int value) {
        loadPending = true;
        switch (event) {
            case 0: {
                String text = null;
                switch (netMode) {
                    case 0:
                        text = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                        break;
                    case 1:
                        text = new StringBuffer().append("读取").append(forumMenuNames[0]).append("...").toString();
                        break;
                    case 2:
                        text = "正在发送消息...";
                        break;
                    case 3:
                        text = "正在接收数据...";
                        break;
                    default:
                        break;
                }
                // 600000 ms keeps the message up until a later event replaces it.
                showMessage(text, 600000, (byte) 0);
                repaintNow();
                break;
            }
            case 1:
                switch (netMode) {
                    case 0:
                        repaintNow();
                        showMessage("下载完成，保存数据！", 1000, (byte) 1);
                        try {
                            // Only one downloaded pack is kept: earlier ones are deleted before
                            // this one is stored as a single record in a store named after the map
                            // path without separators.
                            deletePakFiles();
                            RecordStore store = RecordStore.openRecordStore(ResourcePack.removePathSeparators(currentMapName), true);
                            try {
                                store.addRecord(netClient.data, 0, netClient.data.length);
                            } finally {
                                store.closeRecordStore();
                            }
                            SaveStore record = new SaveStore();
                            record.open("PAK");
                            // Listing the store in PAK lets deletePakFiles find it later.
                            record.addString(ResourcePack.removePathSeparators(currentMapName));
                            record.close();
                            netClient.data = null;
                            clearImageCache();
                            if (mapPak != null) {
                                mapPak.clear();
                            }
                            System.gc();
                            // loadMap now finds the stored pack and opens it.
                            loadMap(currentMapName);
                            showMessage("正在断开网络.", 1000, (byte) 0);
                            repaintNow();
                            loadFailed = false;
                            setPhase(3);
                        } catch (RecordStoreException e) {
                            // A store error leaves loadFailed set; when the message expires
                            // updateFrame returns to the map or the title.
                            loadFailed = true;
                            showMessage("存储器满，下载失败，请清理存储器文件后重试！", 1000, (byte) 0);
                        }
                        break;
                    case 1:
                        showMessage(netClient.getResponse(), 1200, (byte) 0);
                        break;
                    case 2:
                        showMessage("消息发送成功！", 500, (byte) 0);
                        break;
                    case 3:
                        showMessage("正在断开网络.", 500, (byte) 0);
                        // Forum lists open as a form with page commands.
                        showTextForm(netClient.getResponse());
                        break;
                    default:
                        break;
                }
                repaintNow();
                break;
            case 2:
                if (netMode == 0) {
                    showMessage(new StringBuffer().append("下载进度：").append(netClient.getProgress()).append("%").toString(), 1000, (byte) 1);
                }
                break;
            case 3:
            case 101:
                showMessage("连接服务器失败，稍候请重试！", 1000, (byte) 0);
                loadFailed = true;
                break;
            default:
                break;
        }
    }

    /** Evaluates a "name<value", "name=value", "name>value" or "name!value" condition. */
    public final boolean evalCondition(String line) {
        int opIdx = 0;
        String[] ops = {"<", "=", ">", "!"};
        int pos = 0;
        for (int i = 0; i < ops.length; i++) {
            pos = line.indexOf(ops[i]);
            if (pos >= 0) {
                opIdx = i;
                break;
            }
        }
        int left = getStatValue(line.substring(0, pos));
        int right = safeParseInt(line.substring(pos + 1, line.length()));
        if (pos < 0)
            return false;
        switch (opIdx) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Empty skill list of 20 slots filled with -1, 30 equipment slots and no items.
     */
    public final void resetPlayerState() {
        cameraY = 0;
        cameraX = 0;
        skillIds = new byte[20];
        equipmentSlots = new byte[30];
        skillCount = 0;
        equipCount = 0;
        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = -1;
        }
        inventory.removeAllElements();
    }

    /**
     * Runs the variable script to its end at once, one line per loop pass, so every variable
     * exists before the start script or a save load needs it.
     */
    public void loadStatsAndScript() {
        statVars = new Vector();
        scriptLines = new Vector();
        runScript(commonPak, "/var.s");
        scriptPhase = 3;
        while (scriptPhase != 5)
            stepScript();
    }

    public String intToString(int intVal) {
        return String.valueOf(intVal);
    }

    /**
     * Blocked when layer 0 is 0, meaning no ground, or when any layer byte is negative. An index
     * outside the data lands in the catch and counts as walkable; canPlaceActor keeps its probes
     * inside the map first.
     */
    public boolean isTileWalkable(int tileId) {
        try {
            if (mapPak.data[mapDataOffset + tileId * 2 + 4] == 0)
                return false;
            for (int i = 0; i < layerCount; i++) {
                if (mapPak.data[mapDataOffset + tileId * 2 + i + 4] < 0)
                    return false;
            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }

    public final int findStatIndex(String name) {
        for (int i = 0; i < statVars.size(); i++) {
            if (((StatEntry) statVars.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the trigger on this tile, skipping ones cleared to null, or -1.
     */
    public int findTriggerAtTile(int tile) {
        for (int i = 0; i < mapScriptIds.length; i++) {
            if (tile == mapScriptIds[i] && mapScriptNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isConfirmKey(int keyCode) {
        // Accepts the left soft key (-6) or the 5 key.
        if (keyCode != -6 && keyCode != KEY_NUM5) {
            return false;
        }
        return true;
    }

    public boolean isPlayerBeyondCenter(int dir) {
        // Compares the centre of the player's frame on screen with the centre of the view.
        int playerX = player.moveX + player.frameWidth / 2;
        int playerY = player.moveY + player.frameHeight / 2;
        int viewCentreX = iApp.viewWidth / 2;
        int viewCentreY = iApp.viewHeight / 2;
        // Directions here are key directions as processHeldKeys passes them: 2 right, 4 left, 3
        // down, 1 up. True means the player has reached the centre that way, so tryMove scrolls
        // the camera instead of moving the sprite.
        if (dir == 2) {
            if (playerX < viewCentreX)
                return false;
            else
                return true;
        } else if (dir == 4) {
            if (playerX > viewCentreX)
                return false;
            else
                return true;
        } else if (dir == 3) {
            if (playerY < viewCentreY)
                return false;
            else
                return true;
        } else if (dir == 1) {
            if (playerY > viewCentreY)
                return false;
            else
                return true;
        }
        return true;
    }

    /**
     * True when the actor's frame overlaps the view, both in map pixels; -cameraX is the left edge
     * of the view.
     */
    public boolean isActorOnScreen(Actor actor) {
        if ((actor.posX + actor.frameWidth > Math.abs(cameraX))
            && (actor.posY + actor.frameHeight > Math.abs(cameraY))
            && (actor.posX < Math.abs(cameraX) + iApp.viewWidth)
            && (actor.posY < Math.abs(cameraY) + iApp.viewHeight))
            return true;
        else
            return false;
    }

    public boolean isSpecialTile(int tile) {
        // Checks against the tiles registered with addSpecialTile.
        for (int i = 0; i < specialTileCount; i++) {
            if (tile == specialTiles[i])
                return true;
        }
        return false;
    }

    /**
     * Dispatches by gameState. -1 to -4 are the arrow keys, -5 select and -7 the right soft key,
     * which closes most menus.
     */
    public void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        if (keyCode == KEY_POUND)
            debugOverlay = true;
        switch (gameState) {
            case 11:
                switch (keyCode) {
                    case -7:
                        // The right soft key opens the map menu at the row last used.
                        mainMenu = new ListMenu(null, mainMenuNames, 81, 21, 6, 1, 35);
                        mainMenu.columnWidth = 35;
                        mainMenu.selectedIndex = mainMenuIndex;
                        gameState = 16;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Confirm acts only when the step ahead is blocked and no script is
                        // active. If an actor blocks, it talks to the selected living actor
                        // outside battle. If a tile blocks, it runs that tile's
                        // trigger script, if there is one.
                        if (!canPlaceActor(player) && scriptPhase == 5) {
                            if (!tileBlocked) {
                                if (getActorById(selectedActorId) != null && battleMenu == null
                                    && getActorById(selectedActorId).hitPoints > 0) {
                                    getActorById(selectedActorId).setFacingOpposite(player.facing);
                                    if (scriptPhase == 5) {
                                        runScript(mapPak, getActorById(selectedActorId).scriptFile);
                                        setPhase(3);
                                    }
                                }
                                break;
                            }
                            if (blockedTile >= 0 && blockedTile < mapCols * mapRows) {
                                int mapIndex = findTriggerAtTile(blockedTile);
                                if (mapIndex > -1 && scriptPhase == 5) {
                                    runScript(mapPak, new StringBuffer().append("/").append(mapScriptNames[mapIndex]).toString());
                                    setPhase(3);
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        keyRight = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        keyLeft = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        keyDown = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        cheatCount = 0;
                        keyUp = true;
                        break;
                    // Star presses count up while up resets them; after exactly five, the 0 key
                    // adds keyHold * 5 gold.
                    case KEY_STAR:
                        keyHold = 0;
                        keyAction = true;
                        cheatCount++;
                        break;
                    case KEY_NUM0:
                        if (cheatCount == 5) {
                            addGold(keyHold * 5, true);
                        }
                        break;
                    case KEY_NUM1: {
                        String scriptPath = "/MISSIONX.s";
                        // The 1 key runs /MISSIONX.s from the map pack when it is there and star
                        // has been pressed.
                        if (mapPak.indexOfName(scriptPath) > 0 && cheatCount > 0) {
                            runScript(mapPak, scriptPath);
                            setPhase(3);
                        }
                        player.showEffect(1);
                        break;
                    }
                    default:
                        break;
                }
                // Moves at once on the press, so a tap still takes a step before updateFrame sees
                // the held flag.
                processHeldKeys();
                keyHold = 0;
                break;
            case 12:
                if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != 56) {
                    break;
                }
                // Advances two lines, or one near the end, and closes once the last line is the
                // top one shown. Five lines show 0–1, then 2–3, then 3–4, then the dialog closes.
                if (dialogScroll + 2 >= dialogLines.length - 1)
                    dialogScroll++;
                else
                    dialogScroll += 2;
                if (dialogScroll >= dialogLines.length - 1) {
                    // Closing the dialog resumes the paused script.
                    setPhase(3);
                    gameState = 11;
                }
                break;
            case 14:
                if (isConfirmKey(keyCode)) {
                    announceDuration = 0;
                }
                break;
            case 16:
                mainMenu.handleKey(keyCode);
                // The highlighted row is remembered for the next time the menu opens.
                mainMenuIndex = (byte) mainMenu.getSelectedIndex();
                if (keyCode == -7) {
                    mainMenu = null;
                    // Closing the menu also frees dialogImages.
                    for (int i = 0; i < dialogImages.length; i++)
                        dialogImages[i] = null;
                    System.gc();
                    gameState = 11;
                }
                break;
            case 17:
                if (!isConfirmKey(keyCode) && keyCode != -7) {
                    break;
                }
                statusMenu = null;
                gameState = 11;
                break;
            case 18:
                systemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    systemMenu = null;
                    gameState = 11;
                }
                break;
            case 19:
                if (battleMenu != null && battleMenu.enabled)
                    battleMenu.handleKey(keyCode);
                break;
            case 20:
                shopMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    shopMenu = null;
                    gameState = 11;
                }
                break;
            case 21:
                buyItemMenu.handleKey(keyCode);
                // The title follows the highlighted item's effect.
                buyItemMenu.title = healItemDescs[buyItemMenu.getSelectedIndex()];
                if (keyCode == -7) {
                    gameState = 20;
                    shopMenu.requestFocus();
                }
                if (isConfirmKey(keyCode)) {
                    confirmMenu.title = "购买物品";
                    confirmMenu.resetScroll();
                    confirmMenu.requestFocus();
                    gameState = 23;
                }
                break;
            case 22:
                sellItemMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    gameState = 20;
                    sellItemMenu = null;
                    shopMenu.requestFocus();
                }
                if (isConfirmKey(keyCode) && inventory.size() > 0) {
                    confirmMenu.title = "卖出物品";
                    confirmMenu.resetScroll();
                    confirmMenu.requestFocus();
                    gameState = 23;
                }
                break;
            case 23:
            case 26:
                confirmMenu.handleKey(keyCode);
                // The right soft key cancels a confirmation and returns to the list named by the
                // confirm title.
                if (keyCode == -7) {
                    if (confirmMenu.title.compareTo("购买物品") == 0) {
                        buyItemMenu.requestFocus();
                        gameState = 21;
                    } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                        sellItemMenu.requestFocus();
                        gameState = 22;
                    } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                        if (itemMenuReturnState == 19) {
                            itemMenu.requestFocus();
                            gameState = 25;
                        } else {
                            itemMenu.requestFocus();
                            gameState = 24;
                        }
                    }
                    if (confirmMenu.title.compareTo("购买装备") == 0) {
                        buyEquipMenu.requestFocus();
                        gameState = 34;
                        break;
                    }
                    if (confirmMenu.title.compareTo("卖出装备") == 0) {
                        sellEquipMenu.requestFocus();
                        gameState = 35;
                        break;
                    }
                    if (confirmMenu.title.compareTo("更换装备") == 0) {
                        equipChangeMenu.requestFocus();
                        gameState = 30;
                    }
                }
                break;
            case 24:
            case 25:
                itemMenu.handleKey(keyCode);
                // Outside battle the title follows the highlighted item.
                if (itemMenu.getSelectedIndex() >= 0 && itemMenuReturnState != 19)
                    itemMenu.title = healItemDescs[inventoryItemId(itemMenu.getSelectedIndex())];
                if (keyCode == -7) {
                    if (itemMenuReturnState == 19) {
                        battleMenu.requestFocus();
                        gameState = 19;
                    } else
                        gameState = 11;
                }
                if (isConfirmKey(keyCode) && itemMenu.items.length > 0 && itemMenu.getSelectedIndex() >= 0) {
                    // Item id 5 cannot be used in battle.
                    if (itemMenuReturnState == 19 && inventoryItemId(itemMenu.getSelectedIndex()) == 5) {
                        showMessage("此物品不能在战斗中使用！", 500, (byte) 0);
                        break;
                    }
                    confirmMenu.title = "使用物品";
                    confirmMenu.resetScroll();
                    confirmMenu.requestFocus();
                    // In battle the confirmation keeps state 26 so the battle screen stays behind
                    // it.
                    if (itemMenuReturnState == 19) {
                        gameState = 26;
                        break;
                    }
                    gameState = 23;
                }
                break;
            case 28:
                martialMenu.handleKey(keyCode);
                if (martialMenu.getSelectedIndex() >= 0)
                    martialMenu.title = martialDescs[skillIds[martialMenu.getSelectedIndex()]];
                if (keyCode == -7)
                    gameState = 11;
                break;
            case 30:
                equipChangeMenu.handleKey(keyCode);
                if (equipChangeMenu.getSelectedIndex() >= 0)
                    equipChangeMenu.title = powerLabels[equipmentSlots[equipChangeMenu.getSelectedIndex()]];
                if (keyCode == -7) {
                    gameState = 11;
                    break;
                }
                if (isConfirmKey(keyCode) && equipChangeMenu.getSelectedIndex() >= 0) {
                    int index = equipChangeMenu.getSelectedIndex();
                    if (index >= 0) {
                        // Worn pieces are refused; others need a yes in confirmMenu before
                        // handleMenuEvent swaps them.
                        if (index != equippedWeaponIdx && index != equippedArmorIdx) {
                            confirmMenu.title = "更换装备";
                            confirmMenu.resetScroll();
                            confirmMenu.requestFocus();
                            gameState = 23;
                            break;
                        }
                        showMessage("此装备正在使用中！", 500, (byte) 0);
                    }
                }
                break;
            case 32:
                skillMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    gameState = 19;
                    break;
                }
                if (isConfirmKey(keyCode) && skillMenu.getSelectedIndex() >= 0) {
                    selectedSkill = skillIds[skillMenu.getSelectedIndex()];
                    // A skill needs its cost in magic points. Otherwise its damage is set, the
                    // effect image loaded and phase 58 starts the effect.
                    if (player.magicPoints < skillManaCosts[selectedSkill]) {
                        showMessage("法力不足，无法使用此武术！", 400, (byte) 1);
                        skillMenu.requestFocus();
                        break;
                    }
                    battleMenu.requestFocus();
                    gameState = 19;
                    startSkillEffect(selectedSkill);
                    startPhase(58);
                }
                break;
            case 33:
                equipShopMenu.handleKey(keyCode);
                if (keyCode == -7)
                    gameState = 11;
                break;
            case 34:
                buyEquipMenu.handleKey(keyCode);
                buyEquipMenu.title = powerLabels[buyEquipMenu.getSelectedIndex()];
                if (keyCode == -7) {
                    gameState = 33;
                    buyEquipMenu = null;
                    equipShopMenu.requestFocus();
                }
                if (isConfirmKey(keyCode)) {
                    confirmMenu.title = "购买装备";
                    confirmMenu.resetScroll();
                    confirmMenu.requestFocus();
                    gameState = 23;
                }
                break;
            case 35:
                sellEquipMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    gameState = 33;
                    sellEquipMenu = null;
                    equipShopMenu.requestFocus();
                }
                if (isConfirmKey(keyCode) && equipCount > 0) {
                    confirmMenu.title = "卖出装备";
                    confirmMenu.resetScroll();
                    confirmMenu.requestFocus();
                    gameState = 23;
                }
                break;
            case 37:
                forumMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    gameState = 11;
                    forumMenu = null;
                }
                break;
            case 101:
                // Any key on the title image opens the title menu.
                titleMenu = new ListMenu(null, startMenuNames, 23, 22, 5, 1, 76);
                titleMenu.alignment = 1;
                gameState = 104;
                repaint();
                break;
            case 102:
                textPage.handleKey(keyCode);
                if (isConfirmKey(keyCode) || keyCode == -7) {
                    titleMenu.requestFocus();
                    gameState = 104;
                }
                repaint();
                break;
            case 104:
                titleMenu.handleKey(keyCode);
                // Row 0 starts fresh; row 1 resumes only when store S1 has a record, otherwise it
                // also starts fresh.
                titleSelection = titleMenu.getSelectedIndex();
                switch (keyCode) {
                    case -7:
                        gameState = 101;
                        return;
                    case -6:
                    case KEY_NUM5:
                        switch (titleSelection) {
                            case 0:
                                this.hasRestorePoint = false;
                                startGame();
                                break;
                            case 1: {
                                SaveStore record = new SaveStore();
                                record.open("S1");
                                if (record.getRecordCount() <= 0) {
                                    this.hasRestorePoint = false;
                                } else
                                    this.hasRestorePoint = true;
                                record.close();
                                startGame();
                                break;
                            }
                            case 2:
                            case 3: {
                                // Rows 2 and 3 show the help and about text wrapped 20 px narrower
                                // than the view.
                                String[] lines = wrapText(aboutTexts[titleSelection - 2], iApp.viewWidth - 20);
                                textPage = new ListMenu(null, lines, -2, 5, 7, 1, iApp.viewWidth);
                                textPage.enabled = false;
                                textPage.drawFrame = false;
                                textPage.animating = true;
                                gameState = 102;
                                break;
                            }
                            case 4:
                                iApp.exit();
                                break;
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        return;
                    case KEY_STAR:
                        // Star on the title menu deletes all downloaded scene packs.
                        deletePakFiles();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Any release clears every held flag, so with two keys down, releasing one stops both.
     */
    public void keyReleased(int keyCode) {
        this.keyRight = false;
        this.keyLeft = false;
        this.keyDown = false;
        this.keyUp = false;
        this.keyAction = false;
    }

    /**
     * Raises the level and scales stats by t percent, t = 132 - level - level / 10 but at least
     * 103. At level 2 t is 130: maxHitPoints 100 becomes 130 and attack without the weapon bonus
     * grows 30 %. Magic and defense divide by 101 and 102, so they grow slightly less. HP and MP
     * refill.
     */
    public void levelUp() {
        if (player.level >= 25)
            return;
        // The current threshold is stored before the level rises, so the next threshold builds on
        // it.
        expNeeded = expForNextLevel();
        player.level++;
        int t = (132 - player.level - player.level / 10);
        if (t <= 100)
            t = 103;
        player.maxHitPoints = player.maxHitPoints * t / 100;
        player.hitPoints = player.maxHitPoints;
        player.maxMagic = player.maxMagic * t / 101;
        player.magicPoints = player.maxMagic;
        int aBonus = weaponAttackBonus();
        player.attack = (player.attack - aBonus) * t / 100 + aBonus;
        aBonus = armorDefenseBonus();
        player.defense = (player.defense - aBonus) * t / 102 + aBonus;
    }

    /** Loads a map block from the map pack and its tileset image. */
    public boolean enterMap(String mapName, String tileset) {
        setPhase(4);
        cameraY = 0;
        cameraX = 0;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        keyAction = false;
        lastLoadedFile = lastScriptPath;
        mapScriptNames = null;
        clearImageCache();
        System.gc();
        specialTileCount = 0;
        spriteCounter = 0;
        // clearImageCache above emptied actors, so the player is added back as element 0.
        actors.addElement(player);
        player.reset();
        // Block layout: columns, rows, tile width and tile height as bytes, then columns * rows *
        // layerCount cell bytes, a trigger count, and per trigger a 2-byte big-endian tile index,
        // a name length byte and the name.
        mapReadPos = mapDataOffset = mapPak.offsets[mapPak.indexOfName(mapName)];
        mapCols = readMapByte();
        mapRows = readMapByte();
        tileWidth = readMapByte();
        tileHeight = readMapByte();
        mapReadPos += mapCols * mapRows * layerCount;
        byte numTriggers = readMapByte();
        mapScriptNames = new String[numTriggers];
        mapScriptIds = new int[numTriggers];
        int j = 0;
        for (int i = 0; i < numTriggers; i++) {
            // The low byte is masked so a value of 128 or more adds as unsigned.
            int tileId = readMapByte() << 8 | readMapByte() & 0xff;
            byte nameLen = readMapByte();
            mapScriptIds[j] = tileId;
            String scriptName = new String(mapPak.data, mapReadPos, nameLen);
            mapReadPos += nameLen;
            mapScriptNames[j] = scriptName;
            j++;
        }
        this.tilesetPath = tileset;
        if (lastTileset == null)
            loadMapBackground(tileset);
        else if (lastTileset.compareTo(tileset) != 0)
            loadMapBackground(tileset);
        // Sized once the tile size is read; getVisibleCols adds one for a partial column.
        visibleCols = iApp.viewWidth / tileWidth;
        visibleRows = iApp.viewHeight / tileHeight;
        setPhase(3);
        return true;
    }

    /**
     * Reads record 1 of S1 in exactly the order saveGame writes it, then queues two script lines:
     * M reopens the saved pack and 6 runs the saved map script. The saved position is copied so
     * exitBattle can put the player back once that script has set up the map.
     */
    public void loadGame() {
        SaveStore record = new SaveStore();
        record.open("S1");
        if (record.getRecordCount() <= 0) {
            showMessage("游戏没有任何存档数据！", 1000, (byte) 0);
            setPhase(3);
            record.close();
            return;
        }
        clearScriptLines();
        spareText = " ";
        showHint("");
        repaintNow();
        try {
            byte[] data = record.readRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            short size = dis.readShort();
            // Values are assigned to statVars by position, so the variable script must have
            // defined at least as many.
            for (int i = 0; i < size; i++) {
                ((StatEntry) statVars.elementAt(i)).value = dis.readInt();
            }
            cameraX = dis.readShort();
            cameraY = dis.readShort();
            player.level = dis.readShort();
            player.experience = dis.readInt();
            player.money = dis.readInt();
            expNeeded = dis.readInt();
            player.hitPoints = dis.readInt();
            player.maxHitPoints = dis.readInt();
            player.magicPoints = dis.readInt();
            player.maxMagic = dis.readInt();
            player.attack = dis.readInt();
            player.defense = dis.readInt();
            player.posX = dis.readShort();
            player.posY = dis.readShort();
            player.moveY = dis.readShort();
            player.moveX = dis.readShort();
            player.facing = dis.readByte();
            playTime = dis.readInt();
            skillCount = dis.readByte();
            equipCount = dis.readByte();
            equippedWeaponIdx = dis.readInt();
            equippedArmorIdx = dis.readInt();
            short itemCount = dis.readShort();
            inventory.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                inventory.addElement(intToString(dis.readByte()));
            }
            for (int i = 0; i < skillCount; i++) {
                skillIds[i] = dis.readByte();
            }
            for (int i = 0; i < equipCount; i++) {
                equipmentSlots[i] = dis.readByte();
            }
            // Strings are a length byte followed by their bytes in the platform's default
            // encoding.
            byte[] titleBytes = new byte[dis.readByte()];
            dis.read(titleBytes);
            savedMapName = new String(titleBytes);
            byte[] mapBytes = new byte[dis.readByte()];
            dis.read(mapBytes);
            String mapName = new String(mapBytes);
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            savedPosX = player.posX;
            savedPosY = player.posY;
            savedMoveY = player.moveY;
            savedMoveX = player.moveX;
            savedDirection = player.facing;
            hasRestorePoint = true;
            // The queued lines run from the start on the following frames once setPhase(3) below
            // resumes the script.
            scriptPos = 0;
            addScriptLine(new StringBuffer().append("M").append(savedMapName).toString());
            addScriptLine(new StringBuffer().append("6").append(mapName).toString());
            dis.close();
        } catch (Exception e) {
        }
        record.close();
        System.gc();
        setPhase(3);
    }

    /** Splits a script file into lines and starts running it. */
    private boolean runScript(ResourcePack pack, String scriptPath) {
        // A script missing from the given pack is looked up in commonPak.
        if (pack.indexOfName(scriptPath) < 0)
            pack = commonPak;
        // Phase 4 keeps stepScript off the list while it is rebuilt.
        scriptPhase = 4;
        System.gc();
        if (scriptPath == null) {
            return false;
        }
        if (scriptPath.trim().length() <= 0) {
            return false;
        }
        lastScriptPath = scriptPath;
        // A trailing carriage return ends the last line. Each piece between carriage returns is
        // trimmed, which also drops the carriage return and any line feed, and empty pieces are
        // skipped.
        String scriptData = new StringBuffer().append(pack.getStringByName(scriptPath)).append('\r').toString();
        int left = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < scriptData.length(); i++) {
            if (scriptData.charAt(i) == '\r') {
                String line = new String(scriptData.substring(left, i).trim());
                left = i;
                if (line.trim().length() > 0) {
                    scriptLines.addElement(line);
                }
            }
        }
        System.gc();
        scriptPhase = 3;
        return true;
    }

    /**
     * Takes the tileset from the map pack, or commonPak when absent, and cuts it into tiles of the
     * current tile size, so enterMap must read that size first.
     */
    public void loadMapBackground(String mapFile) {
        Image bg;
        System.gc();
        releaseMapTiles();
        bg = mapPak.getImage(mapFile);
        if (bg == null)
            bg = commonPak.getImage(mapFile);
        mapTiles = splitImageGrid(bg, 0, tileWidth, tileHeight);
        System.gc();
    }

    /**
     * Cuts the named image into frames once and reuses those frames for the same key until
     * clearImageCache.
     */
    public static Image[] loadCachedImages(ResourcePack res, String key, int startPos, int w, int h) {
        int cached = -1;
        for (int i = 0; i < imageCacheCount; i++) {
            if (key.compareTo(imageCacheKeys[i]) == 0) {
                cached = i;
                break;
            }
        }
        if (cached == -1) {
            imageCacheKeys[imageCacheCount] = key;
            imageCache[imageCacheCount] = splitImageGrid(res.getImage(key), startPos, w, h);
            imageCacheCount++;
            return imageCache[imageCacheCount - 1];
        }
        return imageCache[cached];
    }

    /**
     * Cuts source into w × h frames in row-major order; each frame is a transparent image onto
     * which source is drawn shifted by a negative offset. For a 48 × 32 sheet of 16 px frames,
     * frame 4 has startPos -64, so left = -64 % 48 = -16 and top = -64 / 48 * 16 = -16, exposing
     * column 1 of row 1.
     */
    public static Image[] splitImageGrid(Image source, int startPos, int w, int h) {
        int columns = source.getWidth() / w;
        int rows = source.getHeight() / h;
        Image[] frames = new Image[columns * rows];
        for (int i = 0; i < columns * rows; ++i) {
            frames[i] = DirectUtils.createImage(w, h, 0);
            int left = startPos % source.getWidth();
            int top = startPos / source.getWidth() * h;
            frames[i].getGraphics().drawImage(source, left, top, Graphics.TOP | Graphics.LEFT);
            startPos -= w;
        }
        System.gc();
        return frames;
    }

    /** Scrolls the camera one step in the given direction if the map edge allows it. */
    public boolean scrollCamera(int dir, int step) {
        // Key directions: 1 up raises cameraY toward 0 and 3 down lowers it; 4 left and 2 right do
        // the same for cameraX.
        switch (dir) {
            case 1:
                if (cameraY < 0) {
                    cameraY += step;
                    return true;
                }
                return false;
            case 2:
                // Stops at the map edge: cameraX may go down to viewWidth minus the map width, so
                // a 320 px map in a 128 px view stops at -192. A false result makes tryMove move
                // the sprite instead.
                if (cameraX - step > iApp.viewWidth - mapCols * tileWidth - step) {
                    cameraX -= step;
                    return true;
                }
                return false;
            case 3:
                if (cameraY - step > iApp.viewHeight - mapRows * tileHeight - step) {
                    cameraY -= step;
                    return true;
                }
                return false;
            case 4:
                if (cameraX < 0) {
                    cameraX += step;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Once the actor's timer exceeds 10, turns a hostile actor toward the player when within one
     * or two tiles across, else within one or two tiles vertically. A turn that canPlaceActor
     * rejects is undone, and that check can start the actor's script on contact.
     */
    public void chasePlayer(Actor actor) {
        if (actor.timer > 10) {
            int distX = Math.abs(actor.posX - player.posX) / tileWidth;
            int distY = Math.abs(actor.posY - player.posY) / tileHeight;
            byte oldFacing = actor.facing;
            if (distX <= 2 && distX > 0) {
                if (actor.posX > player.posX)
                    actor.setFacing(2);
                else if (actor.posX < player.posX)
                    actor.setFacing(4);
            } else if (distY <= 2 && distY > 0) {
                if (actor.posY > player.posY)
                    actor.setFacing(3);
                else if (actor.posY < player.posY)
                    actor.setFacing(1);
            }
            if (!canPlaceActor(actor))
                actor.facing = oldFacing;
        }
    }

    /**
     * Only active, touchable actors step.
     */
    public void updateActorAi(Actor actor) {
        if (actor.active && actor.touchable) {
            moveActor(actor);
        }
    }

    /**
     * Steps stepSize pixels the way the actor faces and advances the walk frame, wrapping at
     * framesPerDir.
     */
    private void moveActor(Actor actor) {
        switch (actor.facing) {
            case 1:
                actor.posY += actor.stepSize;
                break;
            case 2:
                actor.posX -= actor.stepSize;
                break;
            case 3:
                actor.posY -= actor.stepSize;
                break;
            case 4:
                actor.posX += actor.stepSize;
                break;
            default:
                break;
        }
        if (++actor.frameIndex >= actor.framesPerDir) {
            actor.frameIndex = 0;
        }
    }

    /**
     * Draws in layers by gameState: battle or download background, then the map for the map-side
     * states, then menus, overlays, the message box, the hint and the debug list.
     */
    public void paint(Graphics g) {
        g.setFont(smallFont);
        switch (gameState) {
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                // Battle background: the top two tile rows use tile 0, the third tile 1 and the
                // rest tile 2.
                if (bgTiles != null) {
                    for (int i = 0; i < iApp.viewWidth / bgTiles[0].getWidth(); i++) {
                        for (int j = 0; j < iApp.viewHeight / bgTiles[0].getHeight(); j++) {
                            if (i < 2)
                                drawSprite(g, bgTiles[0], j * bgTiles[0].getWidth(), i * bgTiles[0].getHeight());
                            else if (i == 2)
                                drawSprite(g, bgTiles[1], j * bgTiles[0].getWidth(), i * bgTiles[0].getHeight());
                            else
                                drawSprite(g, bgTiles[2], j * bgTiles[0].getWidth(), i * bgTiles[0].getHeight());
                        }
                    }
                }
                break;
            case 27:
                g.setColor(0);
                g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                g.setColor(textColor);
                if (statusText != null)
                    g.drawString(statusText, 10, 50, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        // render state - map and NPCs
        switch (gameState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 28:
            case 30:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                try {
                    if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
                        for (int i = getFirstVisibleRow(); i < getFirstVisibleRow() + getVisibleRows(); ++i) {
                            for (int j = getFirstVisibleCol(); j < getFirstVisibleCol() + getVisibleCols(); ++j) {
                                // A layer-0 value of 0 leaves the cell filled with the current
                                // colour.
                                if (layerValueAt(j, i, 0) != 0) {
                                    drawSprite(g, mapTiles[layerValueAt(j, i, 0) - 1], j * tileWidth + cameraX, i * tileHeight + cameraY);
                                } else {
                                    g.fillRect(j * tileWidth + cameraX, i * tileHeight + cameraY, tileWidth, tileHeight);
                                }
                            }
                        }
                        int[] bottoms = new int[actors.size()];
                        int[] order = new int[actors.size()];
                        if (gameState != 19 && gameState != 25 && gameState != 26) {
                            // sort actors by their bottom edge so nearer ones are drawn last
                            for (int i = 0; i < bottoms.length; ++i) {
                                bottoms[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).frameHeight;
                                order[i] = i;
                            }
                            // Selection sort of the bottoms, carrying each actor's index along in
                            // order.
                            for (int i = 0; i < actors.size() - 1; ++i) {
                                int minBottom = bottoms[i];
                                int minOrder = order[i];
                                int minIndex = i;
                                for (int k = i + 1; k < actors.size(); ++k) {
                                    if (bottoms[k] < minBottom) {
                                        minBottom = bottoms[k];
                                        minOrder = order[k];
                                        minIndex = k;
                                    }
                                }
                                bottoms[minIndex] = bottoms[i];
                                bottoms[i] = minBottom;
                                order[minIndex] = order[i];
                                order[i] = minOrder;
                            }
                            for (int i = 0; i < order.length; ++i) {
                                Actor actor = (Actor) actors.elementAt(order[i]);
                                if (isActorOnScreen(actor)) {
                                    // An actor is drawn before the upper layer when layer 1 is
                                    // empty in the row of its top edge, or when the row below
                                    // holds layer-1 content. The pass after the upper layer uses
                                    // the exact opposite test, so each visible actor is drawn
                                    // once.
                                    byte lv1Centre = layerValueAt((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight, 1);
                                    byte lv1Right = 0;
                                    if ((actor.posX + actor.hitX) / tileWidth * tileWidth != actor.posX + actor.hitX) {
                                        lv1Right = layerValueAt((actor.posX + actor.hitX + actor.hitWidth) / tileWidth, actor.posY / tileHeight, 1);
                                    }
                                    byte lv1Below = layerValueAt((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight + 1, 1);
                                    if (lv1Centre == 0 && lv1Right == 0 || lv1Below != 0) {
                                        actor.drawAt(g, cameraX, cameraY);
                                    }
                                }
                            }
                        }
                        // Upper layer, drawn over the first group of actors.
                        for (int i = getFirstVisibleRow(); i < getFirstVisibleRow() + getVisibleRows(); ++i) {
                            for (int j = getFirstVisibleCol(); j < getFirstVisibleCol() + getVisibleCols(); ++j) {
                                if (layerValueAt(j, i, 1) != 0) {
                                    drawSprite(g, mapTiles[layerValueAt(j, i, 1) - 1], j * tileWidth + cameraX, i * tileHeight + cameraY);
                                }
                            }
                        }
                        if (gameState != 19 && gameState != 25 && gameState != 26) {
                            // actors standing behind the upper layer are drawn over it
                            for (int i = 0; i < order.length; ++i) {
                                Actor actor = (Actor) actors.elementAt(order[i]);
                                if (isActorOnScreen(actor)) {
                                    byte lv1Centre = layerValueAt((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight, 1);
                                    byte lv1Right = 0;
                                    if ((actor.posX + actor.hitX) / tileWidth * tileWidth != actor.posX + actor.hitX) {
                                        lv1Right = layerValueAt((actor.posX + actor.hitX + actor.hitWidth) / tileWidth, actor.posY / tileHeight, 1);
                                    }
                                    byte lv1Below = layerValueAt((actor.posX + actor.hitX) / tileWidth, actor.posY / tileHeight + 1, 1);
                                    if ((lv1Centre != 0 || lv1Right != 0) && lv1Below == 0) {
                                        actor.drawAt(g, cameraX, cameraY);
                                    }
                                }
                            }
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        switch (gameState) {
            case 16:
                mainMenu.draw(g);
                break;
            case 37:
                forumMenu.draw(g);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 20:
                shopMenu.draw(g);
                break;
            case 33:
                equipShopMenu.draw(g);
                break;
            default:
                break;
        }
        // render UI overlays
        switch (gameState) {
            case 12: {
                int offset = 0;
                // dialogPosition 1 raises the dialog box by 70 px.
                if (dialogPosition == 1)
                    offset = -70;
                // The speaker's name is looked up among the actors. A match gets a 16 × 16
                // portrait box and its name drawn 20 px further right.
                int idx = getActorIdByName(dialogSpeaker);
                int arrowOffset = 0;
                if (idx < 0) {
                    arrowOffset = 20;
                }
                drawOutlinedText(g, dialogSpeaker, 25 - arrowOffset, 78 + offset, textColor, 0);
                if (idx >= 0) {
                    Actor speaker = getActorById(idx);
                    g.setColor(0);
                    g.drawRect(3, 75 + offset, 17, 17);
                    g.setColor(textColor);
                    g.fillRect(4, 76 + offset, 16, 16);
                    g.setClip(4, 76 + offset, 16, 16);
                    // The portrait uses frame 0.
                    drawSprite(g, speaker.frames[0], 4, 76 + offset);
                    g.setClip(0, 0, iApp.viewWidth, iApp.viewHeight);
                }
                int drawn = 0;
                for (int i = dialogScroll; i < dialogLines.length; i++) {
                    drawOutlinedText(g, dialogLines[i], 5, 95 + (i - dialogScroll) * 15 + offset, 0, textColor);
                    // At most two lines are shown, starting at dialogScroll.
                    if (++drawn >= 2)
                        break;
                }
                drawSprite(g, adImage, 60, 118 + offset + dialogAnim);
                break;
            }
            case 13:
                g.setColor(0);
                for (int i = 0; i < iApp.viewHeight; i += 8) {
                    // Hint transition: horizontal lines every 8 px, shifted down by hintTimer.
                    g.drawLine(0, i + hintTimer - 1, iApp.viewWidth, i + hintTimer - 1);
                }
                break;
            case 14:
                if (textOverlay) {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                }
                if (announceLines.length > 0)
                    announceMenu.draw(g);
                break;
            case 17:
                statusMenu.draw(g);
                break;
            case 18:
                systemMenu.draw(g);
                break;
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                drawBattle(g);
                if (gameState == 31) {
                    combatMenu.draw(g);
                }
                if (gameState == 32) {
                    skillMenu.draw(g);
                }
                break;
            case 21:
                buyItemMenu.draw(g);
                drawOutlinedText(g, new StringBuffer().append("剩余金钱：").append(player.money).toString(), 2, 1, textColor, 0);
                break;
            case 22:
                sellItemMenu.draw(g);
                break;
            case 28:
                martialMenu.draw(g);
                break;
            case 30:
                equipChangeMenu.draw(g);
                break;
            case 34:
                buyEquipMenu.draw(g);
                drawOutlinedText(g, new StringBuffer().append("剩余金钱：").append(player.money).toString(), 2, 1, textColor, 0);
                break;
            case 35:
                sellEquipMenu.draw(g);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 24:
            case 25:
            case 26:
                itemMenu.draw(g);
                break;
            default:
                break;
        }
        switch (gameState) {
            case 23:
            case 26:
                if (confirmMenu.title.compareTo("购买物品") == 0) {
                    buyItemMenu.draw(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余金钱：").append(player.money).toString(), 2, 1, textColor, 0);
                } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                    sellItemMenu.draw(g);
                } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                    itemMenu.draw(g);
                }
                if (confirmMenu.title.compareTo("购买装备") == 0) {
                    buyEquipMenu.draw(g);
                    drawOutlinedText(g, new StringBuffer().append("剩余金钱：").append(player.money).toString(), 2, 1, textColor, 0);
                } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                    sellEquipMenu.draw(g);
                } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                    equipChangeMenu.draw(g);
                }
                confirmMenu.draw(g);
                break;
            case 100:
                if (splashImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                    g.drawImage(splashImage, iApp.viewWidth / 2, iApp.viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 101:
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Bobs the small title image down by 0–3 px.
                if (titleAnimFrame++ >= 3) {
                    titleAnimFrame = 0;
                }
                if (adImage != null)
                    g.drawImage(adImage, iApp.viewWidth - 10, iApp.viewHeight - 9 + titleAnimFrame, Graphics.TOP | Graphics.LEFT);
                break;
            case 102:
                g.setColor(0);
                g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                textPage.draw(g);
                break;
            case 104:
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                titleMenu.draw(g);
                // Requesting another repaint keeps the title menu redrawn continuously.
                repaint();
                break;
            default:
                break;
        }
        if (messageVisible) {
            messageBox.draw(g);
        }
        // Hint text shows for the first 20 frames after showHint.
        if (hintTimer < 20 && hintText != null) {
            g.setFont(bigFont);
            drawOutlinedText(g, hintText, 2, 2, 0, textColor);
            g.setFont(smallFont);
        }
        // debug overlay
        if (debugOverlay) {
            for (int i = 1; i < actors.size(); i++) {
                Actor a = (Actor) actors.elementAt(i);
                drawOutlinedText(g, new StringBuffer().append(a.slot).append(":").append(a.posX).append("-").append(a.posY).toString(), 2, i * 15, 0, textColor);
            }
            return;
        }
    }

    /**
     * Draws one battle frame from the animation flags. Clearing hintText keeps the map hint off
     * the battle screen.
     */
    public void drawBattle(Graphics g) {
        hintText = null;
        if (enemyAnimating) {
            if (effectPlaying) {
                drawSprite(g, effectImage, 65, 45);
            }
            // The enemy shakes on the first hit frame, and the damage number rises 2 px a frame.
            if (frameTick == 1)
                getActorById(selectedActorId).shake(3);
            getActorById(selectedActorId).drawAtBase(g, 0, 0);
            drawOutlinedText(g, new StringBuffer().append("-").append(damageToEnemy).toString(), 20, 45 - frameTick * 2, 0, textColor);
        } else if (escapeAnim && frameTick >= 6) {
            if (getActorById(selectedActorId).hitPoints > 0) {
                getActorById(selectedActorId).drawAtBase(g, (frameTick - 5) * 20, 0);
            }
        } else if (getActorById(selectedActorId).hitPoints < 0 && frameTick % 2 == 1
                || getActorById(selectedActorId).hitPoints > 0) {
            getActorById(selectedActorId).draw(g);
        }
        if (defendAnim) {
            // Phase 52: the player slides left 13 px a frame.
            player.drawAtBase(g, 10 - frameTick * 13, 0);
        } else if (playerAttackAnim) {
            if (frameTick == 1)
                player.shake(3);
            player.drawAtBase(g, 0, 0);
            drawOutlinedText(g, new StringBuffer().append("-").append(damageToPlayer).toString(), 90, 45 - frameTick * 2, 0, textColor);
        } else {
            player.draw(g);
        }
        if (effectPlaying) {
            switch (selectedSkill) {
                case 0:
                case 1:
                    // Each branch moves the effect 10–12 px left per frame and ends it after 9–11
                    // frames through endPhase(58). frameTick is advanced here as well as in
                    // tickFrame.
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY);
                    if (frameTick++ > 10) {
                        endPhase(58);
                    }
                    break;
                case 2:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY - 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY + 10);
                    if (frameTick++ > 10) {
                        endPhase(58);
                    }
                    break;
                case 3:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY + 12);
                    if (frameTick++ > 10) {
                        endPhase(58);
                    }
                    break;
                case 4:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, Actor.baseY + 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, Actor.baseY + 20);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, Actor.baseY + 35);
                    if (frameTick++ > 8) {
                        endPhase(58);
                    }
                    break;
                case 5:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, frameTick * 5 - 20);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, frameTick * 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 10, frameTick * 5 + 20);
                    if (frameTick++ > 8) {
                        endPhase(58);
                    }
                    break;
                case 6:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY - 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12 - 15, Actor.baseY + 10);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY + 25);
                    if (frameTick++ > 10) {
                        endPhase(58);
                    }
                    break;
                case 7:
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY - 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12 - 30, Actor.baseY - 5);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12 - 15, Actor.baseY + 25);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12, Actor.baseY + 45);
                    drawSprite(g, effectFrames[0], 100 - frameTick * 12 - 30, Actor.baseY + 45);
                    if (frameTick++ > 10) {
                        endPhase(58);
                    }
                    break;
                default:
                    break;
            }
        } else {
            drawOutlinedText(g, getActorById(selectedActorId).name, 5, 3, textColor, 0);
            drawSprite(g, hpBarIcon, 70, 105);
            // Bars fill in tenths: enemy HP 30 of 100 gives scale 3, so 35 of the 50 px are
            // covered in black. The player's HP and MP bars are 30 px wide in 3 px steps.
            int enemyHpScale = getActorById(selectedActorId).hitPoints * 10 / getActorById(selectedActorId).maxHitPoints;
            if (enemyHpScale < 0) {
                enemyHpScale = 0;
            }
            int enemyHpLost = 50 - enemyHpScale * 5;
            int playerHpScale = player.hitPoints * 10 / player.maxHitPoints;
            int playerMpScale = player.magicPoints * 10 / player.maxMagic;
            if (playerHpScale < 0) {
                playerHpScale = 0;
            }
            if (playerMpScale < 0)
                playerMpScale = 0;
            int playerHpLost = 30 - playerHpScale * 3;
            int playerMpLost = 30 - playerMpScale * 3;
            // The enemy bar starts after its name, counted at 12 px a character plus 10.
            int hpStrLen = getActorById(selectedActorId).name.length() * 12 + 10;
            g.drawRect(hpStrLen, 5, 53, 7);
            g.setColor(16776960);
            g.drawRect(hpStrLen + 1, 6, 51, 5);
            g.setColor(barColor);
            g.fillRect(hpStrLen + 2, 7, 50, 4);
            g.setColor(0);
            g.fillRect(hpStrLen + 52 - enemyHpLost, 7, enemyHpLost, 4);
            g.fillRect(114 - playerHpLost, 108, playerHpLost, 6);
            g.fillRect(114 - playerMpLost, 116, playerMpLost, 6);
            // The cursor marks the battle menu selection, 16 px per command.
            if (showBattleCursor)
                drawSprite(g, skillImage, 1 + battleMenu.getSelectedIndex() * 16, 106);
            drawSprite(g, bottomBarImage, 3, 109);
        }
    }

    /**
     * Plays raw tone data the given number of times, replacing the current player, and does
     * nothing when sound is off. Play errors are ignored.
     */
    public void playSound(byte[] tune, int loops) {
        if (soundFlag == 0)
            return;
        soundFlag = 0;
        if (bgmPlayer != null)
            bgmPlayer.stop();
        bgmPlayer = null;
        System.gc();
        bgmPlayer = new Sound(tune, Sound.FORMAT_TONE);
        soundFlag = 1;
        try {
            bgmPlayer.play(loops);
        } catch (Exception e) {}
    }

    /**
     * A new Sound is built only when the path changes; the same tune is replayed from the existing
     * player, once.
     */
    public void playBgm(String path) {
        if (soundFlag == 0) return;
        if (path.compareTo(lastBgm) != 0) {
            byte[] tune = commonPak.getBytes(path);
            soundFlag = 0;
            if (bgmPlayer != null)
                bgmPlayer.stop();
            bgmPlayer = null;
            System.gc();
            bgmPlayer = new Sound(tune, Sound.FORMAT_TONE);
            soundFlag = 1;
        }
        // Remembered so setSoundEnabled can restart it.
        lastBgm = path;
        try {
            bgmPlayer.play(1);
        } catch (Exception e) {}
    }

    /**
     * Bytes come back signed; enterMap masks where it needs unsigned values.
     */
    public byte readMapByte() {
        byte b = mapPak.data[mapReadPos];
        mapReadPos++;
        return b;
    }

    public void resetBattleStats() {
        // The first level threshold is four times the starting experience.
        expNeeded = player.experience * 4;
        inventory.removeAllElements();
    }

    /**
     * dir is the key direction processHeldKeys passes; setFacingOpposite turns the player for
     * canPlaceActor's probe and the trigger check uses the hitbox centre before the step.
     */
    public void movePlayer(int dir) {
        player.setFacingOpposite(dir);
        int centreTile = tileIndexAt(player.posX + player.hitX + player.hitWidth / 2,
                player.posY + player.hitY + player.hitHeight / 2);
        int triggerIndex = findTriggerAtTile(centreTile);
        // A trigger fires when the player's centre enters a new trigger tile. Across tiles
        // registered with addSpecialTile it fires only on the first of a run, because
        // onSpecialTile still holds the previous tile's state at this point.
        if (triggerIndex != -1 && lastTile != centreTile) {
            int trigger = 1;
            if (isSpecialTile(centreTile) && onSpecialTile)
                trigger = 0;
            if (trigger != 0 && scriptPhase == 5) {
                runScript(mapPak, new StringBuffer().append("/").append(mapScriptNames[triggerIndex]).toString());
                setPhase(3);
            }
        }
        if (isSpecialTile(centreTile))
            onSpecialTile = true;
        else
            onSpecialTile = false;
        lastTile = centreTile;
        // A free step moves or scrolls; a blocked one tries to slide round the corner.
        if (canPlaceActor(player)) {
            tryMove(dir);
        } else {
            tryWallSlide(dir);
        }
    }

    /**
     * Held keys move the player only when no script is running; each held direction takes its own
     * step, and a held star counts frames.
     */
    public void processHeldKeys() {
        if (scriptPhase != 5) {
            return;
        }
        if (this.keyDown)
            movePlayer(3);
        if (this.keyUp)
            movePlayer(1);
        if (this.keyRight)
            movePlayer(2);
        if (this.keyLeft)
            movePlayer(4);
        if (keyAction) {
            keyHold++;
        }
    }

    /**
     * Scrolls the camera when the player is at the centre and the map edge allows it, otherwise
     * moves the sprite within the view rectangle.
     */
    private void tryMove(int facing) {
        if (this.isPlayerBeyondCenter(facing)) {
            if (this.scrollCamera(facing, player.stepSize)) {
                player.step(facing);
            } else {
                player.moveBounded(facing, 0, 0, iApp.viewWidth, iApp.viewHeight);
            }
        } else {
            player.moveBounded(facing, 0, 0, iApp.viewWidth, iApp.viewHeight);
        }
    }

    /** Nudges the player around a blocking tile corner. */
    public void tryWallSlide(int dir) {
        // Acts only when a tile blocked the step, as canPlaceActor records. A blocking actor causes
        // no slide.
        if (!tileBlocked) return;
        int left = player.posX + player.hitX;
        int top = player.posY + player.hitY;
        int centreX = left + player.hitWidth / 2;
        int centreY = top + player.hitHeight / 2;
        int rightX = left + player.hitWidth;
        int bottomY = top + player.hitHeight;
        switch (dir) {
            case 1:
                // Up: when the tile just above the hitbox centre is open, shift sideways toward
                // it, right when the player's x is left of that tile's edge and left otherwise.
                if (isTileWalkable(tileIndexAt(centreX, top - player.stepSize))) {
                    int tileLeft = centreX / tileWidth * tileWidth;
                    if (player.posX - tileLeft < 0) {
                        tryMove(2);
                        break;
                    }
                    tryMove(4);
                }
                break;
            case 2:
                if (isTileWalkable(tileIndexAt(rightX + player.stepSize, centreY))) {
                    // Sideways moves compare y with the top of the row above the centre row and
                    // shift down or up the same way.
                    int tileTop = (centreY / tileHeight - 1) * tileHeight;
                    if (player.posY - tileTop < 0) {
                        tryMove(3);
                        break;
                    }
                    tryMove(1);
                }
                break;
            case 3:
                if (isTileWalkable(tileIndexAt(centreX, bottomY + player.stepSize * 2))) {
                    int tileLeft = centreX / tileWidth * tileWidth;
                    if (player.posX - tileLeft < 0) {
                        tryMove(2);
                        break;
                    }
                    tryMove(4);
                }
                break;
            case 4:
                if (isTileWalkable(tileIndexAt(left - player.stepSize, centreY))) {
                    int tileTop = (centreY / tileHeight - 1) * tileHeight;
                    if (player.posY - tileTop < 0) {
                        tryMove(3);
                        break;
                    }
                    tryMove(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame loop: work first, then yield until frameDelay ms have passed since the frame began, so
     * 80 ms gives about 12 frames a second. States 10–99 call updateFrame; the others drive the
     * splash, title and text page.
     */
    public void run() {
        while (true) {
            long now = System.currentTimeMillis();
            if (gameState >= 10 && gameState < 100) {
                if (loadPending)
                    updateFrame();
            } else {
                switch (gameState) {
                    case 100:
                        if (splashTicks == 25)
                            splashImage = mapPak.getImage("/m8.i");
                        if (splashTicks++ >= 40)
                            loadTitle();
                        repaint();
                        break;
                    case 101:
                    case 104:
                        repaint();
                        serviceRepaints();
                        break;
                    case 102:
                        textPage.animate();
                        repaint();
                        break;
                    default:
                        break;
                }
            }
            while (System.currentTimeMillis() - now < frameDelay) {
                Thread.yield();
            }
        }
    }

    /** Runs one script line; the first character selects the command. */
    public final boolean executeScriptLine(String line) {
        // Label lines end with ':' and do nothing.
        if (line.charAt(line.length() - 1) == ':')
            return true;
        switch (firstChar(line)) {
            // Commands are characters: 48 is '0', place the player at tile x, y; '1' opens a
            // dialog with speaker, text and position; '2' leaves via leaveMenu; '3' enters a map
            // block with a tileset.
            case 48:
                placePlayer(readIntField(line, 1), readIntField(line, 2));
                break;
            case 49:
                openDialog(readStringField(line, 1), readStringField(line, 2), readIntField(line, 3));
                break;
            case 50:
                leaveMenu(readIntField(line, 1));
                break;
            case 51:
                enterMap(readStringField(line, 1), readStringField(line, 2));
                break;
            // '4' announces field 1 for field 2 ms, 1000 by default, over black when field 3 is
            // true.
            case 52: {
                int waitTime = readIntField(line, 2);
                textOverlay = readBoolProp(line, 3);
                if (waitTime <= 0)
                    waitTime = 1000;
                showAnnouncement(readStringField(line, 1), waitTime);
                break;
            }
            // '5' adds gold, announcing it when field 2 is true.
            case 53:
                addGold(readIntField(line, 1), readBoolProp(line, 2));
                break;
            case 54:
                savedMapName = currentMapName;
                scriptPhase = 5;
                runScript(mapPak, readStringField(line, 1));
                scriptPos = -1;
                break;
            // '7' defines a variable once; a later define of the same name is ignored.
            case 55: {
                String name = readStringField(line, 1);
                int answer = readIntField(line, 2);
                if (findStatIndex(name) == -1) {
                    StatEntry v = new StatEntry();
                    v.name = name;
                    v.value = answer;
                    statVars.addElement(v);
                }
                break;
            }
            // '8' updates a variable: a field 3 of '*', '+', '-' or '/' combines it with field 2
            // and anything else assigns. Example: "8gold,5,+" adds 5.
            case 56: {
                String varName = readStringField(line, 1);
                int value = readIntField(line, 2);
                String op = readStringField(line, 3);
                if (findStatIndex(varName) == -1)
                    break;
                StatEntry v = (StatEntry) statVars.elementAt(findStatIndex(varName));
                if (op != null) {
                    if (op.trim().length() > 0) {
                        switch ((byte) op.charAt(0)) {
                            case 42:
                                v.value *= value;
                                break;
                            case 43:
                                v.value += value;
                                break;
                            case 45:
                                v.value -= value;
                                break;
                            case 47:
                                v.value /= value;
                                break;
                            default:
                                v.value = value;
                                break;
                        }
                        break;
                    }
                    v.value = value;
                    break;
                }
                v.value = value;
                break;
            }
            // '9' tests field 1. True jumps to the label in field 2, or with no label runs on into
            // the next lines. False with a label continues; false without one skips to the next
            // line that is exactly "a", which ends the block.
            case 57:
                if (evalCondition(readStringField(line, 1))) {
                    seekScriptLabel(readStringField(line, 2));
                    break;
                }
                if (readStringField(line, 2).length() > 0)
                    break;
                for (int i = scriptPos; i < scriptLines.size() && ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
                    scriptPos++;
                }
                break;
            // ':' jumps to a label and ';' ends the script.
            case 58:
                seekScriptLabel(readStringField(line, 1));
                break;
            case 59:
                scriptPhase = 5;
                scriptPos = scriptLines.size();
                break;
            // '<' spawns actor /name.r facing a direction at tile x, y; with fields 5 and 6
            // positive each coordinate moves by up to one less than those, in either direction.
            case 60: {
                String path = new StringBuffer().append("/").append(readStringField(line, 1)).append(".r").toString();
                int dirCode = directionCode(readStringField(line, 2).toLowerCase());
                int mapX = readIntField(line, 3);
                int mapY = readIntField(line, 4);
                int randX = readIntField(line, 5);
                int randY = readIntField(line, 6);
                if (randX > 0 && randY > 0) {
                    spawnActor(path, dirCode, mapX + rng.nextInt() % randX, mapY + rng.nextInt() % randY);
                    break;
                }
                spawnActor(path, dirCode, mapX, mapY);
                break;
            }
            // '=' scrolls the camera by x, y at a speed, '>' turns the player and '?' writes a
            // tile value into a layer.
            case 61:
                startCameraScroll(readIntField(line, 1), readIntField(line, 2), readIntField(line, 3));
                break;
            case 62:
                player.setFacing(directionCode(readStringField(line, 1).toLowerCase()));
                break;
            case 63:
                setMapTile(readIntField(line, 1), readIntField(line, 2), readIntField(line, 3), readIntField(line, 4));
                break;
            case 64:
                removeActorById(readIntField(line, 1));
                break;
            case 65:
                getActorById(readIntField(line, 1)).facing = (byte) directionCode(readStringField(line, 2).toLowerCase());
                break;
            // 'B' walks an actor a number of tiles. 'F' below walks the player with the direction
            // flipped, because the player's walk uses key directions: "r" gives 4, flipped to 2,
            // the right key.
            case 66:
                activeActorId = readIntField(line, 1);
                startWalk(directionCode(readStringField(line, 2).toLowerCase()), readIntField(line, 3));
                break;
            case 67:
                getActorById(readIntField(line, 1)).active = readBoolProp(line, 2);
                break;
            // 'D' starts a battle against the selected actor, 'E' removes it, 'G' opens a shop,
            // 'H' shows a hint and 'I' returns to the map, restoring a loaded position.
            case 68:
                startBattle(readStringField(line, 1));
                break;
            case 69:
                removeSelectedActor();
                break;
            case 70:
                activeActorId = 0;
                startWalk(oppositeDir(directionCode(readStringField(line, 1).toLowerCase())), readIntField(line, 2));
                break;
            case 71:
                openShop(readIntField(line, 1), readIntField(line, 2));
                break;
            case 72:
                showHint(readStringField(line, 1));
                break;
            case 73:
                exitBattle();
                break;
            // 'K' and 'L' set an actor's defeat and talk scripts.
            case 75:
                getActorById(readIntField(line, 1)).defeatScript = readStringField(line, 2);
                break;
            case 76:
                getActorById(readIntField(line, 1)).scriptFile = readStringField(line, 2).trim();
                break;
            // 'M' opens a scene pack, downloading it when missing; 'N', 'O' and 'P' grant a skill,
            // equipment or item, announcing it when field 2 is true.
            case 77:
                loadMap(readStringField(line, 1));
                break;
            case 78:
                learnSkill((byte) readIntField(line, 1), readBoolProp(line, 2));
                break;
            case 79:
                addEquipment((byte) readIntField(line, 1), readBoolProp(line, 2));
                break;
            case 80:
                addItem(readIntField(line, 1), readBoolProp(line, 2));
                break;
            case 81:
                showMessage(readStringField(line, 1), readIntField(line, 2), (byte) readIntField(line, 3));
                break;
            // 'R' marks a special tile, 'S' disables a trigger, 'T' plays a tune, 'U' saves and
            // 'V' heals fully.
            case 82:
                addSpecialTile(readIntField(line, 1), readIntField(line, 2));
                break;
            case 83:
                clearTrigger(readIntField(line, 1), readIntField(line, 2));
                break;
            case 84:
                playSound(mapPak.getBytes(readStringField(line, 1)), readIntField(line, 2));
                break;
            case 85:
                saveGame();
                break;
            case 86:
                healHp(player.maxHitPoints);
                healMp(player.maxMagic);
                break;
            // 'W' pauses the script for field 1 ms behind an empty announcement.
            case 87: {
                int waitTime = readIntField(line, 1);
                if (waitTime <= 0)
                    waitTime = 1000;
                showAnnouncement("", waitTime);
                break;
            }
            // '[' sets a variable to a random 0 to n - 1, with n from field 2.
            case 91: {
                String name = readStringField(line, 1);
                if (findStatIndex(name) == -1)
                    break;
                ((StatEntry) statVars.elementAt(findStatIndex(name))).value = Math.abs(rng.nextInt() % readIntField(line, 2));
                break;
            }
            case 93:
                levelUp();
                break;
            // '^' sets level, experience, attack, defense, HP and MP directly.
            case 94:
                player.level = readIntField(line, 1);
                player.experience = readIntField(line, 2);
                player.attack = readIntField(line, 3);
                player.defense = readIntField(line, 4);
                // Both current values start full.
                player.hitPoints = player.maxHitPoints = readIntField(line, 5);
                player.magicPoints = player.maxMagic = readIntField(line, 6);
                break;
            case 95:
                stopBgm();
                break;
            // 'b' attaches an effect image to an actor at an offset, or removes it when no path is
            // given.
            case 98: {
                String resourcePath = readStringField(line, 2);
                Actor a = getActorById(readIntField(line, 1));
                if (resourcePath == null) {
                    a.effectImage = null;
                    break;
                }
                a.effectImage = mapPak.getImage(resourcePath);
                a.effectOffsetX = readIntField(line, 3);
                a.effectOffsetY = readIntField(line, 4);
                break;
            }
            // 'c' sets an actor's step size; 'd' and 'e' start its effect and finish animations.
            case 99:
                getActorById(readIntField(line, 1)).stepSize = readIntField(line, 2);
                break;
            case 100:
                getActorById(readIntField(line, 1)).showEffect(readIntField(line, 2));
                break;
            case 101:
                getActorById(readIntField(line, 1)).startFinish(readIntField(line, 2), 200);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs one line per call while scriptPhase is 3; past the end the script becomes idle and its
     * lines are dropped. A command that pauses with phase 4 stops further lines until something
     * sets 3 again.
     */
    public final void stepScript() {
        if (scriptPhase == 3) {
            if (scriptPos < scriptLines.size()) {
                executeScriptLine((String) scriptLines.elementAt(scriptPos));
                scriptPos++;
            } else {
                scriptPhase = 5;
                scriptLines.removeAllElements();
                System.gc();
            }
        }
    }

    /**
     * Serialises in the order loadGame reads: variable count and values, camera, player stats and
     * position, play time, counts, worn indices, items, skills, equipment and two length-prefixed
     * strings. A null name string throws and leaves the failure text, and the result is announced
     * for 800 ms.
     */
    public void saveGame() {
        SaveStore record = new SaveStore();
        String result = "游戏保存失败！";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(statVars.size());
            for (int i = 0; i < statVars.size(); i++) {
                dos.writeInt(((StatEntry) statVars.elementAt(i)).value);
            }
            dos.writeShort(cameraX);
            dos.writeShort(cameraY);
            dos.writeShort(player.level);
            dos.writeInt(player.experience);
            dos.writeInt(player.money);
            dos.writeInt(expNeeded);
            dos.writeInt(player.hitPoints);
            dos.writeInt(player.maxHitPoints);
            dos.writeInt(player.magicPoints);
            dos.writeInt(player.maxMagic);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeShort(player.posX);
            dos.writeShort(player.posY);
            dos.writeShort(player.moveY);
            dos.writeShort(player.moveX);
            dos.writeByte(player.facing);
            dos.writeInt(playTime);
            dos.writeByte(skillCount);
            dos.writeByte(equipCount);
            dos.writeInt(equippedWeaponIdx);
            dos.writeInt(equippedArmorIdx);
            dos.writeShort(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                dos.writeByte(toIntValue((String) inventory.elementAt(i)));
            }
            for (int i = 0; i < skillCount; i++) {
                dos.writeByte(skillIds[i]);
            }
            for (int i = 0; i < equipCount; i++) {
                dos.writeByte(equipmentSlots[i]);
            }
            dos.writeByte(savedMapName.length());
            dos.write(savedMapName.getBytes());
            dos.writeByte(lastLoadedFile.length());
            dos.write(lastLoadedFile.getBytes());
            // The old store is removed only once the new record is built, so a save that fails
            // before this keeps it. The new record is always record 1, which loadGame reads.
            SaveStore.deleteStore("S1");
            record.open("S1");
            // A positive record id counts as success.
            if (record.addRecord(bos.toByteArray()) > 0) {
                result = "游戏已保存";
            }
            dos.close();
            record.close();
        } catch (Exception e) {}
        System.gc();
        showAnnouncement(result, 800);
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Appends the id after the owned pieces; the announcement shows its name.
     */
    public void addEquipment(byte index, boolean showMessage) {
        equipmentSlots[equipCount] = index;
        equipCount++;
        if (showMessage) {
            showAnnouncement(new StringBuffer().append("得到装备：\n  ").append(weaponNames[index]).toString(), 1000);
        }
    }

    /**
     * Refuses when 30 items are held. In the item shop (state 21) the price is checked and
     * charged; elsewhere the item is free.
     */
    public void addItem(int itemId, boolean showMessage) {
        int price = itemPrice(itemId);
        if (inventory.size() >= 30) {
            showAnnouncement("物品箱已满！", 500);
        } else if (player.money - price < 0 && gameState == 21) {
            showMessage("金钱不足！", 500, (byte) 0);
        } else {
            inventory.addElement(String.valueOf(itemId));
            if (gameState == 21)
                player.money -= price;
        }
        if (showMessage)
            showAnnouncement(new StringBuffer().append("得到：").append(herbNames[itemId]).toString(), 800);
    }

    /**
     * A skill already known is ignored; unused slots hold -1, which matches no skill id.
     */
    public void learnSkill(byte skillId, boolean showMessage) {
        if (skillCount > 0) {
            for (int i = 0; i < skillIds.length; i++) {
                if (skillIds[i] == skillId) {
                    return;
                }
            }
        }
        skillIds[skillCount] = skillId;
        skillCount++;
        if (showMessage)
            showAnnouncement(new StringBuffer().append("掌握：").append(martialArtNames[skillId]).toString(), 1000);
    }

    public void addGold(int value, boolean showMessage) {
        player.money += value;
        if (showMessage) {
            showAnnouncement(new StringBuffer().append("得到：").append(String.valueOf(value)).append("金币").toString(), 800);
        }
    }

    /**
     * Places a new actor at tile x, y with the next slot number. Over a restored save position it
     * is nudged down one tile, then up, right or left as canPlaceActor allows.
     */
    public void spawnActor(String sprite, int dir, int x, int y) {
        spriteCounter++;
        setPhase(4);
        Actor a = new Actor(sprite, spriteCounter);
        a.setFacing(dir);
        a.posX = x * tileWidth;
        a.posY = y * tileHeight;
        // keep a restored player from being covered by a newly spawned actor
        if (hasRestorePoint && (a.isHit(savedPosX + player.hitX, savedPosY + player.hitY)
            || a.isHit(savedPosX + player.hitX, savedPosY + player.hitY + player.hitHeight)
            || a.isHit(savedPosX + player.hitX + player.hitWidth, savedPosY + player.hitY + player.hitHeight)
            || a.isHit(savedPosX + player.hitX + player.hitWidth, savedPosY + player.hitY))) {
            a.posY += tileHeight;
            if (!canPlaceActor(a)) {
                a.posY -= tileHeight * 2;
            }
            if (!canPlaceActor(a)) {
                a.posX += tileWidth;
            }
            if (!canPlaceActor(a)) {
                a.posX -= tileWidth * 2;
            }
        }
        actors.addElement(a);
        setPhase(3);
    }

    /**
     * Records tile y * mapCols + x; up to 10 fit.
     */
    public void addSpecialTile(int x, int y) {
        specialTiles[specialTileCount] = y * mapCols + x;
        specialTileCount++;
    }

    /**
     * Disables the trigger script on tile x, y by nulling its name.
     */
    public void clearTrigger(int x, int y) {
        int p = findTriggerAtTile(y * mapCols + x);
        if (p >= 0)
            mapScriptNames[p] = null;
    }

    public void removeSelectedActor() {
        removeActorById(selectedActorId);
    }

    /**
     * Clears the selection before removing the actor.
     */
    public void removeActorById(int id) {
        selectedActorId = -1;
        actors.removeElementAt(indexOfActorId(id));
    }

    /** Sets up the battle screen against the selected actor. */
    public void startBattle(String name) {
        inputLocked = true;
        clearScriptLines();
        System.gc();
        this.battleName = name;
        // Battle menus and images; the background comes from the map pack or commonPak and is cut
        // into 16 px tiles.
        battleMenu = new ListMenu(null, battleMenuNames, 2, iApp.viewHeight + 8, 1, 4, 29);
        combatMenu = new ListMenu(null, attackMenuNames, 10, 54, 2, 1, 35);
        skillMenu = buildMartialMenu(1);
        Image background = mapPak.getImage("/fbg.i");
        if (background == null) {
            background = commonPak.getImage("/fbg.i");
        }
        bgTiles = splitImageGrid(background, 0, 16, 16);
        skillImage = commonPak.getImage("/r.i");
        bottomBarImage = commonPak.getImage("/b.i");
        hpBarIcon = commonPak.getImage("/hp.i");
        battleMenu.requestFocus();
        updateBattleMenuPos();
        // Phase 51 keeps input locked until it ends on the next frame.
        gameState = 19;
        startPhase(51);
    }

    /**
     * Restores the position saved by loadGame once, then returns to the map.
     */
    public void exitBattle() {
        if (hasRestorePoint) {
            hasRestorePoint = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            player.posX = savedPosX;
            player.posY = savedPosY;
            player.moveY = savedMoveY;
            player.moveX = savedMoveX;
            player.facing = savedDirection;
        }
        messageVisible = false;
        gameState = 11;
        sceneReady = true;
    }

    /** Opens a scene pack, or starts downloading it when it is missing. */
    public boolean loadMap(String mapPath) {
        this.currentMapName = mapPath;
        boolean flag = true;
        // A pack that ResourcePack.openResource finds is opened at once. Otherwise the map tiles
        // are released and a download starts, and the screen stays in state 27 until onProgress
        // reports back.
        if (ResourcePack.openResource(mapPath) != null) {
            releaseMapTiles();
            clearImageCache();
            mapPak = null;
            System.gc();
            // spareText records the opened pack path.
            spareText = mapPath;
            mapPak = new ResourcePack(mapPath);
            mapDirty = false;
        } else {
            flag = false;
        }
        if (!flag) {
            gameState = 27;
            setPhase(4);
            releaseMapTiles();
            netMode = 0;
            // netMode 0 selects the scene-download messages and the storing step in onProgress.
            netClient.startDownload(new StringBuffer().append("http://cp.publisher.example/jhxq").append(mapPath).toString());
            return false;
        }
        setPhase(3);
        return flag;
    }

    /**
     * State 13 plays the hint transition while hintTimer counts from 0.
     */
    public void showHint(String content) {
        this.hintText = content;
        hintTimer = 0;
        gameState = 13;
        sceneReady = false;
    }

    /** Walks the active actor the given number of tiles in a direction. */
    public void startWalk(int dir, int tiles) {
        this.moveDir = dir;
        moveElapsed = 0;
        int step = getActorById(activeActorId).stepSize;
        if (activeActorId != 0) {
            getActorById(activeActorId).facing = (byte) dir;
        }
        // Frames to walk: 3 tiles of 16 px at step 4 take 3 * (16 / 4) = 12 frames. The player's
        // facing is set by movePlayer each frame instead.
        moveTargetTicks = tiles * (tileWidth / step);
        gameState = 36;
        setPhase(4);
    }

    /** Resets the camera and walks the player to the given tile. */
    public void placePlayer(int tileX, int tileY) {
        cameraY = 0;
        cameraX = 0;
        player.reset();
        // Walks right, then down, from the reset position one step at a time through tryMove, so
        // the camera scrolls as it does for normal walking.
        for (int x = player.posX; x < tileX * tileWidth; x += player.stepSize) {
            tryMove(2);
        }
        for (int y = player.posY; y < tileY * tileHeight; y += player.stepSize) {
            tryMove(3);
        }
    }

    /**
     * Type 1 opens the item shop; type 2 the equipment shop selling the first count pieces, or all
     * 10 when count is outside 1–10.
     */
    public void openShop(int type, int count) {
        if (type == 1) {
            shopMenu = new ListMenu(null, itemActionNames, 25, 30, 2, 1, 70);
            gameState = 20;
        } else if (type == 2) {
            if (count > 0 && count <= weaponNames.length) {
                this.shopItemCount = count;
            } else
                this.shopItemCount = weaponNames.length;
            equipShopMenu = new ListMenu(null, equipActionNames, 25, 30, 2, 1, 70);
            gameState = 33;
        }
    }

    /**
     * Wraps the text 10 px narrower than the view and pauses the script until the last lines are
     * dismissed.
     */
    public void openDialog(String speaker, String text, int position) {
        dialogScroll = 0;
        this.dialogSpeaker = speaker;
        this.dialogPosition = position;
        dialogLines = wrapText(text, iApp.viewWidth - 10);
        gameState = 12;
        setPhase(4);
    }

    /**
     * Pauses the script while phase 50 moves the camera; endPhase(50) resumes it.
     */
    public void startCameraScroll(int scrollX, int scrollY, int speed) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        scrollSpeed = speed;
        gameState = 15;
        startPhase(50);
        setPhase(4);
    }

    /**
     * Writes straight into the loaded pack bytes, so the change lasts until the pack is opened
     * again.
     */
    public void setMapTile(int layer, int x, int y, int value) {
        mapDirty = true;
        int tile = y * mapCols + x;
        mapPak.data[mapDataOffset + tile * 2 + layer + 4] = (byte) value;
    }

    /**
     * Pauses the script; updateFrame resumes it after duration ms, or sooner when the confirm key
     * sets the duration to 0.
     */
    public void showAnnouncement(String text, int duration) {
        this.announceDuration = duration;
        announceLines = wrapText(text, iApp.viewWidth - 40);
        announceMenu = buildMenu(announceLines);
        gameState = 14;
        setPhase(4);
    }

    /**
     * Timed overlay that does not pause the script; type sets the text alignment.
     */
    public void showMessage(String text, int duration, byte type) {
        messageElapsed = 0;
        this.messageDuration = duration;
        messageLines = wrapText(text, iApp.viewWidth - 40);
        messageBox = buildMenu(messageLines);
        messageBox.alignment = type;
        messageVisible = true;
    }

    /**
     * Both parts are encoded for the request; onProgress reports the result under netMode 2.
     */
    public void sendForumPost(String title, String content) {
        netMode = 2;
        netClient.startDownload(new StringBuffer().append("http://cp.publisher.example/jhxq/RC?c=sendMSG&uname=").append(HttpDownloader.encodeParam(title))
                .append("&msg=").append(HttpDownloader.encodeParam(content)).toString());
    }

    public void setPhase(int phase) {
        scriptPhase = phase;
    }

    /**
     * Turning sound on replays the last tune; either way the choice is stored.
     */
    public void setSoundEnabled(boolean enable) {
        if (enable) {
            soundFlag = 1;
            playBgm(lastBgm);
        } else {
            soundFlag = 0;
            stopBgm();
        }
        saveSettings();
    }

    public void setVibrateEnabled(boolean enable) {
        if (enable) {
            vibrateFlag = 1;
        } else {
            vibrateFlag = 0;
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 of ST, which the constructor created, with vibrate then sound. Errors
     * are ignored.
     */
    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            byte[] data = new byte[2];
            data[0] = vibrateFlag;
            data[1] = soundFlag;
            rs.setRecord(1, data, 0, 2);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Checks whether the actor can take one step; starts talk/fight scripts on contact. */
    public boolean canPlaceActor(Actor actor) {
        blockedTile = -1;
        tileBlocked = false;
        // Probes one stepSize ahead in the facing direction; vx and vy shift the frame, left and
        // top the hitbox.
        int left = actor.posX + actor.hitX;
        int top = actor.posY + actor.hitY;
        int vx = actor.posX;
        int vy = actor.posY;
        switch (actor.facing) {
            case 1:
                top += actor.stepSize;
                vy += actor.stepSize;
                break;
            case 2:
                left -= actor.stepSize;
                vx -= actor.stepSize;
                break;
            case 3:
                top -= actor.stepSize;
                vy -= actor.stepSize;
                break;
            case 4:
                left += actor.stepSize;
                vx += actor.stepSize;
                break;
            default:
                break;
        }
        // The shifted frame must stay inside the map; otherwise the result is false with
        // tileBlocked still false.
        if (vx >= 0 && vy >= 0 && vx + actor.frameWidth < mapCols * tileWidth && vy + actor.frameHeight < mapRows * tileHeight) {
            // Nine probe points are tested: the edge midpoints, corners and centre of the shifted
            // hitbox. blockedTile keeps the failing tile for the confirm key in keyPressed, and
            // tileBlocked records that a tile, not an actor, blocked the step.
            blockedTile = tileIndexAt(left + actor.hitWidth / 2, top);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left + actor.hitWidth / 2, top + actor.hitHeight);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left, top + actor.hitHeight / 2);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left + actor.hitWidth, top + actor.hitHeight / 2);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left, top);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left + actor.hitWidth, top);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left + actor.hitWidth, top + actor.hitHeight);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left, top + actor.hitHeight);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            blockedTile = tileIndexAt(left + actor.hitWidth / 2, top + actor.hitHeight / 2);
            if (!isTileWalkable(blockedTile)) {
                tileBlocked = true;
                return false;
            }
            int free = 1;
            // Then the shifted hitbox's corners and centre are tested against every other actor.
            for (int i = 0; i < actors.size(); i++) {
                if (!((Actor) actors.elementAt(i)).equals(actor)) {
                    if (((Actor) actors.elementAt(i)).isHit(left, top))
                        free = 0;
                    else if (((Actor) actors.elementAt(i)).isHit(left + actor.hitWidth, top))
                        free = 0;
                    else if (((Actor) actors.elementAt(i)).isHit(left, top + actor.hitHeight))
                        free = 0;
                    else if (((Actor) actors.elementAt(i)).isHit(left + actor.hitWidth, top + actor.hitHeight))
                        free = 0;
                    else if (((Actor) actors.elementAt(i)).isHit(left + actor.hitWidth / 2, top + actor.hitHeight / 2))
                        free = 0;
                    if (free == 0) {
                        // A touchable, living actor walking into the player (element 0) while no
                        // script or battle runs becomes selected and runs its script, provided the
                        // player is alive.
                        if (!actor.equals(player) && i == 0 && actor.touchable && actor.hitPoints > 0 && scriptPhase == 5 && battleMenu == null) {
                            selectedActorId = actor.slot;
                            if (player.hitPoints > 0) {
                                runScript(mapPak, actor.scriptFile);
                            }
                            setPhase(3);
                        }
                        // The player walking into an actor selects it, and a touchable one is
                        // turned to face the player and runs its script.
                        if (actor.equals(player)) {
                            selectedActorId = ((Actor) actors.elementAt(i)).slot;
                            if (getActorById(selectedActorId) != null && scriptPhase == 5 && battleMenu == null && getActorById(selectedActorId).touchable) {
                                getActorById(selectedActorId).setFacingOpposite(player.facing);
                                if (player.hitPoints > 0)
                                    runScript(mapPak, getActorById(selectedActorId).scriptFile);
                                setPhase(3);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        // The player meeting the map edge clears the selection.
        if (actor.slot == 0)
            selectedActorId = -1;
        return false;
    }

    /**
     * Builds the player and shared menus, defines the script variables, then either starts
     * /start.s or loads the save.
     */
    public void initGame(boolean resume) {
        netClient.setListener(this);
        showHint("");
        // The player must exist before resetBattleStats reads its experience.
        player = new Actor("/rl.r", 0);
        player.side = 1;
        resetBattleStats();
        adImage = commonPak.getImage("/ad.i");
        dialogImages = new Image[5];
        confirmMenu = new ListMenu(" ", yesNoNames, 60, 32, 2, 1, 52);
        confirmMenu.setListener(this);
        buyItemMenu = new ListMenu(" ", herbShopNames, 16, 18, 5, 1, 88);
        resetPlayerState();
        // State 13 shows the hint screen while loading.
        gameState = 13;
        repaintNow();
        loadStatsAndScript();
        if (!resume) {
            runScript(commonPak, "/start.s");
            setPhase(3);
            equippedWeaponIdx = -1;
            equippedArmorIdx = -1;
        } else {
            // loadGame needs the variables defined by loadStatsAndScript above.
            loadGame();
        }
    }

    /**
     * Vibrates at level 100 for 100 ms when vibration is on; failures are ignored.
     */
    public static void vibrate() {
        if (vibrateFlag == 0) return;
        try {
            DeviceControl.startVibra(100, 100L);
        } catch (Exception e) {}
    }

    public static void stopBgm() {
        if (bgmPlayer != null)
            bgmPlayer.stop();
    }

    public int toIntValue(String in) {
        return safeParseInt(in);
    }

    /**
     * Width in smallFont, the same measure wrapText uses.
     */
    public static int measureText(String in) {
        int result = 0;
        for (int i = 0; i < in.length(); i++) {
            result += smallFont.charWidth(in.charAt(i));
        }
        return result;
    }

    /**
     * Rebuilds rows 2 and 3 from the labels each time, so the on and off words never pile up.
     */
    public void updateSoundMenu() {
        String onoff = "开";
        if (soundFlag == 0) onoff = "关";
        systemMenu.items[2] = new StringBuffer().append(systemMenuNames[2]).append(onoff).toString();
        String vibrateOnoff = "开";
        if (vibrateFlag == 0) vibrateOnoff = "关";
        systemMenu.items[3] = new StringBuffer().append(systemMenuNames[3]).append(vibrateOnoff).toString();
    }

    /**
     * Gives 0 for null or non-numeric text.
     */
    public static int safeParseInt(String num) {
        try {
            return Integer.valueOf(num).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences chosen by the lead byte's high bits: C3 A9 gives
     * (0x03 << 6) + 0x29 = 0xE9.
     */
    public static String decodeUtf8(byte[] from, int offset, int len) {
        char[] buffer = new char[len * 2];
        int i = 0;
        int buflen = 0;
        while (i < len) {
            try {
                char c;
                if ((from[i + offset] & 0x80) != 0) {
                    if ((from[i + offset] & 0x20) != 0) {
                        /* 3 bytes */
                        c = (char) (((from[i + offset] & 0x0F) << 12) + ((from[i + 1 + offset] & 0x3F) << 6) + (from[i + 2 + offset] & 0x3F));
                        i += 3;
                    } else {
                        /* 2 bytes */
                        c = (char) (((from[i + offset] & 0x1F) << 6) + (from[i + 1 + offset] & 0x3f));
                        i += 2;
                    }
                } else {
                    /* 1 byte */
                    c = (char) from[i + offset];
                    i++;
                }
                buffer[buflen++] = c;
            } catch (Exception e) {
            }
        }
        return new String(buffer, 1, buflen - 1);
    }

    /**
     * One game frame: message timer, one script line, hint counter, then per-state work and the
     * battle phase.
     */
    public void updateFrame() {
        if (messageVisible) {
            messageElapsed += frameDelay;
            if (messageElapsed >= messageDuration) {
                messageVisible = false;
                // After a failed download or store, return to the map with its tileset when a map
                // was loaded before, otherwise to the title.
                if (loadFailed) {
                    if (lastLoadedFile != null) {
                        setPhase(5);
                        scriptLines.removeAllElements();
                        loadMapBackground(tilesetPath);
                        gameState = 11;
                    } else {
                        leaveMenu(0);
                    }
                    loadFailed = false;
                }
            }
        }
        stepScript();
        hintTimer++;
        switch (gameState) {
            case 11:
                processHeldKeys();
                // Other active actors turn at random about once in 30 frames; on screen they chase
                // when hostile (attack above 0) and step, or turn at random when blocked.
                for (int i = 1; i < actors.size(); i++) {
                    Actor a = (Actor) actors.elementAt(i);
                    if (activeActorId != i && a.active) {
                        wander(a, 30);
                        if (isActorOnScreen(a)) {
                            if (canPlaceActor(a)) {
                                if (a.attack > 0) {
                                    chasePlayer(a);
                                }
                                updateActorAi(a);
                            } else {
                                wander(a, 1);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (dialogAnim++ > 3)
                    dialogAnim = 0;
                break;
            case 14:
                // Announcements end after announceDuration ms and resume the script.
                textElapsed += frameDelay;
                if (textElapsed >= announceDuration) {
                    textOverlay = false;
                    textElapsed = 0;
                    setPhase(3);
                    gameState = 11;
                }
                break;
            case 36:
                // Scripted walk: one step a frame until moveTargetTicks is reached, then the
                // script resumes.
                if (moveElapsed < moveTargetTicks) {
                    if (activeActorId == 0)
                        movePlayer(moveDir);
                    else {
                        Actor a = getActorById(activeActorId);
                        if (canPlaceActor(a)) {
                            moveActor(a);
                        }
                    }
                    moveElapsed++;
                    break;
                }
                setPhase(3);
                gameState = 11;
                activeActorId = -1;
                break;
            default:
                break;
        }
        if (phaseRunning && gameState != 13) {
            tickFrame();
        }
        // Without a running phase the frame is repainted here; tickFrame repaints otherwise.
        if (!phaseRunning)
            repaintNow();
    }

    /**
     * Ids 0–3 restore 100 or 300 HP or MP, 4 fills both, and 5 resumes the script.
     */
    public boolean applyUseItemEffect(int itemType) {
        switch (itemType) {
            case 0:
                healHp(100);
                break;
            case 1:
                healHp(300);
                break;
            case 2:
                healMp(100);
                break;
            case 3:
                healMp(300);
                break;
            case 4:
                healHp(player.maxHitPoints);
                healMp(player.maxMagic);
                break;
            case 5:
                setPhase(3);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * prepareBattle(1) rolls the enemy's reply against a defending player, then the skill's fixed
     * damage replaces the rolled one and its cost is paid: skill 2 costs 60 and deals 180.
     */
    public void startSkillEffect(int skillIdx) {
        System.gc();
        prepareBattle(1);
        player.magicPoints -= skillManaCosts[skillIdx];
        this.damageToEnemy = attackValues[skillIdx];
        switch (skillIdx) {
            case 0:
                effectFrames[0] = commonPak.getImage("/mg1.i");
                break;
            case 1:
                effectFrames[0] = commonPak.getImage("/mg1.i");
                break;
            case 3:
                effectFrames[0] = commonPak.getImage("/mg2.i");
                break;
            case 2:
                effectFrames[0] = commonPak.getImage("/mg1.i");
                break;
            case 4:
                effectFrames[0] = commonPak.getImage("/mg1.i");
                break;
            case 5:
                effectFrames[0] = commonPak.getImage("/mg1.i");
                break;
            case 6:
                effectFrames[0] = commonPak.getImage("/mg2.i");
                break;
            case 7:
                effectFrames[0] = commonPak.getImage("/mg2.i");
                break;
            default:
                break;
        }
    }
}
