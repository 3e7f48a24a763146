// Stand-in for the app's own web server (device info, ghost upload/download pages, stream parser,
// registrations, pings), reached through http.proxyHost/http.proxyPort = 127.0.0.1:<port>. It also
// holds the videos that a link can play (video.<id> in the data file), served straight at 127.0.0.1.
// Data: appserver.properties beside this file. Run alone: java stubs/server/appserver/AppServer.java [port]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    static final String DATA_FILE = "stubs/server/appserver/appserver.properties";
    static final String HOST = "http://service.example";
    static final String[] FEATURES = {"all_features", "no_banner_ad", "protractor", "text_effect", "no_watermark",
            "unlimited_rectime", "fhd_record", "swing_trace", "download", "no_reward_ad", "ghost_download"};

    static class Ghost {
        String id, title, owner;
        int price;
        Path file;
    }

    interface Route { void handle(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException; }

    private final HttpServer server;
    private final Properties data = new Properties();
    private final Properties registrations = new Properties();
    private final Map<String, Ghost> ghosts = new LinkedHashMap<>();
    private final Map<String, String[]> videos = new HashMap<>();   // id -> title, file
    private final Map<String, Route> routes = new HashMap<>();
    private final Path store;
    private int nUpload = 0;

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AppServer on 127.0.0.1:" + s.port() + ", uploads and registrations in " + s.store);
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private AppServer(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (!key.startsWith("ghost.")) continue;
            String[] v = data.getProperty(key).split("\\|");
            addGhost(key.substring(6), v[0], Integer.parseInt(v[1]), Paths.get(v[2]), null);
        }
        for (String key : data.stringPropertyNames())
            if (key.startsWith("video.")) videos.put(key.substring(6), data.getProperty(key).split("\\|"));
        store = Files.createTempDirectory("appserver");

        routes.put("service.example/player/get_device_info2.html", (ex, q, b) ->
                reply(ex, authInfo(form(b).get("authinfo")).containsKey("uuid") ? deviceInfo() : result(1, "no uuid")));
        routes.put("service.example/player/ghost_upload.html", this::upload);
        routes.put("service.example/player/ghost_download.html", (ex, q, b) -> page(ex, ghostList(null)));
        routes.put("service.example/player/users/user_ghost_list.php",
                (ex, q, b) -> page(ex, ghostList(authInfo(form(b).get("authinfo")).get("uuid"))));
        routes.put("player.example/app/users/ghost_download_list.php", this::downloadList);
        routes.put("parser.example/parse_full.php", this::parse);
        routes.put("service.example/player/user_register.html", (ex, q, b) -> register(ex, "user", b));
        routes.put("service.example/player/token_register.html", (ex, q, b) -> register(ex, "token", b));
        routes.put("service.example/kpga/regactionapp_m.php", this::kpga);
        routes.put("service.example/player/main_ad_m.html", (ex, q, b) -> reply(ex, result(0, "ok")));
        routes.put("service.example/player/main_ad_m2.html", (ex, q, b) -> reply(ex, result(0, "ok")));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);   // one handler thread
        server.createContext("/", this::dispatch);
        server.start();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = form(uri.getRawQuery() == null ? new byte[0] : uri.getRawQuery().getBytes());
            Route route = routes.get(host + uri.getPath());
            if (route != null) route.handle(ex, query, body);
            else if (host.equals("service.example") && uri.getPath().startsWith("/player/ghosts/")) file(ex, uri.getPath());
            else if (uri.getPath().startsWith("/videos/")) video(ex, uri.getPath().substring(8));
            else send(ex, 404, "text/plain", "not found".getBytes());
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes());
        }
    }

    //---- replies
    private String deviceInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new TreeSet<>(data.stringPropertyNames()))
            if (key.startsWith("device.")) m.put(key.substring(7), data.getProperty(key));
        Map<String, Object> features = new LinkedHashMap<>();
        for (String f : FEATURES) features.put(f, "");   // licence server: no feature date is ever in force
        m.put("feature_info", features);
        return json(m);
    }

    private void upload(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        Map<String, String> auth = authInfo(new String(parts.get("authinfo"), StandardCharsets.UTF_8));
        byte[] image = parts.get("image");
        if (auth.get("uuid") == null || image == null || image.length == 0) {
            reply(ex, result(1, "no image"));
            return;
        }
        String id = "u" + (++nUpload);
        Path file = store.resolve("ghost" + id + ".big");
        String title = URLDecoder.decode(auth.getOrDefault("filename", id), StandardCharsets.UTF_8);
        Files.write(file, makeBig(title, image));
        addGhost(id, title, "1".equals(auth.get("req_type")) ? 50 : 0, file, auth.get("uuid"));
        reply(ex, result(0, "ghost " + id + " made"));
    }

    private void downloadList(HttpExchange ex, Map<String, String> q, byte[] b) throws IOException {
        Map<String, String> auth = authInfo(form(b).get("authinfo"));
        List<Object> list = new ArrayList<>();
        for (Ghost g : ghostList("1".equals(auth.get("req_type")) ? auth.get("uuid") : null)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", g.id);
            item.put("type", "enc:0");
            item.put("title", g.title);
            item.put("subtitle", g.owner == null ? "" : g.owner);
            item.put("file_url", url(g));
            item.put("price", g.price);
            list.add(item);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("return", 0);
        m.put("req_type", auth.get("req_type"));
        m.put("list", list);
        reply(ex, json(m));
    }

    private void parse(HttpExchange ex, Map<String, String> q, byte[] b) throws IOException {
        String url = q.getOrDefault("url", "");
        Map<String, Object> m = new LinkedHashMap<>();
        Matcher held = Pattern.compile("(?i)https?://video\\.example/watch\\?v=([\\w.-]+)").matcher(url);
        String[] video = held.matches() ? videos.get(held.group(1)) : null;
        if (video != null) {
            // a page link to a video held here: its stream, which the player's core opens without the proxy
            m.put("return", 0);
            m.put("title", video[0]);
            m.put("url", "http://127.0.0.1:" + port() + "/videos/" + held.group(1));
        } else if (url.matches("(?i)https?://[^?#]+\\.(mp4|m4v|mov|3gp|mkv|webm|avi|ts|m3u8)([?#].*)?")) {
            m.put("return", 0);
            m.put("title", url.replaceAll("[?#].*", "").replaceAll(".*/", ""));
            m.put("url", url);
        } else {
            m.put("return", 1);
            m.put("retDesc", "not a direct video URL");
        }
        send(ex, 200, "application/json", json(m).getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange ex, String kind, byte[] b) throws IOException {
        reply(ex, keep(kind, authInfo(form(b).get("authinfo"))) ? result(0, kind + " registered") : result(1, "no uuid"));
    }

    /** KPGA registration: query values plus the makeAuthParam text; answered as "ret:N;" (1 = registered). */
    private void kpga(HttpExchange ex, Map<String, String> q, byte[] b) throws IOException {
        Map<String, String> auth = new LinkedHashMap<>(q);
        for (String kv : decodeAuth(form(b).get("authinfo")).split(";")) {
            int i = kv.indexOf(':');
            if (i > 0) auth.put(kv.substring(0, i), kv.substring(i + 1));
        }
        reply(ex, keep("kpga", auth) ? "ret:1;" : "ret:0;");
    }

    private boolean keep(String kind, Map<String, String> auth) throws IOException {
        if (auth.get("uuid") == null) return false;
        registrations.setProperty(kind + "." + auth.get("uuid"), json(auth));
        try (Writer w = Files.newBufferedWriter(store.resolve("registrations.properties"), StandardCharsets.UTF_8)) {
            registrations.store(w, null);
        }
        return true;
    }

    private void page(HttpExchange ex, List<Ghost> list) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Ghosts</title></head><body><ul>\n");
        for (Ghost g : list) {
            sb.append(String.format("<li>%s (%d) <button onclick=\"BKWebCallbackInterface.onclickDownload(%s, %s, '%d')\">Download</button></li>\n",
                    html(g.title), g.price, html(quote(url(g), '\'')), html(quote(g.title, '\'')), g.price));
        }
        sb.append("</ul></body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Ghost g = ghosts.get(path.substring("/player/ghosts/".length()).replaceAll("/.*", ""));
        if (g == null) send(ex, 404, "text/plain", "no such ghost".getBytes());
        else send(ex, 200, "application/octet-stream", Files.readAllBytes(g.file));
    }

    private void video(HttpExchange ex, String id) throws IOException {
        String[] v = videos.get(id);
        if (v == null) send(ex, 404, "text/plain", "no such video".getBytes());
        else send(ex, 200, "video/mp4", Files.readAllBytes(Paths.get(v[1])));
    }

    //---- ghosts
    private void addGhost(String id, String title, int price, Path file, String owner) {
        Ghost g = new Ghost();
        g.id = id;
        g.title = title;
        g.price = price;
        g.file = file;
        g.owner = owner;
        ghosts.put(id, g);
    }

    private List<Ghost> ghostList(String owner) {
        List<Ghost> list = new ArrayList<>();
        for (Ghost g : ghosts.values()) if (owner == null || owner.equals(g.owner)) list.add(g);
        return list;
    }

    private static String url(Ghost g) {
        return HOST + "/player/ghosts/" + g.id + "/" + g.file.getFileName();
    }

    /** One uploaded image as a ghost in the image-list stand-in's .big format (stubs/native/libBKImageList.c):
     *  "BIG1", frame count, then title, description, thumbnail and frames, each a length and its bytes (LE32). */
    static byte[] makeBig(String title, byte[] image) {
        byte[][] records = {title.getBytes(StandardCharsets.UTF_8), new byte[0], image, image};
        ByteBuffer b = ByteBuffer.allocate(24 + records[0].length + 2 * image.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("BIG1".getBytes(StandardCharsets.US_ASCII)).putInt(1);
        for (byte[] r : records) b.putInt(r.length).put(r);
        return b.array();
    }

    //---- envelopes and formats
    /** Undoes BKTools.makeAuthString / makeAuthParam: drop the '0' at index 3, URL-safe base64. */
    static String decodeAuth(String s) {
        if (s == null || s.length() < 4) return "";
        return new String(Base64.getUrlDecoder().decode(s.substring(0, 3) + s.substring(4)), StandardCharsets.UTF_8);
    }

    static Map<String, String> authInfo(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher mt = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(decodeAuth(s));
        while (mt.find()) m.put(mt.group(1), mt.group(2));
        return m;
    }

    /** The envelope BKTools.makeAuthResult decodes: standard base64 with one filler char at index 2. */
    static String encodeResult(String s) {
        String b = Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
        return b.substring(0, 2) + "0" + b.substring(2);
    }

    static String result(int ret, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("return", ret);
        m.put("retDesc", desc);
        return json(m);
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("\r\n--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, headEnd = indexOf(all, "\r\n\r\n".getBytes(), start);
            int next = indexOf(all, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher mt = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (mt.find()) parts.put(mt.group(1), Arrays.copyOfRange(all, headEnd + 4, next));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** JSON of maps, lists, numbers and strings; strings of digits go out as numbers. */
    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(quote(e.getKey().toString(), '"') + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : (List<?>) o) j.add(json(e));
            return j.toString();
        }
        if (o == null) return "null";
        if (o instanceof Number || o.toString().matches("-?(0|[1-9]\\d{0,8})")) return o.toString();
        return quote(o.toString(), '"');
    }

    /** A JSON or JavaScript string literal; quotes, backslash, controls and '<' as \\u escapes. */
    private static String quote(String s, char q) {
        StringBuilder sb = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c < 0x20 || c == '<') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append(q).toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "text/plain", (encodeResult(json) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
