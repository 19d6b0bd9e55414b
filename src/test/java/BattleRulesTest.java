/*
 * Starts one new game for the whole class and drives the running GameScreen by reflection through
 * Emu: it sets stats, calls the game's own battle methods and checks the numbers they derive
 * against fixed ranges. The first two tests call prepareBattle, expForNextLevel and levelUp
 * directly and then put back some of what they changed. phaseOrderAndRewards plays a real round
 * with BattleTest's helpers and samples battlePhase while the game thread runs it. All tests share
 * the one screen and player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules battles rest on: the rolls, level-up, the phase order and the rewards. */
public class BattleRulesTest {

    /**
     * The GameScreen read from iApp.screen once the new game is running; handed to Emu.set and
     * Emu.call.
     */
    static Object screen;

    @BeforeClass
    public static void start() throws Exception {
        Emu.newGame();
        screen = Emu.screen();
    }

    /**
     * Inclusive on both ends; the message names the value and bounds so a failing roll shows
     * itself.
     */
    static void between(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void rollsStayInTheirRanges() throws Exception {
        // Points the battle at actor 2, the same actor BattleTest.enemy() returns.
        Emu.set(screen, "selectedActorId", 2);
        Emu.set(Emu.player(), "attack", 200);
        Emu.set(Emu.player(), "defense", 100);
        Emu.set(BattleTest.enemy(), "defense", 1000);
        // The rolls are random, so 300 rounds make an out-of-range value likely to show. With
        // attack 200 the player's roll lies in 160..238, about 0.8 to 1.19 times the stat; defense
        // 100 gives 40..59, and the enemy's defense of 1000 leaves damage of 0..19.
        for (int i = 0; i < 300; i++) {
            Emu.call(screen, "prepareBattle", 0);
            between(160, 238, Emu.num("playerAttack"));
            between(40, 59, Emu.num("playerDefense"));
            between(36, 55, Emu.num("enemyAttack"));
            between(0, 19, Emu.num("damageToEnemy"));
            between(0, 19, Emu.num("damageToPlayer"));
            // Action 1 rolls no attack for the player and a larger defense, 80..99 from the same
            // stat of 100.
            Emu.call(screen, "prepareBattle", 1);
            assertEquals(0, Emu.num("playerAttack"));
            between(80, 99, Emu.num("playerDefense"));
        }
        // With a small enemy defense and the player's defense at 0, damage is exactly one side's
        // attack roll minus the other's defense roll.
        Emu.set(BattleTest.enemy(), "defense", 10);
        Emu.set(Emu.player(), "defense", 0);
        Emu.call(screen, "prepareBattle", 0);
        assertEquals(Emu.num("playerAttack") - Emu.num("enemyDefense"), Emu.num("damageToEnemy"));
        assertEquals(Emu.num("enemyAttack"), Emu.num("damageToPlayer"));
        // Back to the starting attack 30 and defense 10 that NewGameTest's status line shows.
        Emu.set(Emu.player(), "attack", 30);
        Emu.set(Emu.player(), "defense", 10);
    }

    @Test
    public void levelsCompoundWithoutTheEquipmentAndStopAt25() throws Exception {
        Object player = Emu.player();
        // equipmentSlots is static, so this change outlives the test; slot 0 holds item 0 and one
        // item is counted.
        byte[] slots = (byte[]) Emu.getStatic("GameScreen", "equipmentSlots");
        slots[0] = 0;
        Emu.set(screen, "equipCount", (byte) 1);
        Emu.set(screen, "equippedWeaponIdx", 0);
        // Weapon 0 adds 50 attack (30 to 80 in NewGameTest), so here 100 of the 150 is the
        // player's own. After one levelUp the expected line is level 2, hit points 260 of 260,
        // magic 77 of 77, attack 180, defense 12 and 214 to the next level.
        Emu.set(player, "attack", 150);
        Emu.set(player, "defense", 10);
        assertEquals(100, Emu.call(screen, "expForNextLevel"));
        Emu.call(screen, "levelUp");
        assertEquals("2 260 260 77 77 180 12 214", Emu.num("player.level") + " " + Emu.num("player.maxHitPoints") + " "
                + Emu.num("player.hitPoints") + " " + Emu.num("player.maxMagic") + " " + Emu.num("player.magicPoints") + " "
                + Emu.num("player.attack") + " " + Emu.num("player.defense") + " " + Emu.call(screen, "expForNextLevel"));
        // At level 25 the next-level need is 9999999 and levelUp leaves the level at 25.
        Emu.set(player, "level", 25);
        assertEquals(9999999, Emu.call(screen, "expForNextLevel"));
        Emu.call(screen, "levelUp");
        assertEquals(25, Emu.num("player.level"));
        Emu.set(player, "level", 1);
        Emu.set(screen, "equippedWeaponIdx", -1);
        Emu.set(player, "attack", 30);
    }

    /** The phases an action runs through, as the battle screen shows them. */
    static List<Integer> phasesOf(int action) throws Exception {
        // Only changes are kept: -1 is skipped and a phase seen on many polls counts once.
        List<Integer> phases = new ArrayList<Integer>();
        BattleTest.action(action);
        // Ends after 5 seconds, when the game leaves state 19, at six phases, or on 55 or 57, the
        // last phases the tests expect for a round the enemy survives and one it does not.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Emu.state() == 19 && phases.size() < 6) {
            int phase = Emu.num(Emu.getStatic("GameScreen", "battlePhase"));
            if (phase != -1 && (phases.isEmpty() || phases.get(phases.size() - 1) != phase)) {
                phases.add(phase);
            }
            if (phase == 55 || phase == 57) {
                break;
            }
            Thread.sleep(5);
        }
        // Waits for the menu to take keys again, so the next action is not lost.
        BattleTest.awaitTurn();
        return phases;
    }

    @Test
    public void phaseOrderAndRewards() throws Exception {
        // 200 hit points keep the player alive through the enemy's answer.
        Emu.set(Emu.player(), "hitPoints", 200);
        BattleTest.fight();
        assertEquals("[52, 53, 54, 55]", phasesOf(0).toString());
        // With 1 hit point the enemy falls to the attack, so the list ends at 57 without 54 and
        // 55.
        Emu.set(BattleTest.enemy(), "hitPoints", 1);
        assertEquals("[52, 53, 57]", phasesOf(0).toString());
        Emu.waitState(14, 3000);
        String text = Emu.lines("announceLines");
        // The regex keeps only the number after the experience label in the joined lines; money is
        // checked only when the text names it.
        between(104, 155, Integer.parseInt(text.replaceAll(".*经验增加：(\\d+).*", "$1")));
        if (text.contains("得到金钱：")) {
            between(15, 21, Integer.parseInt(text.replaceAll(".*得到金钱：(\\d+).*", "$1")));
        }
        Emu.confirmUntilIdle();
    }
}
