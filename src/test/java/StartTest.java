/*
 * Runs through the start screens in name order on one midlet that is started once, with each test
 * going on from the screen the previous test left. The waits on states 104, 102 and 101 and on
 * titleSelection are how each step is known to have finished before the next key is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start: splash, title, start menu, the help and about pages, and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void a_anyKeyOnTheTitleOpensTheStartMenu() throws Exception {
        // The "ST" record store already exists once the midlet has started.
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("ST"));
        Emu.key('3');
        Emu.waitState(104, 2000);
        assertEquals(5, Emu.read(Emu.get("titleMenu"), "itemCount"));
    }

    @Test
    public void b_helpAndAboutScrollAndReturn() throws Exception {
        Emu.keys(-2, -2);
        showsScrollingText(2, -6, -6);
        Emu.key(-2);
        showsScrollingText(3, '5', '5');
        Emu.key(-7);
        Emu.waitState(101, 2000);
        Emu.key(-6);
        Emu.keys(-2, -2, -2);
        showsScrollingText(3, '5', -7);
    }

    /**
     * Checks that the given entry is selected, opens it, waits until the page has scrolled by
     * itself past its first row, then leaves with the back key and waits for state 104 again.
     */
    private static void showsScrollingText(int entry, int open, int back) throws Exception {
        assertEquals(entry, Emu.get("titleSelection"));
        Emu.key(open);
        Emu.waitState(102, 2000);
        final Object text = Emu.get("textPage");
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Emu.read(text, "topRow") > 0;
            }
        }, 3000);
        Emu.key(back);
        Emu.waitState(104, 2000);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        // One more -2 moves the selection from entry 3 to entry 4, the last of the five items.
        Emu.key(-2);
        assertEquals(4, Emu.get("titleSelection"));
        Emu.key('5');
        Emu.waitExit();
    }
}
