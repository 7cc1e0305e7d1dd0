// Stands in for the app's sticker server (explore.php, category.php, /img/ and /zip/), which is not reachable here.
package stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the packs of dataDir/packs.json on 127.0.0.1: any path ending in explore.php gives
 * {"featured", "packs", "tags"}, category.php?idcategory=N gives {"packs"} of that category,
 * /img/FILE.png a PNG of dataDir, /zip/NAME.z a zip of dataDir's NAME1.png, NAME2.png...
 */
public class StickerServer {
    private final HttpServer http;
    private final File dir;
    private final List<Object> packs;
    private final List<Object> tags;

    @SuppressWarnings("unchecked")
    private StickerServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        String text = new String(Files.readAllBytes(new File(dataDir, "packs.json").toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) parse(text, new int[1]);
        packs = (List<Object>) data.get("packs");
        tags = (List<Object>) data.get("tags");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0 = a free one) with the data of dataDir. */
    public static StickerServer start(int port, File dataDir) throws IOException {
        return new StickerServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** java stickerserver.StickerServer PORT DATA_DIR */
    public static void main(String[] args) throws IOException {
        StickerServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Sticker server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if (path.endsWith("/explore.php")) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("featured", select("featured", 1));
                answer.put("packs", packs);
                answer.put("tags", tags);
                body = json(answer).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/category.php") && query != null && query.matches("idcategory=\\d+")) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("packs", select("categories", Long.parseLong(query.substring(11))));
                body = json(answer).getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/img/[\\w-]+\\.png") && new File(dir, path.substring(5)).isFile()) {
                body = Files.readAllBytes(new File(dir, path.substring(5)).toPath());
                type = "image/png";
            } else if (path.matches("/zip/\\w+\\.z")) {
                body = zip(path.substring(5, path.length() - 2));
                type = "application/zip";
            }
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Packs whose key equals the value, or whose key is a list holding it. */
    private List<Object> select(String key, long value) {
        List<Object> found = new ArrayList<>();
        for (Object pack : packs) {
            Object v = ((Map<?, ?>) pack).get(key);
            if (Long.valueOf(value).equals(v) || v instanceof List && ((List<?>) v).contains(value)) {
                found.add(pack);
            }
        }
        return found;
    }

    /** A zip of NAME1.png, NAME2.png... in order, or null when there is none. */
    private byte[] zip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n = 1;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f; (f = new File(dir, name + n + ".png")).isFile(); n++) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return n == 1 ? null : bytes.toByteArray();
    }

    /** A small JSON reader: objects, arrays, strings, whole numbers (Long), true, false, null. */
    private static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        char c = s.charAt(at[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0]))) {
                    at[0]++;
                }
                char next = s.charAt(at[0]);
                if (next == end || next == ',') {
                    at[0]++;
                    if (next == end) {
                        return c == '{' ? map : list;
                    }
                } else if (c == '{') {
                    String key = (String) parse(s, at);
                    at[0] = s.indexOf(':', at[0]) + 1;
                    map.put(key, parse(s, at));
                } else {
                    list.add(parse(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char ch; (ch = s.charAt(at[0]++)) != '"'; ) {
                if (ch == '\\') {
                    ch = s.charAt(at[0]++);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16);
                    } else if (ch == 'n') {
                        ch = '\n';
                    }
                }
                sb.append(ch);
            }
            return sb.toString();
        }
        int start = at[0] - 1;
        while (at[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Long.valueOf(word);
    }

    private static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(v));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        if (o instanceof String) {
            sb.append('"');
            for (char ch : ((String) o).toCharArray()) {
                sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < ' ' ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
            return sb.append('"').toString();
        }
        return String.valueOf(o);
    }
}
