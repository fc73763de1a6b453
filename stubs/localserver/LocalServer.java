/*
 * Answers requests with replies built from static maps that hold all state, so the state is gone
 * when the JVM ends. handle merges the query and form parameters into one map, where a form value
 * wins over a query value of the same name. For /api/1/ and /fapi/1/ it then runs api or fapi
 * while holding LOCK, so the maps change one request at a time; takeMessages takes the same lock.
 * For directions the reply is built from the parameters alone, without the lock.
 */
package localserver;

/*
 * Server replacement for the app's API (stand-in): the hosted service behind https://app.example and
 * https://test.app.example cannot be had here, so this answers what the app sends there (/api/1/ and /fapi/1/,
 * params part, oper, item, data, hard, user, sign; GET query or POST form) in the reply forms ThreadAPI and
 * Operations parse, from in-memory state kept for the server's life (accounts, devices, vehicles, markers,
 * images, messages, complaints, around boxes). It also stands in for the directions web service that the
 * google-maps-services client calls (GET /maps/api/directions/json on maps.googleapis.com): a route through
 * the request's points with great-circle distances and durations from the travel mode.
 * HTTPS on 127.0.0.1:443, key store from -Dlocalserver.keystore (default target/localserver.p12) and
 * -Dlocalserver.storepass (default changeit). The sign parameter is accepted unchecked (its secret is not ours).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class LocalServer {

    static final class Account {
        String uuid = UUID.randomUUID().toString(), type = "5", login = "", pw = "", email = "", sec = "", about = "", regdate = now();
        int expir;
        final Set<String> off = new HashSet<>(); // device ids switched off by hrd/set
    }

    static final class Device {
        final String hard;
        String name = "", token = "", account = "", interval = "", vehicle = "", ardTime = "";
        long lastPost;
        double[] box; // swLat, swLon, neLat, neLon of the last ard/set; null when none
        Device(String hard) { this.hard = hard; }
    }

    static final class Trans {
        String hard, owner, dateedit;
        String[] f; // uuid;vehicle;mark;model;kipp;motor;capacity;year;color;im_trans_have;have_other;images
        String line() { return String.join(";", f) + ";" + dateedit; }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<String, Trans> trans = new LinkedHashMap<>();
    private static final Map<String, String> markers = new LinkedHashMap<>(); // uuid -> the app's marker line
    private static final Map<String, byte[]> images = new HashMap<>();        // "<owner uuid>_<item>" -> JPEG
    private static final List<String[]> complaints = new ArrayList<>();       // marker uuid, hard, author uuid, text, date
    private static final Map<String, List<Map<String, String>>> messages = new HashMap<>();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    private LocalServer() {}

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("localserver: https://127.0.0.1:443 (/api/1/, /fapi/1/, /maps/api/directions/json)");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (a system property marks it, as a test sandbox may load this class again); later calls do nothing. */
    public static synchronized void start() {
        if (server != null || System.getProperty("localserver.running") != null) return;
        try {
            char[] pass = System.getProperty("localserver.storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("localserver.keystore", "target/localserver.p12"))) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("localserver.address", "127.0.0.1"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/api/1/", LocalServer::handle);
            s.createContext("/fapi/1/", LocalServer::handle);
            s.createContext("/maps/api/directions/json", LocalServer::handle);
            s.createContext("/", ex -> send(ex, 404, null, null));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "localserver"); t.setDaemon(true); return t; }));
            s.start();
            server = s;
            System.setProperty("localserver.running", "127.0.0.1:443");
        } catch (Exception e) {
            throw new IllegalStateException("localserver: cannot start: " + e, e);
        }
    }

    /** Push data (the keys MyFirebaseMessagingService reads) held for a recipient (account uuid, or device id); taken once. */
    public static List<Map<String, String>> takeMessages(String recipient) {
        synchronized (LOCK) {
            List<Map<String, String>> l = messages.remove(recipient);
            return l == null ? new ArrayList<>() : l;
        }
    }

    /** lowercase hex SHA-256 of the UTF-8 text, as the app's getHashJNI(s, 0). */
    public static String sha256hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) {
        try {
            Map<String, String> p = new HashMap<>();
            params(p, ex.getRequestURI().getRawQuery());
            params(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/maps/")) {
                send(ex, 200, "application/json; charset=UTF-8", directions(p).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object r;
            synchronized (LOCK) {
                r = path.startsWith("/fapi/") ? fapi(p) : api(p);
            }
            if (r == null) send(ex, 404, null, null);
            else if (r instanceof byte[]) send(ex, 200, "image/jpeg", (byte[]) r);
            else send(ex, 200, "text/plain; charset=UTF-8", ((String) r).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            send(ex, 500, null, null);
        }
    }

    private static void params(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Every reply carries Content-Length (the app's file downloads compare it); no body gives length 0. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) {
        try {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- API

    private static final String E10 = "ERROR 10";
    private static final Set<String> FREE = Set.of("lgn/chk", "hrd/tkn", "lgn/stt", "lgn/ent", "lgn/rst");

    private static String err11(String text) { return "ERROR 11\n\n" + text; }

    private static String off(Device d) { return "ERROR 21\n[hof]\n" + (d.name.isEmpty() ? d.hard : d.name); }

    private static Object api(Map<String, String> p) {
        String op = p.getOrDefault("part", "") + "/" + p.getOrDefault("oper", "");
        String data = p.getOrDefault("data", ""), hard = p.getOrDefault("hard", ""), user = p.getOrDefault("user", "");
        if (hard.isEmpty()) return err11("no device id");
        Device d = device(hard);
        Account own = accounts.get(d.account);
        if (own != null && own.off.contains(hard) && !FREE.contains(op)) return off(d);
        if (!user.isEmpty() && !accounts.containsKey(user)) return E10;
        String[] f = data.split(";", -1);
        switch (op) {
            case "lgn/chk": { // "value;login|email" -> "OK" when taken
                if (f.length < 2) return err11("kind missing");
                if (f[1].equals("login")) return byLogin(f[0]) != null ? "OK" : "NO";
                if (f[1].equals("email")) return !f[0].isEmpty() && byEmail(f[0]) != null ? "OK" : "NO";
                return err11("unknown kind " + f[1]);
            }
            case "hrd/tkn": { // "uuid2;device name;token"
                String[] g = data.split(";", 3);
                if (g.length < 3) return err11("token data");
                if (!g[0].isEmpty() && !accounts.containsKey(g[0])) return E10;
                d.name = clean(g[1]);
                d.token = g[2];
                d.account = g[0];
                return "OK";
            }
            case "lgn/stt":
                return own != null && own.off.contains(hard) ? "[hof]" : "";
            case "lgn/get": { // "" = the account of this device, else that uuid
                Account a = data.isEmpty() ? own : accounts.get(f[0]);
                if (a == null) return E10;
                return a.uuid + ";" + a.type + ";" + a.login + ";" + a.expir + ";" + a.about + ";" + a.regdate + ";" + (a == own ? a.email : "");
            }
            case "lgn/ent": { // "login;pwHash"
                if (f.length < 2) return err11("login data");
                Account a = byLoginOrEmail(f[0]);
                if (a == null || !a.pw.equals(f[1])) return E10;
                if (a.off.contains(hard)) return off(d);
                d.account = a.uuid;
                return a.uuid + ";" + a.type + ";" + a.login + ";;" + a.email + ";" + a.expir + ";" + a.about + ";;" + a.regdate + ";";
            }
            case "lgn/rst": { // "login or email;secret hash;device name" -> a new password
                if (f.length < 2) return err11("restore data");
                Account a = byLoginOrEmail(f[0]);
                if (a == null || a.sec.isEmpty() || !a.sec.equals(f[1])) return E10;
                if (f.length > 2 && !f[2].isEmpty()) d.name = clean(f[2]);
                StringBuilder pw = new StringBuilder();
                for (int i = 0; i < 8; i++) pw.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
                a.pw = sha256hex(pw.toString());
                return pw.toString();
            }
            case "lgn/set":
                return accountSet(f);
            case "msg/setmess": { // "recipient uuid or login;sender uuid;subject;content"
                String[] g = data.split(";", 4);
                if (g.length < 4) return err11("message data");
                Account to = accounts.containsKey(g[0]) ? accounts.get(g[0]) : byLogin(g[0]);
                if (to == null) return "NO";
                Account from = g[1].isEmpty() ? null : accounts.get(g[1]);
                if (!g[1].isEmpty() && from == null) return E10;
                hold(to.uuid, "[mfu]", "ALERT_TIP_MESSAGE", g[2], g[3], to.uuid, from != null ? from.login : d.name, hard);
                return "OK";
            }
            case "trn/get": { // ";" = own list, else "uuid;hards"
                if (data.length() > 1) {
                    Trans t = trans.get(f[0]);
                    return t == null ? "" : t.line();
                }
                List<String> out = new ArrayList<>();
                for (Trans t : trans.values())
                    if (t.hard.equals(hard) || (own != null && t.owner.equals(own.uuid))) out.add(t.line());
                return String.join("\n", out);
            }
            case "trn/set": {
                if (f.length != 12) return err11("vehicle needs 12 fields");
                if (!f[0].isEmpty() && f[0].length() != 36) return err11("bad vehicle uuid");
                Trans t = trans.get(f[0]);
                if (t != null && !owns(t.hard, t.owner, hard, user)) return err11("not your vehicle");
                boolean isNew = f[0].isEmpty();
                if (t == null) {
                    t = new Trans();
                    t.hard = hard;
                    t.owner = user;
                    if (isNew) f[0] = UUID.randomUUID().toString();
                    trans.put(f[0], t);
                }
                if (t.owner.isEmpty()) t.owner = user;
                for (int i = 1; i < 12; i++) f[i] = clean(f[i]);
                t.f = f;
                t.dateedit = now();
                return isNew ? f[0] : "OK";
            }
            case "trn/del": {
                Trans t = trans.get(data.trim());
                if (t == null) return "OK";
                if (!owns(t.hard, t.owner, hard, user)) return err11("not your vehicle");
                trans.remove(data.trim());
                dropImages(data.trim());
                return "OK";
            }
            case "map/get": { // "session;uuid2;swLat;swLon;neLat;neLon;filter"
                if (f.length < 7) return err11("map data");
                double[] b = doubles(f, 2, 4);
                if (b == null) return err11("bad bounds");
                if (f[6].equals("0")) return "";
                List<String> out = new ArrayList<>();
                for (String line : markers.values()) {
                    String[] s = line.split(";", 30);
                    if (shown(s) && inBox(b, Double.parseDouble(s[6]), Double.parseDouble(s[7]))) out.add("mrk;" + line);
                }
                return String.join("\n\n", out);
            }
            case "mrk/get": { // "" = own markers, else "uuid;hards"
                if (data.length() > 1) return markers.getOrDefault(f[0], "");
                List<String> out = new ArrayList<>();
                for (String line : markers.values()) {
                    String[] s = line.split(";", 30);
                    if (s[2].equals(hard) || (own != null && s[1].equals(own.uuid))) out.add(line);
                }
                return String.join("\n\n", out);
            }
            case "mrk/set":
                return markerSet(data, hard, user);
            case "mrk/del": { // uuid or comma list
                List<String> ids = new ArrayList<>();
                for (String id : data.split(",")) {
                    String line = markers.get(id.trim());
                    if (line == null) continue;
                    String[] s = line.split(";", 30);
                    if (!owns(s[2], s[1], hard, user)) return err11("not your marker");
                    ids.add(id.trim());
                }
                // a request's waypoints are chained to it (field 28, markers_uuid): they go with it
                for (int i = 0; i < ids.size(); i++)
                    for (Map.Entry<String, String> e : markers.entrySet()) {
                        String[] s = e.getValue().split(";", 30);
                        if (s.length > 28 && s[28].equals(ids.get(i)) && !ids.contains(e.getKey())) ids.add(e.getKey());
                    }
                for (String id : ids) {
                    markers.remove(id);
                    dropImages(id);
                }
                return "OK";
            }
            case "mrk/cln": { // "uuid;hards;user_uuid;my uuid2;text"
                String[] g = data.split(";", 5);
                if (g.length < 5) return err11("complaint data");
                String line = markers.get(g[0]);
                if (line == null) return "NO";
                String[] s = line.split(";", 30);
                for (String[] c : complaints) if (c[0].equals(g[0]) && c[1].equals(hard)) return "OK";
                complaints.add(new String[]{g[0], hard, g[3], g[4], now()});
                Account from = accounts.get(g[3]);
                hold(s[1].isEmpty() ? s[2] : s[1], "[mmc]", "ALERT_TIP_MYCOMPLAIN", "Complaint", g[4],
                        s[1].isEmpty() ? "0" : s[1], from != null ? from.login : d.name, hard);
                return "OK";
            }
            case "hrd/get": { // "uuid2" -> ids / names / last post (unix s) / enabled
                Account a = accounts.get(f[0]);
                if (a == null) return E10;
                List<Device> l = new ArrayList<>();
                for (Device v : devices.values()) if (v.account.equals(a.uuid)) l.add(v);
                if (!l.contains(d)) l.add(0, d);
                StringBuilder[] r = {new StringBuilder(), new StringBuilder(), new StringBuilder(), new StringBuilder()};
                for (Device v : l) {
                    String sep = r[0].length() > 0 ? ";" : "";
                    r[0].append(sep).append(v.hard);
                    r[1].append(sep).append(v.name.isEmpty() ? v.hard : v.name.replace(';', ','));
                    r[2].append(sep).append(v.lastPost);
                    r[3].append(sep).append(a.off.contains(v.hard) ? "0" : "1");
                }
                return r[0] + "\n" + r[1] + "\n" + r[2] + "\n" + r[3];
            }
            case "hrd/set": { // "uuid2;hard1,hard2;1,0"
                if (f.length < 3) return err11("device data");
                Account a = accounts.get(f[0]);
                if (a == null) return E10;
                if (f[1].isEmpty()) return "OK";
                String[] hs = f[1].split(","), fl = f[2].split(",");
                if (hs.length != fl.length) return err11("device lists differ");
                for (int i = 0; i < hs.length; i++) {
                    if (fl[i].equals("1")) a.off.remove(hs[i]);
                    else if (!hs[i].equals(hard)) a.off.add(hs[i]);
                }
                return "OK";
            }
            case "ard/set":
            case "ard/upd": { // by field count: box;interval;vehicle, interval;vehicle, or "0" (left the area)
                if (f.length >= 6) {
                    double[] b = doubles(f, 0, 4);
                    if (b == null || !isInt(f[4]) || !isInt(f[5])) return err11("around data");
                    d.box = b;
                    d.interval = f[4];
                    d.vehicle = f[5];
                } else if (f.length == 2 && isInt(f[0]) && isInt(f[1])) {
                    d.interval = f[0];
                    d.vehicle = f[1];
                } else if (f.length == 1 && f[0].equals("0")) {
                    d.box = null;
                } else return err11("around data");
                d.ardTime = now();
                return "OK";
            }
            case "ard/get": { // "lat;lng" -> devices whose area holds the point and are not inactive
                double[] pt = f.length == 2 ? doubles(f, 0, 2) : null;
                if (pt == null) return err11("point");
                int n = 0;
                for (Device v : devices.values()) if (v.box != null && !v.interval.equals("9") && inBox(v.box, pt[0], pt[1])) n++;
                return String.valueOf(n);
            }
            case "lgn/onl": { // "uuid" -> "vehicle;rating;state;date" (written to a file by the app)
                Account a = accounts.get(data.trim());
                if (a == null) return null;
                Device last = null;
                for (Device v : devices.values())
                    if (v.account.equals(a.uuid) && !v.ardTime.isEmpty() && (last == null || v.ardTime.compareTo(last.ardTime) > 0)) last = v;
                int bad = 0;
                for (String[] c : complaints) {
                    String line = markers.get(c[0]);
                    if (line != null && line.split(";", 30)[1].equals(a.uuid)) bad++;
                }
                String state = last == null ? "~;" + a.regdate
                        : (a.off.contains(last.hard) ? "0" : last.interval.isEmpty() ? "~" : last.interval) + ";" + last.ardTime;
                return ((last == null ? "0" : last.vehicle) + ";" + Math.max(0, 5 - bad) + ";" + state).getBytes(StandardCharsets.UTF_8);
            }
            case "stt/get": { // date, devices, devices in an area, accounts, helps, active helps, bicycles, motorcycles, cars
                int inArea = 0, helps = 0, active = 0;
                int[] veh = new int[4];
                for (Device v : devices.values()) if (v.box != null) inArea++;
                for (String line : markers.values()) {
                    String[] s = line.split(";", 30);
                    if (s[12].equals("10")) continue; // route points
                    helps++;
                    if (shown(s)) active++;
                }
                for (Trans t : trans.values()) if (t.f[1].matches("[1-3]")) veh[Integer.parseInt(t.f[1])]++;
                return String.join("\t", now(), "" + devices.size(), "" + inArea, "" + accounts.size(), "" + helps, "" + active,
                        "" + veh[1], "" + veh[2], "" + veh[3]);
            }
            default:
                return err11("unknown operation " + op);
        }
    }

    /** lgn/set: ";5;login;pwHash;email;expir;about;secHash" creates, "<uuid>;5;..." updates (empty login/password/secret = unchanged). */
    private static String accountSet(String[] f) {
        if (f.length < 8) return err11("account data");
        String about = clean(String.join(",", java.util.Arrays.copyOfRange(f, 6, f.length - 1)));
        String login = f[2].trim(), pw = f[3], email = f[4].trim(), sec = f[f.length - 1];
        if (!isInt(f[5])) return err11("expiry");
        Account a = f[0].isEmpty() ? null : accounts.get(f[0]);
        if (!f[0].isEmpty() && a == null) return E10;
        Account other = login.isEmpty() ? null : byLogin(login);
        if (other != null && other != a) return err11("login is taken");
        other = email.isEmpty() ? null : byEmail(email);
        if (other != null && other != a) return err11("e-mail is taken");
        boolean isNew = a == null;
        if (isNew) {
            if (login.isEmpty() || pw.isEmpty()) return err11("login and password are required");
            a = new Account();
            a.type = f[1].isEmpty() ? "5" : f[1];
            accounts.put(a.uuid, a);
        }
        if (!login.isEmpty()) a.login = login;
        if (!pw.isEmpty()) a.pw = pw;
        if (!sec.isEmpty()) a.sec = sec;
        a.email = email;
        a.expir = Integer.parseInt(f[5].trim());
        a.about = about;
        // an update is pushed to the account's devices as [acc] (the app then reads it back with lgn/get)
        if (!isNew) messages.computeIfAbsent(a.uuid, k -> new ArrayList<>()).add(new LinkedHashMap<>(Map.of("add", "[acc]", "recipient", a.uuid)));
        return isNew ? a.uuid : "OK";
    }

    /** mrk/set: marker lines (fields uuid..content, as sqlight_markers_add.sql) split by a blank line; replies their uuids, one a line, in order. */
    private static String markerSet(String data, String hard, String user) {
        List<String[]> lines = new ArrayList<>();
        for (String block : data.replace("\r\n", "\n").split("\n\n")) {
            if (block.trim().isEmpty()) continue;
            String[] s = block.split(";", 30);
            if (s.length < 15 || doubles(s, 6, 2) == null) return err11("bad marker line");
            if (!s[0].isEmpty() && s[0].length() != 36) return err11("bad marker uuid");
            String old = markers.get(s[0]);
            if (old != null) {
                String[] o = old.split(";", 30);
                if (!owns(o[2], o[1], hard, user)) return err11("not your marker");
            }
            lines.add(s);
        }
        if (lines.isEmpty()) return err11("no marker");
        List<String> ids = new ArrayList<>();
        for (String[] s : lines) {
            if (s[0].isEmpty()) s[0] = UUID.randomUUID().toString();
            if (s[2].isEmpty()) s[2] = hard;
            // a new route's points come without their parent (field 28, markers_uuid): chain each to the line before
            if (!ids.isEmpty() && s.length > 29 && s[28].isEmpty()) s[28] = ids.get(ids.size() - 1);
            markers.put(s[0], String.join(";", s));
            ids.add(s[0]);
        }
        return String.join("\n", ids);
    }

    // ---------------------------------------------------------------- FAPI (images)

    private static Object fapi(Map<String, String> p) {
        String op = p.getOrDefault("part", "") + "/" + p.getOrDefault("oper", "");
        String data = p.getOrDefault("data", ""), hard = p.getOrDefault("hard", ""), user = p.getOrDefault("user", "");
        String item = p.getOrDefault("item", "");
        if (hard.isEmpty()) return err11("no device id");
        device(hard);
        if (!user.isEmpty() && !accounts.containsKey(user)) return E10;
        String[] f = data.split(";", 4);
        String key = f[0] + "_" + (item.isEmpty() ? "1" : item);
        switch (op) {
            case "image/get": // "owner;;since"
                return images.get(key);
            case "file/add": { // "owner;image/jpeg;avatar.jpg;<base64>"
                if (f.length < 4) return err11("file data");
                if (!accounts.containsKey(f[0]) && !trans.containsKey(f[0]) && !markers.containsKey(f[0])) return err11("unknown owner");
                byte[] b;
                try {
                    b = Base64.getMimeDecoder().decode(f[3]);
                } catch (IllegalArgumentException e) {
                    return err11("bad base64");
                }
                if (b.length == 0) return err11("empty file");
                images.put(key, b);
                return "OK";
            }
            case "file/del": { // avatar "owner;image/jpeg;avatar.jpg;" (OK or ABSENT), photo "owner" (OK)
                boolean had = images.remove(key) != null;
                return f.length >= 4 && !had ? "ABSENT" : "OK";
            }
            default:
                return err11("unknown operation " + op);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private static Device device(String hard) {
        Device d = devices.computeIfAbsent(hard, Device::new);
        d.lastPost = Instant.now().getEpochSecond();
        return d;
    }

    private static Account byLogin(String login) {
        for (Account a : accounts.values()) if (!login.isEmpty() && a.login.equalsIgnoreCase(login.trim())) return a;
        return null;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts.values()) if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static Account byLoginOrEmail(String s) {
        Account a = byLogin(s);
        return a != null ? a : byEmail(s);
    }

    private static boolean owns(String itemHard, String itemUser, String hard, String user) {
        return itemHard.equals(hard) || (!user.isEmpty() && user.equals(itemUser));
    }

    private static void dropImages(String owner) {
        images.keySet().removeIf(k -> k.startsWith(owner + "_"));
    }

    private static void hold(String key, String add, String type, String title, String message, String recipient, String author, String hard) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("add", add);
        m.put("type", type);
        m.put("title", title);
        m.put("message", message);
        m.put("recipient", recipient);
        m.put("author", author);
        m.put("hard", hard);
        messages.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
    }

    /** Shown to others: not switched off (field 3) and, for a top-level marker (field 28 empty), not past dateend (field 9). */
    private static boolean shown(String[] s) {
        if (s.length < 13 || s[3].equals("0")) return false;
        if (s.length > 28 && s[28].isEmpty()) {
            try {
                return !LocalDateTime.parse(s[9].replace('.', '-'), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .toInstant(ZoneOffset.UTC).isBefore(Instant.now());
            } catch (RuntimeException e) {
                return true;
            }
        }
        return true;
    }

    private static boolean inBox(double[] b, double lat, double lon) {
        boolean inLon = b[1] <= b[3] ? lon >= b[1] && lon <= b[3] : lon >= b[1] || lon <= b[3];
        return lat >= b[0] && lat <= b[2] && inLon;
    }

    private static double[] doubles(String[] f, int from, int n) {
        if (f.length < from + n) return null;
        double[] r = new double[n];
        try {
            for (int i = 0; i < n; i++) r[i] = Double.parseDouble(f[from + i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return r;
    }

    private static boolean isInt(String s) {
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String clean(String s) {
        return s.replace(';', ',').replace("\r", "").replace('\n', ' ');
    }

    private static String now() {
        return DATE.format(Instant.now());
    }

    // ---------------------------------------------------------------- directions

    private static String directions(Map<String, String> p) {
        // No key parameter is read, so a request without an API key still gets routes, whereas the
        // Directions service answers such a request with REQUEST_DENIED.
        String origin = p.get("origin"), destination = p.get("destination");
        if (origin == null || destination == null) return "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"origin and destination are required\",\"routes\":[]}";
        Map<String, Double> speeds = Map.of("driving", 50.0, "walking", 5.0, "bicycling", 15.0, "transit", 30.0);
        String mode = p.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        if (!speeds.containsKey(mode)) return "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"mode\",\"routes\":[]}";
        List<String> names = new ArrayList<>();
        names.add(origin.trim());
        boolean optimize = false;
        String w = p.getOrDefault("waypoints", "");
        for (String s : w.isEmpty() ? new String[0] : w.split("\\|")) {
            s = s.trim();
            if (s.equals("optimize:true")) { optimize = true; continue; }
            // Dropping the via: prefix makes a via point a stopover with a leg of its own, whereas
            // in the Directions service a via: waypoint adds no leg and the route only passes
            // through it.
            if (s.startsWith("via:")) s = s.substring(4);
            if (!s.isEmpty()) names.add(s);
        }
        names.add(destination.trim());
        int n = names.size();
        double[][] pt = new double[n][];
        StringBuilder geo = new StringBuilder();
        boolean found = true;
        for (int i = 0; i < n; i++) {
            pt[i] = doubles(names.get(i).split(","), 0, 2);
            // Only a "lat,lng" pair within range counts as a point, so an address or place name
            // gets ZERO_RESULTS and turns the whole reply into NOT_FOUND, whereas the Directions
            // service geocodes such text.
            if (pt[i] != null && (names.get(i).split(",").length != 2 || Math.abs(pt[i][0]) > 90 || Math.abs(pt[i][1]) > 180)) pt[i] = null;
            found &= pt[i] != null;
            geo.append(i > 0 ? "," : "").append("{\"geocoder_status\":\"").append(pt[i] != null ? "OK" : "ZERO_RESULTS").append("\"}");
        }
        if (!found) return "{\"status\":\"NOT_FOUND\",\"geocoded_waypoints\":[" + geo + "],\"routes\":[]}";
        double mps = speeds.get(mode) / 3.6;
        String travel = mode.toUpperCase(Locale.ROOT);
        StringBuilder legs = new StringBuilder(), order = new StringBuilder();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] q : pt) {
            minLat = Math.min(minLat, q[0]); maxLat = Math.max(maxLat, q[0]);
            minLng = Math.min(minLng, q[1]); maxLng = Math.max(maxLng, q[1]);
        }
        // With optimize:true the waypoints keep the order they were given, so waypoint_order is 0,
        // 1, ... and the legs follow that order, whereas the Directions service may reorder them
        // to shorten the route and reports that order.
        for (int i = 0; optimize && i < n - 2; i++) order.append(i > 0 ? "," : "").append(i);
        for (int i = 0; i + 1 < n; i++) {
            long m = Math.round(geoDist(pt[i], pt[i + 1]));
            long sec = Math.round(m / mps);
            String dist = "{\"value\":" + m + ",\"text\":" + json(distText(m)) + "}";
            String dur = "{\"value\":" + sec + ",\"text\":" + json(durText(sec)) + "}";
            String a = loc(pt[i]), b = loc(pt[i + 1]);
            // Each leg has a single step whose polyline is the straight line between the leg's two
            // ends, whereas the Directions service gives turn-by-turn steps along roads.
            legs.append(i > 0 ? "," : "").append("{\"steps\":[{")
                    .append("\"html_instructions\":").append(json("Head to <b>" + names.get(i + 1) + "</b>"))
                    .append(",\"distance\":").append(dist).append(",\"duration\":").append(dur)
                    .append(",\"start_location\":").append(a).append(",\"end_location\":").append(b)
                    .append(",\"polyline\":{\"points\":").append(json(polyline(pt[i], pt[i + 1]))).append("}")
                    .append(",\"travel_mode\":\"").append(travel).append("\"}]")
                    .append(",\"distance\":").append(dist).append(",\"duration\":").append(dur)
                    .append(",\"start_location\":").append(a).append(",\"end_location\":").append(b)
                    .append(",\"start_address\":").append(json(names.get(i)))
                    .append(",\"end_address\":").append(json(names.get(i + 1))).append("}");
        }
        return "{\"status\":\"OK\",\"geocoded_waypoints\":[" + geo + "],\"routes\":[{\"summary\":\"\",\"legs\":[" + legs + "]"
                + ",\"waypoint_order\":[" + order + "],\"overview_polyline\":{\"points\":" + json(polyline(pt)) + "}"
                + ",\"bounds\":{\"northeast\":" + loc(new double[]{maxLat, maxLng}) + ",\"southwest\":" + loc(new double[]{minLat, minLng}) + "}"
                + ",\"copyrights\":\"\",\"warnings\":[]}]}";
    }

    private static double geoDist(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String distText(long m) {
        return m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000.0);
    }

    private static String durText(long sec) {
        long min = Math.max(1, Math.round(sec / 60.0)), h = min / 60;
        String mins = (min % 60) + ((min % 60) == 1 ? " min" : " mins");
        return h == 0 ? mins : h + (h == 1 ? " hour " : " hours ") + mins;
    }

    private static String loc(double[] q) {
        return String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", q[0], q[1]);
    }

    /** Google's encoded polyline (1e5 precision) of the points. */
    private static String polyline(double[]... pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] q : pts) {
            long lat = Math.round(q[0] * 1e5), lng = Math.round(q[1] * 1e5);
            for (long v : new long[]{lat - pLat, lng - pLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) { sb.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
                sb.append((char) (v + 63));
            }
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
