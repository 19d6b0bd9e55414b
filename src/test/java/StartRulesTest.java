/*
 * Builds resource packs in memory and loads them into ResourcePack from a whole stream, from a
 * stream that hands out at most 100 bytes a call, and from a record store, checking that entries
 * are found by names with a leading slash. It also checks Actor's config readers, an Actor
 * finishing while the static GameScreen.mapPak is cleared and then put back, and ListMenu's key
 * handling and drawing. The emulator is started once for the class, and every tested class is
 * reached by name through Emu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start rests on: the pack format, the actor config and the menu keys. */
public class StartRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /**
     * This overload writes a carriage return after every name, the last one included.
     */
    static byte[] pack(String[] names, byte[][] entries) throws Exception {
        return pack(names, entries, true);
    }

    /** A pack as PakBuilder writes it; without lastCr the index ends right after the last name. */
    static byte[] pack(String[] names, byte[][] entries, boolean lastCr) throws Exception {
        // The index and the data grow side by side, so entry i's bytes follow the entries before
        // it in the same order as the names.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            // Each name is preceded by its entry's length as a four-byte big-endian int.
            new DataOutputStream(index).writeInt(entries[i].length);
            index.write(names[i].getBytes("UTF-8"));
            // With lastCr false the last name has no terminator, so a reader has to stop at the
            // index size to find where it ends.
            if (lastCr || i < names.length - 1) {
                index.write(13);
            }
            data.write(entries[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // The first int is the whole pack length including the 12-byte header: for one name "q.i"
        // with entry {1, 2, 3}, the index is 4 + 3 + 1 = 8 bytes and the data is 3 bytes, so this
        // writes 23, then 8, then 1.
        dos.writeInt(12 + index.size() + data.size());
        dos.writeInt(index.size());
        dos.writeInt(names.length);
        index.writeTo(out);
        data.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void packEntriesAreFoundByNameWithTheLeadingSlash() throws Exception {
        // The text starts with a byte order mark, which trim does not remove, so the last assert
        // passes only if getStringByName drops it; trimming and adding CRLF back means the result
        // may either keep or drop its trailing line break.
        byte[] text = "\uFEFFhello\r\n".getBytes("UTF-8");
        // The 300-byte entry ends in a non-zero byte, so a short or shifted read shows up as a
        // mismatch.
        byte[] bin = new byte[300];
        bin[299] = 7;
        Object pak = Emu.cls("ResourcePack").newInstance();
        Emu.call(pak, "load", new ByteArrayInputStream(pack(new String[] {"a.s", "b.x"}, new byte[][] {text, bin})));
        assertTrue((Boolean) Emu.read(pak, "loaded"));
        // A name matches only with its leading slash, and the result is its position in pack
        // order.
        assertEquals(1, Emu.call(pak, "indexOfName", "/b.x"));
        assertEquals(-1, Emu.call(pak, "indexOfName", "b.x"));
        assertEquals(-1, Emu.call(pak, "indexOfName", "/c.x"));
        assertArrayEquals(bin, (byte[]) Emu.call(pak, "getBytes", "/b.x"));
        assertEquals("hello\r\n", ((String) Emu.call(pak, "getStringByName", "/a.s")).trim() + "\r\n");
    }

    @Test
    public void packsReadInPiecesWithWideNamesAndNoLastCarriageReturn() throws Exception {
        byte[] bin = new byte[300];
        bin[299] = 7;
        // This pack has a three-byte UTF-8 character in its first name and no CR after its last
        // name.
        final InputStream whole = new ByteArrayInputStream(pack(new String[] {"\u836f.s", "b.x", "c.y"},
                new byte[][] {{1}, bin, {9, 8}}, false));
        // A stream that hands out at most 100 bytes a call, as a network or record stream may.
        InputStream pieces = new InputStream() {
            public int read() throws IOException {
                return whole.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Each bulk read is capped at 100 bytes, so the 300-byte entry needs at least
                // three reads and the loader has to keep reading until it has everything.
                return whole.read(b, off, Math.min(len, 100));
            }
        };
        Object pak = Emu.cls("ResourcePack").newInstance();
        Emu.call(pak, "load", pieces);
        assertTrue((Boolean) Emu.read(pak, "loaded"));
        assertEquals(0, Emu.call(pak, "indexOfName", "/\u836f.s"));
        assertArrayEquals(bin, (byte[]) Emu.call(pak, "getBytes", "/b.x"));
        assertArrayEquals(new byte[] {9, 8}, (byte[]) Emu.call(pak, "getBytes", "/c.y"));
    }

    @Test
    public void aPackMissingFromTheJarIsReadFromItsRecordStore() throws Exception {
        // openResource gives null for this name, so the constructor below can only get the pack
        // from the record store.
        assertNull(Emu.call("ResourcePack", "openResource", "/zz.pak"));
        // The record store takes the name that removePathSeparators derives from the pack path,
        // the same name the constructor has to look up.
        RecordStore rs = RecordStore.openRecordStore((String) Emu.call("ResourcePack", "removePathSeparators", "/zz.pak"), true);
        byte[] bytes = pack(new String[] {"q.i"}, new byte[][] {{1, 2, 3}});
        rs.addRecord(bytes, 0, bytes.length);
        // The store is closed after the record is added and before the constructor opens it.
        rs.closeRecordStore();
        Object pak = Emu.cls("ResourcePack").getConstructor(String.class).newInstance("/zz.pak");
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Emu.call(pak, "getBytes", "/q.i"));
        assertTrue((Boolean) Emu.read(Emu.cls("ResourcePack").getConstructor(String.class).newInstance("/co.pak"), "loaded"));
    }

    @Test
    public void configKeysAreReadByTheirFirstOccurrence() throws Exception {
        // Every key follows a CRLF; "HE=24" contains "E=24", so the asserts expect E to read 40
        // and HE to read 24.
        String config = "\r\nE=40\r\nHE=24\r\nNM=Bob \r\nIA=false\r\nTP=\r\nHP=\r\n";
        assertEquals(40, Emu.call("Actor", "getInt", config, "E", 10));
        assertEquals(24, Emu.call("Actor", "getInt", config, "HE", 10));
        // An empty value and a missing key both give the default.
        assertEquals(7, Emu.call("Actor", "getInt", config, "HP", 7));
        assertEquals(7, Emu.call("Actor", "getInt", config, "XP", 7));
        // The trailing space after Bob is dropped.
        assertEquals("Bob", Emu.call("Actor", "getString", config, "NM", "X"));
        // A missing key gives null from getString, not the default it was passed.
        assertNull(Emu.call("Actor", "getString", config, "IM", ""));
        assertFalse((Boolean) Emu.call("Actor", "getBoolean", config, "IA", true));
        // The asserts expect an empty value to read true, even with a default of false.
        assertTrue((Boolean) Emu.call("Actor", "getBoolean", config, "TP", false));
        assertTrue((Boolean) Emu.call("Actor", "getBoolean", config, "SF", true));
        // A key that ends the text with no CRLF after it is still found.
        assertEquals("Bob", Emu.call("Actor", "getString", "\r\nE=4\r\nNM=Bob", "NM", "X"));
        assertEquals(7, Emu.call("Actor", "getInt", "\r\nE=4\r\nHP=", "HP", 7));
    }

    @Test
    public void anActorFinishesFromTheCommonPackWhenNoMapPackIsLoaded() throws Exception {
        Object map = Emu.getStatic("GameScreen", "mapPak");
        // The shared static is saved, and the finally block puts it back, so later tests in the
        // same emulator see the pack they had.
        Emu.setStatic("GameScreen", "mapPak", null);
        try {
            Object actor = Emu.cls("Actor").getConstructors()[0].newInstance("/rl.r", 0);
            Emu.call(actor, "startFinish", 0, 100);
            assertTrue((Boolean) Emu.read(actor, "finishActive"));
        } finally {
            Emu.setStatic("GameScreen", "mapPak", map);
        }
    }

    @Test
    public void menuKeysMoveWrapAndConfirm() throws Exception {
        final List<Integer> fired = new ArrayList<Integer>();
        Object listener = Proxy.newProxyInstance(Emu.cls("ClickListener").getClassLoader(),
                new Class[] {Emu.cls("ClickListener")}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        fired.add((Integer) args[2]);
                        return null;
                    }
                });
        // The selection starts at 0; after -2 and '8' it is at the last of the three items with
        // topRow 1, and -6 then -2 bring it back to 0 with topRow 0.
        Object menu = Emu.cls("ListMenu").getConstructors()[0].newInstance(null, new String[] {"a", "b", "c"}, 0, 0, 2, 1, 50);
        Emu.call(menu, "setListener", listener);
        Emu.call(menu, "handleKey", -2);
        Emu.call(menu, "handleKey", '8');
        assertEquals(2, Emu.call(menu, "getSelectedIndex"));
        assertEquals(1, Emu.read(menu, "topRow"));
        Emu.call(menu, "handleKey", -6);
        Emu.call(menu, "handleKey", -2);
        assertEquals(0, Emu.call(menu, "getSelectedIndex"));
        assertEquals(0, Emu.read(menu, "topRow"));
        Emu.call(menu, "handleKey", -4);
        Emu.call(menu, "handleKey", '5');
        Emu.set(menu, "enabled", false);
        Emu.call(menu, "handleKey", '5');
        // Two fires are expected, carrying 2 and then 0, so -6 confirms the item at index 2 and
        // '5' the item at 0; the '5' sent while enabled is false adds no fire.
        assertEquals(2, fired.size());
        assertEquals(2, fired.get(0).intValue());
        assertEquals(0, fired.get(1).intValue());
    }

    /**
     * The menu is drawn with focus into an 80 by 60 image and its pixels are returned, both to run
     * the drawing code and to compare two menus.
     */
    static int[] pixels(Object menu) throws Exception {
        Image img = Image.createImage(80, 60);
        Emu.call(menu, "requestFocus");
        Emu.call(menu, "draw", img.getGraphics());
        int[] rgb = new int[80 * 60];
        img.getRGB(rgb, 0, 80, 0, 0, 80, 60);
        return rgb;
    }

    @Test
    public void multiColumnMenusKeepSelectionAndRowsInsideTheirItems() throws Exception {
        Object menu = Emu.cls("ListMenu").getConstructors()[0].newInstance(null, new String[] {"a", "b", "c", "d", "e"}, 0, 0, 4, 2, 30);
        // From index 0, -1 goes to the last item, 4, on its own row of the two-column layout, and
        // topRow stays 0.
        Emu.call(menu, "handleKey", -1);
        assertEquals(4, Emu.call(menu, "getSelectedIndex"));
        assertEquals(0, Emu.read(menu, "topRow"));
        pixels(menu);
        Emu.call(menu, "resetScroll");
        Emu.call(menu, "handleKey", -3);
        assertEquals(4, Emu.call(menu, "getSelectedIndex"));
        assertEquals(0, Emu.read(menu, "topRow"));
        pixels(menu);
        // Removing the first of four items has to draw exactly as a fresh menu built with the
        // other three does.
        Object shortened = Emu.cls("ListMenu").getConstructors()[0].newInstance(null, new String[] {"a", "b", "c", "d"}, 0, 0, 2, 2, 30);
        Emu.call(shortened, "removeItem", 0);
        Object fresh = Emu.cls("ListMenu").getConstructors()[0].newInstance(null, new String[] {"b", "c", "d"}, 0, 0, 2, 2, 30);
        assertArrayEquals(pixels(fresh), pixels(shortened));
    }
}
