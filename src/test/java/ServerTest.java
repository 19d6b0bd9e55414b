import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The forum and the scene download, against the server stand-in that the test starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

    static Process server;
    static int port;

    /** Starts stubs/server/GameServer.java as the README's start command does; port 0 takes a free one. */
    static void startServer(int at) throws Exception {
        server = new ProcessBuilder("java", "stubs/server/GameServer.java", String.valueOf(at), System.getProperty("served"))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        port = Integer.parseInt(line.substring("port ".length()));
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @BeforeClass
    public static void start() throws Exception {
        startServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Emu.newGame();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Opens the forum menu from the main menu and chooses row n. */
    static void forum(int row) throws Exception {
        Emu.key(-7);
        Emu.set(Emu.get("mainMenu"), "selectedIndex", 0);
        Emu.keys('5');
        for (int i = 0; i < row; i++) {
            Emu.key(-2);
        }
        Emu.key('5');
    }

    static void waitMessage(final String text) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Emu.get("messageVisible") && text.equals(Emu.lines("messageLines"));
            }
        }, 5000);
    }

    /** Waits for a new forum page and gives its lines. */
    static String page(final Object before) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emu.current() instanceof Form && Emu.current() != before;
            }
        }, 5000);
        Form form = (Form) Emu.current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    static void command(String name, Object on) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Emu.get(name), (Form) on);
    }

    /** Waits until the display shows the game screen, or a screen of the given class. */
    static void showing(final Class kind) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return kind == null ? Emu.current() == Emu.screen() : kind.isInstance(Emu.current());
            }
        }, 5000);
    }


    /** The map now shown: 22 columns on the first scene, 10 on the second. */
    static int scene() throws Exception {
        return Emu.num("mapCols");
    }

    /** Steps on the portal of the first scene and waits for the game to go on. */
    static void enterSecondScene() throws Exception {
        Emu.placePlayer(12, 3);
        for (int i = 0; i < 10 && Emu.num("scriptPhase") == 5; i++) {
            Emu.key(-1);
        }
        Emu.confirmUntilIdle();
    }

    static boolean stored() throws Exception {
        for (String name : MIDletBridge.getRecordStoreManager().listRecordStores()) {
            if (name.equals("s2pak")) {
                return RecordStore.openRecordStore("s2pak", false).getNumRecords() > 0;
            }
        }
        return false;
    }

    @Test
    public void a_theNotice() throws Exception {
        forum(0);
        waitMessage("江湖告示：欢迎各位少侠，论坛文明发言。");
    }

    @Test
    public void b_forumPages() throws Exception {
        Emu.confirmUntilIdle();
        forum(1);
        assertEquals("掌柜\n新店开张，欢迎光临。\n------------------------\n", page(null));
        command("nextPageCmd", Emu.current());
        assertEquals("", page(Emu.current()));
        command("prevPageCmd", Emu.current());
        assertTrue(page(Emu.current()).startsWith("掌柜"));
        command("backCommand", Emu.current());
        showing(null);
        assertEquals(11, Emu.state());
    }

    @Test
    public void c_aPostNeedsAuthorAndText() throws Exception {
        Emu.confirmUntilIdle();
        forum(2);
        showing(Form.class);
        Form form = (Form) Emu.current();
        ((TextField) form.get(0)).setString("侠客");
        command("sendCmd", form);
        showing(Alert.class);
        assertEquals("请将内容填写完整！", ((Alert) Emu.current()).getString());
        ((TextField) form.get(1)).setString("今天 天气好&rc=1");
        command("sendCmd", form);
        waitMessage("消息发送成功！");
        showing(null);
        Emu.key(-7);
        forum(1);
        assertTrue(page(null).startsWith("侠客\n今天 天气好&rc=1\n----"));
        command("backCommand", Emu.current());
        showing(null);
    }

    @Test
    public void d_theDigest() throws Exception {
        Emu.confirmUntilIdle();
        forum(3);
        assertEquals("老人\n药铺的神仙丹能补满生命和法力。\n------------------------\n", page(null));
        command("backCommand", Emu.current());
        showing(null);
    }

    @Test
    public void e_theSecondSceneIsDownloadedAndStored() throws Exception {
        Emu.confirmUntilIdle();
        assertFalse(stored());
        enterSecondScene();
        assertEquals(10, scene());
        assertTrue(stored());
        RecordStore list = RecordStore.openRecordStore("PAK", false);
        assertEquals(1, list.getNumRecords());
        int x = Emu.num("player.posX");
        Emu.keys(-4, -4);
        assertTrue(Emu.num("player.posX") > x);
    }

    @Test
    public void f_withTheServerStoppedTheStoredSceneOpens() throws Exception {
        stopServer();
        forum(0);
        waitMessage("连接服务器失败，稍候请重试！");
        Emu.placePlayer(8, 6);
        for (int i = 0; i < 10 && Emu.num("scriptPhase") == 5; i++) {
            Emu.key(-2);
        }
        Emu.confirmUntilIdle();
        assertEquals(22, scene());
        enterSecondScene();
        assertEquals(10, scene());
    }

    @Test
    public void g_starOnTheStartMenuDeletesTheStoredScenes() throws Exception {
        Emu.key(-7);
        Emu.set(Emu.get("mainMenu"), "selectedIndex", 5);
        Emu.keys('5', -1, -1, '5');
        Emu.waitState(101, 3000);
        Emu.keys('5', '*');
        assertFalse(stored());
        Emu.key('5');
        Emu.waitState(11, 5000);
        Emu.confirmUntilIdle();
        enterSecondScene();
        assertEquals(22, scene());
        startServer(port);
        enterSecondScene();
        assertEquals(10, scene());
        assertTrue(stored());
    }

    /** Runs one download through HttpDownloader on this thread and gives the reports it made. */
    static List<String> download(Object downloader, String url) throws Exception {
        final List<String> reports = new ArrayList<String>();
        Emu.call(downloader, "setListener", Proxy.newProxyInstance(Emu.cls("ProgressListener").getClassLoader(),
                new Class[] {Emu.cls("ProgressListener")}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        reports.add(args[0] + "/" + args[1]);
                        return null;
                    }
                }));
        Emu.call(downloader, "download", url);
        return reports;
    }

    @Test
    public void h_downloadsReportProgressAndFailure() throws Exception {
        Object downloader = Emu.cls("HttpDownloader").newInstance();
        List<String> reports = download(downloader, "http://cp.publisher.example/jhxq/s2.pak");
        assertEquals("0/0", reports.get(0));
        assertEquals("[2/100, 1/0]", reports.subList(reports.size() - 2, reports.size()).toString());
        assertTrue(reports.size() > 10);
        byte[] pack = Files.readAllBytes(Paths.get(System.getProperty("served"), "s2.pak"));
        assertArrayEquals(pack, (byte[]) Emu.read(downloader, "data"));
        assertTrue(download(downloader, "http://cp.publisher.example/jhxq/none.pak").contains("3/101"));
        // Any status but 200 is a failure, with no body too; the emulator's connection throws at
        // once on 4xx and 5xx, so this server answers 204 alone.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        refusing.start();
        assertEquals("[0/0, 3/101]", download(downloader, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/s2.pak").toString());
        refusing.stop(0);
        download(downloader, "http://cp.publisher.example/jhxq/RC?c=getNotify");
        assertEquals("江湖告示：欢迎各位少侠，论坛文明发言。", Emu.call(downloader, "getResponse"));
        stopServer();
        assertTrue(download(downloader, "http://cp.publisher.example/jhxq/s2.pak").contains("3/101"));
    }

    @Test
    public void i_urlsEncodeOnlyWhatIsNotAscii() throws Exception {
        assertEquals("RC?uname=a b&msg=%e4%b8%ad%c3%a9", Emu.call("HttpDownloader", "encodeUrl", "RC?uname=a b&msg=\u4e2d\u00e9"));
        assertEquals("ab", Emu.call("HttpDownloader", "encodeUrl", "ab\u0000cd"));
        assertEquals("s2pak", Emu.call("ResourcePack", "removePathSeparators", "/s2.pak"));
    }
}
