package info.plus.dental.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A stand-in for the app's server, written from the app's own calls (the callers of
 * EnvConfig.HOSTNAME and HOSTNAME_PHOTO) and nothing else. It keeps members, coins, coin
 * history and price sets in memory (fresh at every start) and computes each answer from the
 * request and that state. Plain JDK only.
 *
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests arrive as
 * absolute URIs (http://dental-app.example/z_app/...) and are dispatched on their path.
 * API calls: POST body "&data=<URL-encoded JSON>"; answers {"flagOk":true,"data":...} or
 * {"flagOk":false,"errorMsg":..,"errorCode":..,"errorNum":..}.
 * Photos: GET /z_app/photo/[thumb/]<imgId>, a PNG of one solid shape encoded in the format
 * DraneRia.Crypt.GooslDec reads: [salt length][key: 3 bytes][salt][PNG XOR (salt XOR key)].
 */
public final class StubServer {

    private static final Object LOCK = new Object(); // guards state; never held by start/stop
    private static HttpServer server;
    private static State state;

    private StubServer() {}

    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", StubServer::handle);
            synchronized (LOCK) { state = new State(); }
            s.start();
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot bind 127.0.0.1:" + port, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    // ------------------------------------------------------------------ state

    static final String[] UNITS = {"dentureJson", "implantJson", "ponticJson", "ceramicJson",
            "goldJson", "copingJson", "attachmentJson"};
    static final String[] PRODUCTS = {"coin_1000", "coin_2000", "coin_4000"};
    static final String PHOTO_BASE = "/z_app/photo/";
    static final String PHOTO_THUMB = "/z_app/photo/thumb/";
    static final Set<String> API = Set.of("/z_app/auth/submit_join.php", "/z_app/auth/login.php",
            "/z_app/auth/find_id.php", "/z_app/auth/find_pw.php", "/z_app/auth/set_new_pw.php",
            "/z_app/auth/change_pw.php", "/z_app/member/get_currCoin.php", "/z_app/coin/list_coinHistory.php",
            "/z_app/coin/purchase_coin.php", "/z_app/dental/check_dentalWithCoin_v2.php",
            "/z_app/dental/list_dentalOption_enc.php", "/z_app/price/get_price.php",
            "/z_app/price/check_update.php", "/z_app/price/update_price.php", "/z_app/price/import_price.php");

    static final class Member {
        String id, pw, name, email, nationality, pwQuestion, pwAnswer;
        int coins, cntUpdatePrice;
        final Map<String, String> prices = new HashMap<>();
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    static final class State {
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> orders = new LinkedHashSet<>();
    }

    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, num;
        Fail(String msg, String code, String num) { super(msg); this.code = code; this.num = num; }
    }

    // ------------------------------------------------------------------ http

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/z_app/webview/")) {
                String page = page(path.substring("/z_app/webview/".length()));
                if (page == null) send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                else send(ex, 200, "text/html; charset=utf-8", bytes(page));
                return;
            }
            if (path.startsWith(PHOTO_BASE)) {
                byte[] photo = photo(path);
                if (photo == null) send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
                else send(ex, 200, "application/octet-stream", photo);
                return;
            }
            if (!API.contains(path)) { send(ex, 404, "text/plain; charset=utf-8", bytes("not found")); return; }
            String answer;
            try {
                Map<String, Object> in = readData(ex.getRequestBody().readAllBytes());
                Object data;
                synchronized (LOCK) {
                    data = api(path, in);
                }
                Map<String, Object> ok = new LinkedHashMap<>();
                ok.put("flagOk", true);
                ok.put("data", data);
                answer = Json.write(ok);
            } catch (Fail f) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("flagOk", false);
                err.put("errorMsg", f.getMessage());
                err.put("errorCode", f.code);
                err.put("errorNum", f.num);
                answer = Json.write(err);
            }
            send(ex, 200, "application/json; charset=utf-8", bytes(answer));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", bytes("stub error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** The body is "&data=<URL-encoded JSON>" (a leading & or not). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readData(byte[] body) throws Fail {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.startsWith("data=")) continue;
            Object v;
            try {
                v = Json.parse(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail("The request data is not valid JSON.", "BAD_REQUEST", "100");
            }
            if (v instanceof Map) return (Map<String, Object>) v;
            break;
        }
        throw new Fail("The request carries no data.", "BAD_REQUEST", "100");
    }

    // ------------------------------------------------------------------ api

    /** Returns the answer's data for one of the API paths. */
    static Object api(String path, Map<String, Object> in) throws Fail {
        State st = state;
        Map<String, Object> out = new LinkedHashMap<>();
        switch (path) {
            case "/z_app/auth/submit_join.php": {
                String id = text(in, "memberId"), pw = text(in, "memberPw");
                if (id.isEmpty() || pw.isEmpty()) throw new Fail("Enter an id and a password.", "MISSING_FIELD", "101");
                if (st.members.containsKey(id)) throw new Fail("The id '" + id + "' is already taken.", "ID_TAKEN", "102");
                Member m = new Member();
                m.id = id; m.pw = pw; m.name = text(in, "name"); m.email = text(in, "email");
                m.nationality = text(in, "nationality");
                m.pwQuestion = text(in, "pwQuestion"); m.pwAnswer = text(in, "pwAnswer");
                st.members.put(id, m);
                return out;
            }
            case "/z_app/auth/login.php": {
                Member m = member(in);
                if (!m.pw.equals(text(in, "memberPw"))) throw new Fail("The password is wrong.", "WRONG_PASSWORD", "104");
                out.put("name", m.name);
                out.put("currCoin", m.coins);
                return out;
            }
            case "/z_app/auth/find_id.php": {
                String name = text(in, "name"), email = text(in, "email"), nat = text(in, "nationality");
                List<Object> ids = new ArrayList<>();
                for (Member m : st.members.values())
                    if (m.name.equals(name) && m.email.equalsIgnoreCase(email)
                            && (nat.isEmpty() || nat.equals(m.nationality))) ids.add(m.id);
                out.put("flagFind", !ids.isEmpty());
                out.put("arr_id", ids);
                return out;
            }
            case "/z_app/auth/find_pw.php": {
                Member m = st.members.get(text(in, "memberId"));
                boolean found = m != null && m.name.equals(text(in, "name"));
                out.put("flagFind", found);
                if (found) { out.put("pwQuestion", m.pwQuestion); out.put("pwAnswer", m.pwAnswer); }
                return out;
            }
            case "/z_app/auth/set_new_pw.php": {
                Member m = member(in);
                String pw = text(in, "memberPw");
                if (pw.isEmpty()) throw new Fail("Enter a new password.", "MISSING_FIELD", "101");
                m.pw = pw;
                return out;
            }
            case "/z_app/auth/change_pw.php": {
                Member m = member(in);
                if (!m.pw.equals(text(in, "memberPw"))) throw new Fail("The current password is wrong.", "WRONG_PASSWORD", "104");
                String pw = text(in, "memberPwNew");
                if (pw.isEmpty()) throw new Fail("Enter a new password.", "MISSING_FIELD", "101");
                m.pw = pw;
                return out;
            }
            case "/z_app/member/get_currCoin.php":
                out.put("currCoin", member(in).coins);
                return out;
            case "/z_app/coin/list_coinHistory.php": {
                List<Object> list = new ArrayList<>(member(in).history);
                java.util.Collections.reverse(list); // newest first
                return list;
            }
            case "/z_app/coin/purchase_coin.php": {
                Member m = member(in);
                String product = text(in, "productId"), order = text(in, "orderId");
                if (!java.util.Arrays.asList(PRODUCTS).contains(product))
                    throw new Fail("Unknown product '" + product + "'.", "UNKNOWN_PRODUCT", "106");
                if (order.isEmpty()) throw new Fail("The purchase has no order id.", "MISSING_FIELD", "101");
                if (st.orders.add(order)) {
                    int price = Integer.parseInt(product.substring("coin_".length()));
                    m.coins += price / 1000;
                    addHistory(m, "purchase", String.valueOf(price), price / 1000);
                }
                out.put("currCoin", m.coins);
                return out;
            }
            case "/z_app/dental/check_dentalWithCoin_v2.php": {
                Member m = member(in);
                teeth(in);
                needCoin(m);
                out.put("flagUpdatePrice", num(in, "cntUpdatePrice") != m.cntUpdatePrice);
                out.put("flagUseCoin", true);
                out.put("showMsg", "Use 1 coin to see the treatment options? (you have " + m.coins + ")");
                return out;
            }
            case "/z_app/dental/list_dentalOption_enc.php":
                return options(in);
            case "/z_app/price/get_price.php": {
                Member m = member(in);
                out.put("cntUpdatePrice", m.cntUpdatePrice);
                for (String u : UNITS) out.put(u, m.prices.get(u));
                return out;
            }
            case "/z_app/price/check_update.php": {
                Member m = member(in);
                out.put("flagUpdatePrice", num(in, "cntUpdatePrice") != m.cntUpdatePrice);
                return out;
            }
            case "/z_app/price/update_price.php": {
                Member m = member(in);
                String unit = text(in, "unitJsonName");
                if (!java.util.Arrays.asList(UNITS).contains(unit))
                    throw new Fail("Unknown unit '" + unit + "'.", "UNKNOWN_UNIT", "108");
                String value = priceSet(in, "unitJsonValue");
                if (num(in, "cntUpdatePrice") != m.cntUpdatePrice) {
                    out.put("flagNeedUpdate", true); // the app checks only that this key is there
                    return out;
                }
                m.prices.put(unit, value);
                out.put("cntUpdatePrice", ++m.cntUpdatePrice);
                return out;
            }
            case "/z_app/price/import_price.php": {
                Member m = member(in);
                Map<String, String> sets = new HashMap<>();
                for (String u : UNITS) sets.put(u, priceSet(in, u));
                m.prices.putAll(sets);
                out.put("cntUpdatePrice", ++m.cntUpdatePrice);
                return out;
            }
            default:
                throw new IllegalStateException(path);
        }
    }

    private static String text(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static int num(Map<String, Object> in, String key) throws Fail {
        Object v = in.get(key);
        try {
            if (v instanceof Number) return ((Number) v).intValue();
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new Fail("'" + key + "' is not a number.", "BAD_REQUEST", "100");
        }
    }

    private static Member member(Map<String, Object> in) throws Fail {
        Member m = state.members.get(text(in, "memberId"));
        if (m == null) throw new Fail("There is no member with the id '" + text(in, "memberId") + "'.", "UNKNOWN_ID", "103");
        return m;
    }

    private static void needCoin(Member m) throws Fail {
        if (m.coins < 1) throw new Fail("You have no coin left. Please buy coins first.", "NO_COIN", "105");
    }

    private static void addHistory(Member m, String type, String price, int coins) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("d", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        e.put("t", type);
        e.put("p", price);
        e.put("c", coins);
        m.history.add(e);
    }

    /** A price set is a string holding a JSON array of {code, codename, price, memo}. */
    private static String priceSet(Map<String, Object> in, String key) throws Fail {
        Object v = in.get(key);
        if (v instanceof String) {
            try {
                Object arr = Json.parse((String) v);
                if (arr instanceof List) {
                    for (Object o : (List<?>) arr)
                        if (!(o instanceof Map) || !((Map<?, ?>) o).keySet().containsAll(
                                java.util.Arrays.asList("code", "codename", "price", "memo"))) arr = null;
                    if (arr != null) return (String) v;
                }
            } catch (RuntimeException ignored) { }
        }
        throw new Fail("'" + key + "' is not a list of unit prices.", "BAD_PRICE", "107");
    }

    // ------------------------------------------------------------------ treatment options

    /** [left, right] masks, checked: 7 bits a side, at least one tooth, arch upper or lower. */
    private static int[] teeth(Map<String, Object> in) throws Fail {
        int l = num(in, "leftValue"), r = num(in, "rightValue");
        String arch = text(in, "dentalArch");
        if (!arch.equals("upper") && !arch.equals("lower"))
            throw new Fail("Choose the upper or the lower arch.", "BAD_ARCH", "109");
        if (l < 0 || r < 0 || l > 127 || r > 127 || (l | r) == 0)
            throw new Fail("Choose the teeth to treat.", "BAD_TEETH", "110");
        return new int[] {l, r};
    }

    private static Map<String, Object> options(Map<String, Object> in) throws Fail {
        Member m = member(in);
        int[] lr = teeth(in);
        needCoin(m);
        String prefix = (text(in, "dentalArch").equals("upper") ? "U" : "L")
                + String.format("%03d%03d", lr[0], lr[1]);

        // The arch as one row: left side bit 6..0, then right side bit 0..6.
        boolean[] gone = new boolean[14];
        for (int i = 0; i < 7; i++) {
            gone[6 - i] = (lr[0] >> i & 1) == 1;
            gone[7 + i] = (lr[1] >> i & 1) == 1;
        }
        int n = 0, bridged = 0, freeEnd = 0;
        Set<Integer> abutAll = new LinkedHashSet<>(), abutBridge = new LinkedHashSet<>();
        for (int i = 0; i < 14; ) {
            if (!gone[i]) { i++; continue; }
            int s = i;
            while (i < 14 && gone[i]) i++;
            int len = i - s;
            n += len;
            if (s > 0) abutAll.add(s - 1);
            if (i < 14) abutAll.add(i);
            if (s > 0 && i < 14) { bridged += len; abutBridge.add(s - 1); abutBridge.add(i); }
            else freeEnd += len;
        }

        List<int[]> opts = new ArrayList<>(); // {kind, a..g}
        opts.add(new int[] {1, 0, n, 0, n, 0, 0, 0});                 // implants, ceramic crowns
        opts.add(new int[] {2, 0, n, 0, 0, n, 0, 0});                 // implants, gold crowns
        if (bridged > 0) {
            int crowns = abutBridge.size() + freeEnd;
            opts.add(new int[] {3, 0, freeEnd, bridged, crowns, 0, 0, 0}); // ceramic bridge
            opts.add(new int[] {4, 0, freeEnd, bridged, 0, crowns, 0, 0}); // gold bridge
        }
        if (!abutAll.isEmpty()) {
            int k = abutAll.size();
            opts.add(new int[] {5, 1, 0, 0, 0, 0, k, k});             // denture, copings, attachments
        } else {
            opts.add(new int[] {5, 1, 4, 0, 0, 0, 0, 4});             // denture on 4 implants
        }
        opts.add(new int[] {6, 1, 0, 0, 0, 0, 0, 0});                 // denture alone

        m.coins--;
        addHistory(m, "use", "0", -1);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("imgId", prefix + "_0.png");
        out.put("prefixImgId", prefix);
        out.put("remain", m.coins);
        out.put("basePath", PHOTO_BASE);
        out.put("thumbPath", PHOTO_THUMB);
        List<Object> list = new ArrayList<>();
        for (int[] o : opts) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("imgId", prefix + "_" + o[0] + ".png");
            for (int c = 0; c < 7; c++) e.put(String.valueOf((char) ('a' + c)), o[c + 1]);
            list.add(e);
        }
        out.put("option", list);
        return out;
    }

    // ------------------------------------------------------------------ photos

    private static final Pattern PHOTO = Pattern.compile("[UL](\\d{3})(\\d{3})_([0-6])\\.png");
    private static final int[] COLOURS = {0x9E9E9E, 0xE53935, 0xFB8C00, 0x43A047, 0x1E88E5, 0x8E24AA, 0x00ACC1};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The encoded photo for a GET path, or null when the path names none. */
    static byte[] photo(String path) throws IOException {
        boolean thumb = path.startsWith(PHOTO_THUMB);
        Matcher mt = PHOTO.matcher(path.substring((thumb ? PHOTO_THUMB : PHOTO_BASE).length()));
        if (!mt.matches() || Integer.parseInt(mt.group(1)) > 127 || Integer.parseInt(mt.group(2)) > 127) return null;
        int w = thumb ? 160 : 480, h = thumb ? 120 : 360;
        int colour = COLOURS[Integer.parseInt(mt.group(3))];
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        double cx = w / 2.0, cy = h / 2.0, rx = w * 0.35, ry = h * 0.35;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double dx = (x + 0.5 - cx) / rx, dy = (y + 0.5 - cy) / ry;
                img.setRGB(x, y, dx * dx + dy * dy <= 1 ? colour : 0xFFFFFF);
            }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return encode(png.toByteArray());
    }

    /** The inverse of GooslDec: [salt length][key: 3][salt][content XOR (salt XOR key)]. */
    static byte[] encode(byte[] content) {
        byte[] key = new byte[3];
        byte[] salt = new byte[8 + RANDOM.nextInt(24)]; // 8..31: the length byte stays positive
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(salt);
        byte[] out = new byte[1 + 3 + salt.length + content.length];
        out[0] = (byte) salt.length;
        System.arraycopy(key, 0, out, 1, 3);
        System.arraycopy(salt, 0, out, 4, salt.length);
        for (int i = 0; i < content.length; i++) {
            int j = i % salt.length;
            out[4 + salt.length + i] = (byte) (content[i] ^ salt[j] ^ key[j % 3]);
        }
        return out;
    }

    // ------------------------------------------------------------------ web pages

    static String page(String name) {
        String title;
        Matcher mt = Pattern.compile("([1-9]|1[0-2])\\.html").matcher(name);
        if (mt.matches()) title = "Help topic " + mt.group(1);
        else if (name.equals("app_desc.html")) title = "App description";
        else if (name.equals("disclaimer.html")) title = "Disclaimer";
        else if (name.equals("terms.html")) title = "Terms of use";
        else if (name.equals("about_author.html")) title = "About the author";
        else return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + title + " of the dental lab planner (stand-in page).</p>"
                + "</body></html>";
    }

    // ------------------------------------------------------------------ tiny JSON

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char peek() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { String k = str(); expect(':'); m.put(k, value()); } while (comma());
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (comma());
                expect(']');
                return l;
            }
            if (c == '"') return str();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }

        private boolean comma() {
            if (peek() == ',') { i++; return true; }
            return false;
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // " \ /
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof Boolean || v instanceof Number) b.append(v);
            else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(b, ((List<?>) v).get(k));
                }
                b.append(']');
            } else {
                String t = v.toString();
                b.append('"');
                for (int k = 0; k < t.length(); k++) {
                    char c = t.charAt(k);
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
