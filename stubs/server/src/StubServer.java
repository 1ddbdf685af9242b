/*
 * Stand-in of the app's company server, for local runs and tests only (not the real service).
 * Written from the calls the app makes: LoginActivity (login), HttpRequest/SendReciveFun and
 * SendReciveActivity (the sync pass), GCMIntentService (the push registration call-back).
 * Plain JDK: an HTTPS server on 127.0.0.1 that keeps its data in files under a data folder.
 *
 * Usage: java StubServer DATA_DIR STUBS_SERVER_DIR PORT KEYSTORE_PASSWORD   (see run.sh)
 * Env: STUB_CONSUMER_KEY, STUB_SIGNATURE_SALT, STUB_API_BASE, STUB_ACCOUNTS.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String API_REALM = "Field Reports API";
    static final String PUSH_REALM = "Push Registration";
    static final long NONCE_TTL_MS = 10 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, Long> NONCES = new HashMap<>();

    static Path data, templatesDir, filesDir, accountsFile;
    static String consumerKey, salt, apiBase;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]).toAbsolutePath();
        Path stubs = Paths.get(args[1]).toAbsolutePath();
        int port = Integer.parseInt(args[2]);
        char[] storePass = args[3].toCharArray();
        templatesDir = stubs.resolve("templates");
        filesDir = templatesDir.resolve("files");
        accountsFile = Paths.get(env("STUB_ACCOUNTS", stubs.resolve("accounts.txt").toString()));
        consumerKey = env("STUB_CONSUMER_KEY", "STUB_CONSUMER_KEY");
        salt = env("STUB_SIGNATURE_SALT", "YOUR_SIGNATURE_SALT");
        apiBase = env("STUB_API_BASE", "https://secure.inspecta.example" + (port == 443 ? "" : ":" + port));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("server.p12"))) {
            ks.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub: data " + data + ", templates " + templatesDir + ", accounts " + accountsFile);
        System.out.println("stub: consumer key " + consumerKey + ", apibaseurl " + apiBase);
        System.out.println("ready");
        System.out.flush();
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int code; final String type; final byte[] body; final Map<String, List<String>> headers = new LinkedHashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply header(String name, String value) { headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value); return this; }
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int code, String msg) {
        return json(code, map("error", msg));
    }

    static void handle(HttpExchange ex) {
        String note = "";
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        try {
            for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
                for (String v : h.getValue()) ex.getResponseHeaders().add(h.getKey(), v);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        } catch (IOException e) {
            note = " (" + e + ")";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code + note);
        ex.close();
    }

    static Reply route(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/app/login.json") && method.equals("POST")) {
            return login(form(body));
        }
        if (path.equals("/google-gcm-cb") && method.equals("POST")) {
            Object user = authenticate(ex, false);
            return user instanceof Reply ? (Reply) user : push((String) user, form(body));
        }
        if (!path.startsWith("/app/")) {
            return error(404, "not found");
        }
        Object auth = authenticate(ex, true);
        if (auth instanceof Reply) {
            return (Reply) auth;
        }
        String user = (String) auth;
        String rest = path.substring("/app/".length());
        Matcher m;
        if (method.equals("PUT") && (m = Pattern.compile("upload/([^/]+)").matcher(rest)).matches()) {
            String id = newId();
            Path dir = userDir(user, "upload");
            Files.write(dir.resolve(id + "-" + safe(m.group(1))), body);
            return json(200, map("_id", id));
        }
        if (method.equals("GET") && rest.equals("templates.json")) {
            return templates(query(ex, "since"));
        }
        if (method.equals("GET") && (m = Pattern.compile("template/([^/]+)\\.json").matcher(rest)).matches()) {
            Map<String, Object> t = readTemplate(m.group(1));
            return t == null ? error(404, "no such template") : json(200, t);
        }
        if (method.equals("GET") && (m = Pattern.compile("files/([^/]+)").matcher(rest)).matches()) {
            Path f = filesDir.resolve(m.group(1));
            if (m.group(1).startsWith(".") || !Files.isRegularFile(f)) return error(404, "no such file");
            String type = Files.probeContentType(f);
            return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
        }
        for (String kind : new String[] {"action", "report"}) {
            if (method.equals("GET") && rest.equals(kind + "s.json")) {
                return json(200, list(user, kind));
            }
            if (method.equals("PUT") && rest.equals(kind + ".json")) {
                return store(user, kind, null, body);
            }
            if ((m = Pattern.compile(kind + "/([0-9a-f]+)\\.json").matcher(rest)).matches()) {
                if (method.equals("PUT")) return store(user, kind, m.group(1), body);
                if (method.equals("GET") && kind.equals("report")) {
                    Path f = userDir(user, kind).resolve(m.group(1) + ".json");
                    return Files.isRegularFile(f) ? json(200, readJson(f)) : error(404, "no such report");
                }
            }
        }
        return error(404, "not found");
    }

    // ---- login -------------------------------------------------------------------------------

    static Reply login(Map<String, String> f) throws IOException {
        String user = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        String[] account = accounts().get(user);
        if (account != null && account[2].equalsIgnoreCase("Y")) {
            return error(402, "payment due");
        }
        if (!consumerKey.equals(f.get("consumerkey"))) {
            System.out.println("stub: login refused, consumer key '" + f.get("consumerkey") + "' is not " + consumerKey);
            return error(401, "unknown consumer key");
        }
        String expected = appMd5(f.get("consumerkey") + ":" + user + ":" + password + ":" + salt);
        if (!expected.equals(f.get("signature"))) {
            System.out.println("stub: login refused, bad signature");
            return error(401, "bad signature");
        }
        if (account == null || !account[1].equals(password)) {
            return error(401, "wrong user name or password");
        }
        String udid = f.getOrDefault("udid", "");
        List<String[]> keys = keys();
        keys.removeIf(k -> k[2].equals(user) && k[3].equals(udid));
        String key = newId(), secret = newId();
        keys.add(new String[] {key, secret, user, udid});
        StringBuilder sb = new StringBuilder("# key secret user udid (one login each; a new login on the same device replaces it)\n");
        for (String[] k : keys) sb.append(String.join(" ", k)).append('\n');
        Files.write(data.resolve("keys.txt"), sb.toString().getBytes(StandardCharsets.UTF_8));
        return json(200, map("key", key, "secret", secret, "apibaseurl", apiBase));
    }

    /** user name -> {user, password, payment due Y/N}, read from the accounts file on each call. */
    static Map<String, String[]> accounts() throws IOException {
        Map<String, String[]> m = new HashMap<>();
        for (String[] a : rows(accountsFile)) {
            if (a.length >= 3) m.put(a[0], a);
        }
        return m;
    }

    /** {key, secret, user, udid} rows of DATA_DIR/keys.txt. */
    static List<String[]> keys() throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String[] k : rows(data.resolve("keys.txt"))) {
            l.add(k.length >= 4 ? k : new String[] {k[0], k.length > 1 ? k[1] : "", k.length > 2 ? k[2] : "", ""});
        }
        return l;
    }

    static List<String[]> rows(Path f) throws IOException {
        List<String[]> l = new ArrayList<>();
        if (!Files.exists(f)) return l;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) l.add(line.split("\\s+"));
        }
        return l;
    }

    /** CommonMethods.md5: each byte as Integer.toHexString, so bytes below 0x10 give one digit. */
    static String appMd5(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(s.getBytes(StandardCharsets.UTF_8))) sb.append(Integer.toHexString(0xFF & b));
        return sb.toString();
    }

    // ---- authentication (Basic and Digest, RFC 7616 with MD5) -----------------------------------

    /** Returns the account's user name, or the Reply to send (401 challenge or 402). */
    static Object authenticate(HttpExchange ex, boolean allowBasic) throws IOException {
        String realm = allowBasic ? API_REALM : PUSH_REALM;
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String[] found = null;
        boolean stale = false;
        if (h != null && allowBasic && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pair = "";
            }
            int i = pair.indexOf(':');
            String[] k = i < 0 ? null : key(pair.substring(0, i));
            if (k != null && k[1].equals(pair.substring(i + 1))) found = k;
        } else if (h != null && h.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> p = authParams(h.substring(7));
            String[] k = key(p.get("username"));
            if (k != null && realm.equals(p.get("realm")) && ex.getRequestURI().toString().equals(p.get("uri"))
                    && p.get("nonce") != null && digestResponse(k[1], ex.getRequestMethod(), p).equals(p.get("response"))) {
                Long issued = NONCES.get(p.get("nonce"));
                if (issued != null && System.currentTimeMillis() - issued < NONCE_TTL_MS) found = k;
                else stale = true;
            }
        }
        if (found == null) {
            String nonce = newId();
            long now = System.currentTimeMillis();
            NONCES.values().removeIf(t -> now - t >= NONCE_TTL_MS);
            NONCES.put(nonce, now);
            Reply r = error(401, "unauthorised");
            r.header("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5"
                    + (stale ? ", stale=true" : ""));
            if (allowBasic) r.header("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            return r;
        }
        String[] account = accounts().get(found[2]);
        if (account == null) return error(401, "no such account");
        if (account[2].equalsIgnoreCase("Y")) return error(402, "payment due");
        return found[2];
    }

    static String[] key(String key) throws IOException {
        for (String[] k : keys()) if (k[0].equals(key)) return k;
        return null;
    }

    static String digestResponse(String secret, String method, Map<String, String> p) {
        String ha1 = hex(md5((p.get("username") + ":" + p.get("realm") + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        String ha2 = hex(md5((method + ":" + p.get("uri")).getBytes(StandardCharsets.UTF_8)));
        String s = p.get("qop") == null ? ha1 + ":" + p.get("nonce") + ":" + ha2
                : ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2;
        return hex(md5(s.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> authParams(String s) {
        Map<String, String> m = new HashMap<>();
        Matcher x = Pattern.compile("([A-Za-z-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))").matcher(s);
        while (x.find()) {
            m.put(x.group(1).toLowerCase(), x.group(2) != null ? x.group(2).replaceAll("\\\\(.)", "$1") : x.group(3));
        }
        return m;
    }

    // ---- push registration call-back ----------------------------------------------------------

    /** task=register keeps the device's token; the unregister form (reg_id, device_token = device id) drops it. */
    static Reply push(String user, Map<String, String> f) throws IOException {
        Path file = data.resolve("devices.json");
        @SuppressWarnings("unchecked")
        Map<String, Object> devices = Files.exists(file) ? (Map<String, Object>) readJson(file) : new LinkedHashMap<>();
        if ("register".equals(f.get("task")) && f.get("deviceuid") != null && f.get("devicetoken") != null) {
            Map<String, Object> d = new LinkedHashMap<>(f);
            d.remove("task");
            d.put("user", user);
            d.put("registered", now());
            devices.put(f.get("deviceuid"), d);
        } else if ("unregister".equals(f.get("task")) && f.get("deviceuid") != null) {
            devices.remove(f.get("deviceuid"));
        } else if (f.get("reg_id") != null && f.get("device_token") != null) {
            devices.remove(f.get("device_token"));
        } else {
            return error(400, "unknown push call-back form");
        }
        Files.write(file, Json.write(devices).getBytes(StandardCharsets.UTF_8));
        return json(200, map("success", true));
    }

    // ---- templates ------------------------------------------------------------------------------

    /**
     * Templates changed after since (seconds); the X-TorteNo-UpTo header carries the newest change
     * time, which the app sends back as since. Nothing newer: the body is false and UpTo 0.
     * Templates whose file went away are listed once as _deleted Y (kept in DATA_DIR/templates.txt).
     */
    static Reply templates(String sinceText) throws IOException {
        long since;
        try { since = Long.parseLong(sinceText); } catch (Exception e) { since = 0; }
        Path seenFile = data.resolve("templates.txt");
        Map<String, String[]> seen = new LinkedHashMap<>();
        for (String[] s : rows(seenFile)) if (s.length >= 3) seen.put(s[0], s);
        List<String> present = new ArrayList<>();
        try (Stream<Path> files = Files.list(templatesDir)) {
            files.filter(p -> p.toString().endsWith(".json")).sorted().forEach(p -> {
                String name = p.getFileName().toString().replaceAll("\\.json$", "");
                present.add(name);
                try {
                    String mod = Long.toString(Files.getLastModifiedTime(p).toMillis() / 1000);
                    String[] s = seen.get(name);
                    if (s == null || !s[1].equals(mod) || s[2].equals("Y")) seen.put(name, new String[] {name, mod, "N"});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        for (String[] s : seen.values()) {
            if (!present.contains(s[0]) && s[2].equals("N")) {
                s[1] = Long.toString(System.currentTimeMillis() / 1000);
                s[2] = "Y";
            }
        }
        StringBuilder sb = new StringBuilder("# template  changed (epoch seconds)  deleted\n");
        List<Object> list = new ArrayList<>();
        long upTo = 0;
        for (String[] s : seen.values()) {
            sb.append(String.join(" ", s)).append('\n');
            long mod = Long.parseLong(s[1]);
            if (mod <= since) continue;
            upTo = Math.max(upTo, mod);
            Map<String, Object> header;
            if (s[2].equals("Y")) {
                header = map("_id", s[0], "_uri", "app/template/" + s[0] + ".json", "_deleted", "Y",
                        "_modified", format(mod * 1000));
            } else {
                header = readTemplate(s[0]);
                header.remove("questions");
            }
            list.add(header);
        }
        Files.write(seenFile, sb.toString().getBytes(StandardCharsets.UTF_8));
        Reply r = list.isEmpty() ? json(200, false) : json(200, list);
        return r.header("X-TorteNo-UpTo", Long.toString(upTo));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readTemplate(String name) throws IOException {
        Path f = templatesDir.resolve(name + ".json");
        if (name.startsWith(".") || !Files.isRegularFile(f)) return null;
        Map<String, Object> t = (Map<String, Object>) readJson(f);
        t.putIfAbsent("_id", name);
        t.put("_uri", "app/template/" + name + ".json");
        t.put("_deleted", "N");
        t.put("_modified", format(Files.getLastModifiedTime(f).toMillis() / 1000 * 1000));
        return t;
    }

    // ---- actions and reports --------------------------------------------------------------------

    /** Stores a new (id null) or changed action or report, giving it _id, _uri and _modified. */
    @SuppressWarnings("unchecked")
    static Reply store(String user, String kind, String id, byte[] body) throws IOException {
        Object parsed;
        try {
            parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return error(400, "body is not JSON: " + e.getMessage());
        }
        if (!(parsed instanceof Map)) return error(400, "body is not a JSON object");
        Map<String, Object> item = (Map<String, Object>) parsed;
        Path dir = userDir(user, kind);
        String deleted = "N";
        if (id == null) {
            id = newId();
        } else {
            Path old = dir.resolve(id + ".json");
            if (!Files.isRegularFile(old)) return error(404, "no such " + kind);
            deleted = String.valueOf(((Map<String, Object>) readJson(old)).getOrDefault("_deleted", "N"));
        }
        String uri = "app/" + kind + "/" + id + ".json";
        item.put("_id", id);
        item.put("_uri", uri);
        item.put("_deleted", deleted);
        item.put("_modified", now());
        if (kind.equals("action")) {
            // The new comment ("comment") joins the comment history ("comments").
            String comment = String.valueOf(item.getOrDefault("comment", ""));
            if (!comment.isEmpty()) {
                String history = String.valueOf(item.getOrDefault("comments", ""));
                item.put("comments", (history.isEmpty() ? "" : history + "\n") + now() + " " + user + ": " + comment);
                item.put("comment", "");
            }
        } else if (item.get("actions") instanceof List) {
            // Actions added in the report (no _id yet) become actions of their own.
            for (Object o : (List<Object>) item.get("actions")) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> a = (Map<String, Object>) o;
                if (!String.valueOf(a.getOrDefault("_id", "")).isEmpty()) continue;
                String aid = newId();
                Object template = item.get("template");
                Object category = template instanceof Map ? ((Map<String, Object>) template).get("category") : "";
                Map<String, Object> action = map("_id", aid, "_uri", "app/action/" + aid + ".json", "_deleted", "N",
                        "_modified", now(), "type", a.getOrDefault("type", ""), "status", "Assigned",
                        "category", category == null ? "" : category, "reference", item.getOrDefault("reference", ""),
                        "action", a.getOrDefault("action", ""), "details", a.getOrDefault("details", ""), "duedate", "",
                        "comments", "", "comment", "", "assignedby", user, "report", id, "report_uri", uri,
                        "images", new ArrayList<>());
                writeJson(userDir(user, "action").resolve(aid + ".json"), action);
                a.put("_id", aid);
            }
        }
        writeJson(dir.resolve(id + ".json"), item);
        return json(200, map("success", true, "_id", id, "_uri", uri));
    }

    /** Actions are listed whole; reports as headers (without answers and actions). */
    @SuppressWarnings("unchecked")
    static List<Object> list(String user, String kind) throws IOException {
        List<Object> l = new ArrayList<>();
        try (Stream<Path> files = Files.list(userDir(user, kind))) {
            for (Iterator<Path> it = files.filter(p -> p.toString().endsWith(".json")).sorted().iterator(); it.hasNext(); ) {
                Map<String, Object> item = (Map<String, Object>) readJson(it.next());
                item.putIfAbsent("_deleted", "N");
                if (kind.equals("report")) {
                    item.remove("answers");
                    item.remove("actions");
                }
                l.add(item);
            }
        }
        return l;
    }

    // ---- helpers --------------------------------------------------------------------------------

    static Path userDir(String user, String kind) throws IOException {
        return Files.createDirectories(data.resolve("users").resolve(safe(user)).resolve(kind));
    }

    static String safe(String s) {
        String t = s.replaceAll("[^A-Za-z0-9@._+-]", "_");
        return t.startsWith(".") ? "_" + t : t;
    }

    static Object readJson(Path f) throws IOException {
        return Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
    }

    static void writeJson(Path f, Object v) throws IOException {
        Files.write(f, Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) return decode(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String newId() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** The app compares _modified as "yyyy-MM-dd HH:mm:ss". */
    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as BigDecimal. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            j.skip();
            if (j.i < text.length() && text.charAt(j.i) == '\uFEFF') j.i++;
            Object v = j.value();
            j.skip();
            if (j.i != text.length()) throw j.fail("trailing text");
            return v;
        }

        private RuntimeException fail(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw fail("end of text");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    if (s.charAt(i) != '"') throw fail("expected name");
                    String k = string();
                    skip();
                    if (s.charAt(i++) != ':') throw fail("expected :");
                    m.put(k, value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw fail("expected , or }");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw fail("expected , or ]");
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw fail("unexpected character");
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<Object>) v).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, ((List<Object>) v).get(k));
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(sb, v.toString());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
