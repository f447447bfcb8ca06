/*
 * Stand-in for the app's backend (its server is not in the repository): a small HTTP server on 127.0.0.1.
 * Any path ending in receive.php is one entry point: a POST whose form field jsonStr holds
 * {"transCode": NAME, "data": {...}}, as a form or as multipart/form-data with one part per file. The call named
 * by transCode answers {"resultCode": int, "data": ...}, with data.resultString on errors, computed from the one
 * in-memory store below. Uploaded files are kept and served back under /shop/, /quamenia/ and /app/; paths under
 * /chat/ go to the chat part, ChatServer. The seed, seed.json and the images in seed/ beside this file, holds
 * what no screen creates: cities with their districts, and the home banners.
 *
 * Each group of calls registers itself in the constructor (AccountCalls: accounts, cities, banners).
 * BackendServer.running() starts one server per process on a free port and points the app at it through the
 * system property quamenia.server; start it before any app class loads (Tools.SERVER reads it once).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One transCode: answers the request with the whole envelope. */
    public interface Call {
        JSONObject answer(Request request) throws Exception;
    }

    /** What a call is sent: the envelope's data, and the stored path of each uploaded file by its part name. */
    public static class Request {
        public final JSONObject data;
        public final Map<String, String> files;

        Request(JSONObject data, Map<String, String> files) {
            this.data = data;
            this.files = files;
        }
    }

    /** The folders that serve stored files. */
    private static final String[] FILE_ROOTS = {"/shop/", "/quamenia/", "/app/"};
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static BackendServer running;

    public final ChatServer chat = new ChatServer();
    public final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    private HttpServer http;
    /** http://127.0.0.1:PORT once started */
    public String base;

    public BackendServer() throws IOException, JSONException {
        loadSeed(new File(System.getProperty("basedir", "."), "stubs/server/stubserver"));
        AccountCalls.register(this);
        DiscoveryCalls.register(this); CollectCalls.register(this);
        MyShopCalls.register(this);
        MyGoodsCalls.register(this);
        FriendCalls.register(this); NewsCalls.register(this);
        CartCalls.register(this); AddressCalls.register(this); OrderCalls.register(this);
    }

    /**
     * The server of this class loader, started on first use; quamenia.server points at it again on each call,
     * since each Robolectric sandbox loads its own copy while the property is shared by the whole run.
     */
    public static synchronized BackendServer running() throws IOException, JSONException {
        if (running == null) {
            running = new BackendServer();
            running.start();
        }
        System.setProperty("quamenia.server", running.base);
        return running;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- the store ----

    /** The rows of one table, created empty on first use. */
    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JSONObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first row of the table whose key has this value (compared as text), or null. */
    public JSONObject find(String table, String key, Object value) {
        for (JSONObject row : table(table)) {
            if (row.has(key) && row.optString(key).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** The next id of a table: "1", "2", ... */
    public synchronized String nextId(String table) {
        Integer last = counters.get(table);
        int next = last == null ? 1 : last + 1;
        counters.put(table, next);
        return String.valueOf(next);
    }

    /** Keeps a file and returns its path relative to the served folders. */
    public synchronized String storeFile(String name, byte[] content) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String path = "upload/" + nextId("files") + (dot < 0 ? ".jpg" : name.substring(dot));
        files.put(path, content);
        return path;
    }

    /** The absolute address of a stored file. */
    public String url(String path) {
        return base + "/quamenia/" + path;
    }

    private void loadSeed(File dir) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
                StandardCharsets.UTF_8));
        for (Iterator<String> names = seed.keys(); names.hasNext();) {
            String name = names.next();
            JSONArray rows = seed.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                table(name).add(rows.getJSONObject(i));
            }
        }
        File[] images = new File(dir, "seed").listFiles();
        for (File image : images == null ? new File[0] : images) {
            files.put("seed/" + image.getName(), Files.readAllBytes(image.toPath()));
        }
    }

    // ---- answers ----

    public static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("resultCode", 1).put("data", data);
    }

    /** Success with a message for the app to show. */
    public static JSONObject done(String message) throws JSONException {
        return ok(new JSONObject().put("resultString", message));
    }

    public static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("resultCode", 0).put("data", new JSONObject().put("resultString", message));
    }

    // ---- transport ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/chat/")) {
            chat.handle(exchange);
            return;
        }
        byte[] body = null;
        String type = "application/octet-stream";
        try {
            if (path.endsWith("receive.php")) {
                body = receive(exchange).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                for (String root : FILE_ROOTS) {
                    if (path.startsWith(root)) {
                        synchronized (this) {
                            body = files.get(path.substring(root.length()));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    private JSONObject receive(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, String> uploads = new HashMap<String, String>();
        if (contentType.startsWith("multipart/form-data")) {
            readParts(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields, uploads);
        } else {
            fields = form(body);
        }
        try {
            JSONObject envelope = new JSONObject(String.valueOf(fields.get("jsonStr")));
            String transCode = envelope.optString("transCode");
            Call call = calls.get(transCode);
            if (call == null) {
                return fail("不支持的请求: " + transCode);
            }
            JSONObject data = envelope.optJSONObject("data");
            synchronized (this) {
                return call.answer(new Request(data == null ? new JSONObject() : data, uploads));
            }
        } catch (Exception e) {
            return fail(String.valueOf(e.getMessage()));
        }
    }

    /** The fields of a form body (application/x-www-form-urlencoded); the chat part reads its requests so too. */
    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Splits a multipart body: text parts into fields, file parts into the store (part name to stored path). */
    private void readParts(byte[] body, String boundary, Map<String, String> fields, Map<String, String> uploads) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = PART_NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    uploads.put(name.group(1), storeFile(fileName.group(1), content));
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
