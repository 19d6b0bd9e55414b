import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which can't be had: the forum and the scene packs under
 * /jhxq/ on 127.0.0.1. The game reaches it through the JVM's http.proxyHost and http.proxyPort.
 *
 * - RC?c=getNotify: the notice.
 * - RC?c=getMSG&type=T&rc=N&page=P: page P of N entries of the forum (type 0, newest first) or of
 *   its digest (type 1), each entry "author|text", entries joined by "|".
 * - RC?c=sendMSG&uname=A&msg=M: stores the post in the forum.
 * - any other path: the file of that name in the served folder (the scene packs), as bytes.
 *
 * Text answers are UTF-8 behind one byte-order mark, the lead character the game drops; every
 * answer carries its Content-Length.
 *
 * Run: java stubs/server/GameServer.java PORT SERVED_FOLDER (port 0 takes a free one; the port is
 * printed).
 */
public class GameServer {

    static final String NOTICE = "江湖告示：欢迎各位少侠，论坛文明发言。";
    static final List<String[]> forum = new ArrayList<>();
    static final List<String[]> digest = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path served = Paths.get(args[1]);
        forum.add(new String[] {"掌柜", "新店开张，欢迎光临。"});
        digest.add(new String[] {"老人", "药铺的神仙丹能补满生命和法力。"});
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/jhxq/", exchange -> {
            try {
                handle(exchange, served);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange, Path served) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/jhxq/".length());
        if (!path.equals("RC")) {
            Path file = served.resolve(path).normalize();
            if (file.startsWith(served) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String c = q.getOrDefault("c", "");
        if (c.equals("getNotify")) {
            text(exchange, NOTICE);
        } else if (c.equals("getMSG")) {
            List<String[]> list = "1".equals(q.get("type")) ? digest : forum;
            int count = Math.max(1, number(q.get("rc")));
            int page = Math.max(1, number(q.get("page")));
            StringBuilder out = new StringBuilder();
            for (int i = (page - 1) * count; i < Math.min(list.size(), page * count); i++) {
                out.append(out.length() > 0 ? "|" : "").append(list.get(i)[0]).append('|').append(list.get(i)[1]);
            }
            text(exchange, out.toString());
        } else if (c.equals("sendMSG") && q.containsKey("uname") && q.containsKey("msg")) {
            forum.add(0, new String[] {q.get("uname"), q.get("msg")});
            text(exchange, "OK");
        } else {
            send(exchange, 400, "bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Name=value pairs; %xx escapes are UTF-8 bytes, everything else stands for itself. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(s.charAt(i)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static void text(HttpExchange exchange, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, 200, ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
