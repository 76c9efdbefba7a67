/*
 * Local replacement for the web services the app calls, none of which can be had here. One HTTPS
 * server on 127.0.0.1:443 answers every host name in stubs/dienste/hosts; the test JVM reads that
 * file through -Djdk.net.hosts.file, so the addresses in the app stay as they are and nothing
 * leaves this machine. Its certificate is made by the JDK's keytool on first start
 * (target/dienste-<hash of the names>.p12) and starten makes this JVM trust it. Each handler below says which service
 * it replaces; all keep their data in memory (the update folder excepted).
 */
package dienste;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Dienste {

    private static final char[] KENNWORT = "dienste".toCharArray();
    private static final SecureRandom ZUFALL = new SecureRandom();
    private static HttpsServer server;

    /** Rückmeldungen (multipart posts to the feedback host): path and fields, oldest first. */
    public static final List<Map<String, String>> EINGANG = new ArrayList<>();
    /** Statistics: every accepted packet, and the tool counts summed over them. */
    public static final List<JSONObject> PAKETE = new ArrayList<>();
    public static final Map<String, Integer> SUMMEN = new HashMap<>();
    /** Live shares by id: access value and the posted (encrypted) points. */
    public static final Map<String, JSONObject> LIVE = new HashMap<>();
    /** Groups by id: admin value, encrypted name and members (mid -> tok, n, w, d, t), in join order. */
    public static final Map<String, JSONObject> GRUPPEN = new HashMap<>();
    /** A slow network: each JSON answer waits this many ms before its head and again before its body. */
    public static volatile long LANGSAM;
    /** Aurora observations as [time, Kp], posted by a feed. */
    public static final List<double[]> KP = new ArrayList<>();

    private Dienste() {}

    /** Starts the server once per JVM and makes HttpsURLConnection trust its certificate. */
    public static synchronized void starten() throws Exception {
        if (server != null) return;
        String[] zeile = new String(Files.readAllBytes(new File(System.getProperty("jdk.net.hosts.file",
            "stubs/dienste/hosts")).toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
        String[] hosts = java.util.Arrays.copyOfRange(zeile, 1, zeile.length);
        // One certificate for the names in the hosts file; a changed list makes a new one.
        File speicher = new File("target/dienste-"
            + Integer.toHexString(String.join(",", hosts).hashCode()) + ".p12");
        if (!speicher.exists()) {
            speicher.getParentFile().mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : hosts) san.append(san.length() > 4 ? ",dns:" : "dns:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "dienste", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=dienste", "-ext", san.toString(), "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", speicher.getPath(),
                "-storepass", new String(KENNWORT)).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(speicher)) { ks.load(in, KENNWORT); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(ks, KENNWORT);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsServer s = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dienste");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", Dienste::bedienen);
        s.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = s;
    }

    private static void bedienen(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String pfad = x.getRequestURI().getPath();
            byte[] rein = x.getRequestBody().readAllBytes();
            Map<String, String> frage = frage(x.getRequestURI());
            if (pfad.endsWith("/vorhersage.json")) {
                antworten(x, 200, wetter(frage).toString());
            } else if (host.equals("wetter-dienst.example") && pfad.equals("/warnungen.json")) {
                antworten(x, 200, warnungen(wetter(frage)).toString());
            } else if (host.equals("wetter.werkzeug.example") && pfad.equals("/himmel/polarlicht.json")) {
                antworten(x, 200, polarlicht(x.getRequestMethod(), rein).toString());
            } else if (host.equals("wetter.werkzeug.example") && x.getRequestMethod().equals("POST")) {
                rueckmeldung(x, pfad, rein);
            } else if (host.equals("sammelstelle.example") && pfad.equals("/statistik")) {
                statistik(x, rein);
            } else if (host.equals("wetter.example") && pfad.equals("/live")) {
                JSONObject a = live(new JSONObject(new String(rein, StandardCharsets.UTF_8)));
                antworten(x, a.optInt("_code", 200), a.toString());
            } else if (host.equals("dienst.example") && pfad.equals("/gruppe")) {
                JSONObject a = gruppe(new JSONObject(new String(rein, StandardCharsets.UTF_8)));
                antworten(x, a.optInt("_code", 200), a.toString());
            } else if (host.equals("www.shop.example") || host.equals("shop.example")) {
                shop(x, pfad, new String(rein, StandardCharsets.UTF_8));
            } else if (host.equals("cdn.shopify.com") && pfad.startsWith("/s/")) {
                cdn(x, pfad);
            } else if (host.equals("gyao-wetter.velvonix.workers.dev") && pfad.startsWith("/ausruestung/")) {
                JSONObject a = ausruestung(pfad.substring(13), new JSONObject(new String(rein, StandardCharsets.UTF_8)));
                antworten(x, a.optInt("_code", 200), a.toString());
            } else if (host.equals("app-server.example") && pfad.startsWith("/app/")) {
                ablage(x, pfad.substring(5));
            } else {
                antworten(x, 404, "{\"fehler\":\"unbekannt\"}");
            }
        } catch (Exception e) {
            try { antworten(x, 400, JSONObject.quote(String.valueOf(e))); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private static void antworten(HttpExchange x, int code, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        long langsam = LANGSAM;
        Thread.sleep(langsam);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        Thread.sleep(langsam);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    private static void senden(HttpExchange x, String art, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", art);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }

    private static Map<String, String> frage(URI uri) {
        Map<String, String> m = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String teil : uri.getRawQuery().split("&")) {
                int i = teil.indexOf('=');
                if (i > 0) m.put(teil.substring(0, i), teil.substring(i + 1));
            }
        return m;
    }

    // ---------------- Weather service (Empfang, Vorhersage, WeckerDienst) ----------------

    /**
     * A simple model computed from the query's coordinates: the sun's elevation over the next 48
     * hours drives temperature, and a smooth field of position and time drives cloud and rain.
     */
    public static JSONObject wetter(Map<String, String> frage) throws Exception {
        double lat = Double.parseDouble(frage.get("lat")), lon = Double.parseDouble(frage.get("lon"));
        long stunde = System.currentTimeMillis() / 3600000L * 3600000L;
        JSONArray stunden = new JSONArray();
        for (int i = 0; i < 48; i++) {
            long t = stunde + i * 3600000L;
            double sonne = sonne(lat, lon, t);
            double wolken = Math.round(50 + 50 * Math.sin(lat * 0.7 + lon * 0.3 + t / 3.6e7));
            double chance = Math.max(0, Math.round((wolken - 60) * 2.5));
            double regen = Math.round(chance * 0.05 * 10) / 10.0;
            double grad = Math.round((27 - 0.45 * Math.abs(lat) + 8 * Math.sin(Math.toRadians(sonne))
                - wolken * 0.03) * 10) / 10.0;
            String symbol = regen > 0 ? (grad < 1 ? "snow" : "rain") : wolken > 85 ? "cloudy"
                : (wolken > 35 ? "partly-cloudy-" : "clear-") + (sonne > 0 ? "day" : "night");
            stunden.put(new JSONObject().put("t", t).put("grad", grad).put("wolken", wolken)
                .put("chance", chance).put("regen", regen).put("symbol", symbol));
        }
        JSONObject jetzt = stunden.getJSONObject(0);
        return new JSONObject().put("lat", lat).put("lon", lon)
            .put("jetzt", new JSONObject().put("t", jetzt.getLong("t")).put("grad", jetzt.get("grad"))
                .put("symbol", jetzt.get("symbol")))
            .put("stunden", stunden);
    }

    /** Warnings derived from the same model: frost and heat within the next day. */
    static JSONObject warnungen(JSONObject wetter) throws Exception {
        JSONArray liste = new JSONArray();
        JSONArray stunden = wetter.getJSONArray("stunden");
        double min = 99, max = -99;
        for (int i = 0; i < 24; i++) {
            double g = stunden.getJSONObject(i).getDouble("grad");
            min = Math.min(min, g);
            max = Math.max(max, g);
        }
        if (min < 0) liste.put(new JSONObject().put("art", "frost").put("wert", min));
        if (max > 30) liste.put(new JSONObject().put("art", "hitze").put("wert", max));
        return new JSONObject().put("warnungen", liste);
    }

    /** Sun elevation in degrees (declination and hour angle, good to about a degree). */
    static double sonne(double lat, double lon, long t) {
        double tage = t / 86400000.0;
        double dekl = -23.44 * Math.cos(Math.toRadians(360 / 365.0 * ((tage % 365.25) + 10)));
        double stundenwinkel = ((tage % 1) * 24 + lon / 15 - 12) * 15;
        double b = Math.toRadians(lat), d = Math.toRadians(dekl);
        return Math.toDegrees(Math.asin(Math.sin(b) * Math.sin(d)
            + Math.cos(b) * Math.cos(d) * Math.cos(Math.toRadians(stundenwinkel))));
    }

    // ---------------- Aurora data (Himmel.polarPruefen) ----------------

    /**
     * A feed posts observations {"kp": x}; GET answers the newest one as jetzt and a persistence
     * forecast in 3-hour blocks that relaxes towards Kp 2 over the next day.
     */
    static synchronized JSONObject polarlicht(String verfahren, byte[] rein) throws Exception {
        long jetzt = System.currentTimeMillis();
        if (verfahren.equals("POST"))
            KP.add(new double[] {jetzt, new JSONObject(new String(rein, StandardCharsets.UTF_8)).getDouble("kp")});
        JSONObject doc = new JSONObject();
        JSONArray stunden = new JSONArray();
        if (!KP.isEmpty()) {
            double[] letzte = KP.get(KP.size() - 1);
            doc.put("jetzt", new JSONObject().put("t", (long) letzte[0]).put("kp", letzte[1]));
            long block = jetzt / (3 * 3600000L) * (3 * 3600000L);
            for (int i = 0; i < 8; i++)
                stunden.put(new JSONArray().put(block + i * 3 * 3600000L)
                    .put(Math.round((2 + (letzte[1] - 2) * Math.pow(0.8, i)) * 100) / 100.0));
        }
        return doc.put("stunden", stunden);
    }

    // ---------------- Feedback endpoint (Schlange) ----------------

    /** Stores the fields of a multipart form; files are kept as name and size. */
    private static void rueckmeldung(HttpExchange x, String pfad, byte[] rein) throws Exception {
        String art = x.getRequestHeaders().getFirst("Content-Type");
        if (art == null || !art.startsWith("multipart/form-data; boundary=")) {
            antworten(x, 415, "{\"fehler\":\"multipart\"}");
            return;
        }
        String grenze = "--" + art.substring(art.indexOf('=') + 1);
        String text = new String(rein, StandardCharsets.ISO_8859_1);
        Map<String, String> felder = new LinkedHashMap<>();
        felder.put("_pfad", pfad);
        for (String teil : text.split(java.util.regex.Pattern.quote(grenze))) {
            int kopfEnde = teil.indexOf("\r\n\r\n");
            if (kopfEnde < 0) continue;
            String kopf = teil.substring(0, kopfEnde);
            String inhalt = teil.substring(kopfEnde + 4, Math.max(kopfEnde + 4, teil.length() - 2));
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(kopf);
            if (!n.find()) continue;
            java.util.regex.Matcher d = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(kopf);
            felder.put(n.group(1), d.find() ? d.group(1) + " (" + inhalt.length() + " B)"
                : new String(inhalt.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        synchronized (EINGANG) { EINGANG.add(felder); }
        antworten(x, 200, "{\"ok\":true}");
    }

    // ---------------- Statistics endpoint (Statistik) ----------------

    private static void statistik(HttpExchange x, byte[] rein) throws Exception {
        JSONObject paket = new JSONObject(new String(rein, StandardCharsets.UTF_8));
        JSONObject werkzeuge = paket.getJSONObject("werkzeuge");
        synchronized (PAKETE) {
            PAKETE.add(paket);
            for (java.util.Iterator<String> k = werkzeuge.keys(); k.hasNext(); ) {
                String name = k.next();
                SUMMEN.merge(name, werkzeuge.getInt(name), Integer::sum);
            }
        }
        antworten(x, 200, "{\"ok\":true}");
    }

    // ---------------- Live share (Live) ----------------

    /** start hands out id and access value, ort stores a point, ende removes the share. */
    static synchronized JSONObject live(JSONObject n) throws Exception {
        String was = n.optString("was");
        if (was.equals("start")) {
            String id = zufall(8), zugang = zufall(16);
            LIVE.put(id, new JSONObject().put("zugang", zugang).put("punkte", new JSONArray()));
            return new JSONObject().put("id", id).put("zugang", zugang);
        }
        JSONObject teilen = LIVE.get(n.optString("id"));
        if (teilen == null) return new JSONObject().put("_code", 404).put("fehler", "unbekannt");
        if (!teilen.getString("zugang").equals(n.optString("zugang")))
            return new JSONObject().put("_code", 403).put("fehler", "zugang");
        if (was.equals("ort")) {
            teilen.getJSONArray("punkte").put(n.getString("daten"));
            return new JSONObject().put("ok", true);
        }
        if (was.equals("ende")) {
            LIVE.remove(n.optString("id"));
            return new JSONObject().put("ok", true);
        }
        return new JSONObject().put("_code", 400).put("fehler", "was");
    }

    // ---------------- Group service (Gruppe, GruppeDienst) ----------------

    private static JSONObject fehler(int code, String fehler) throws Exception {
        return new JSONObject().put("_code", code).put("fehler", fehler);
    }

    /**
     * gruenden and beitreten add members (joiners wait until the founder lets them in), stand and
     * ort answer the members list as the asking member may see it, zulassen/ablehnen are for the
     * founder, verlassen and aufloesen remove a member or the whole group. Names and positions
     * stay encrypted; the service only keeps them.
     */
    public static synchronized JSONObject gruppe(JSONObject n) throws Exception {
        String was = n.optString("was"), gid = n.optString("gid");
        JSONObject g = GRUPPEN.get(gid);
        if (was.equals("gruenden")) {
            if (g != null) return fehler(409, "gibt-es-schon");
            g = new JSONObject().put("adm", n.getString("adm")).put("gn", n.getString("gn"))
                .put("mitglieder", new JSONObject());
            g.getJSONObject("mitglieder").put(n.getString("mid"),
                new JSONObject().put("tok", n.getString("tok")).put("n", n.getString("n")).put("w", false));
            GRUPPEN.put(gid, g);
            return stand(g, n.getString("mid"), true);
        }
        if (g == null) return fehler(404, "keine-gruppe");
        JSONObject mitglieder = g.getJSONObject("mitglieder");
        boolean admin = g.getString("adm").equals(n.optString("adm"));
        switch (was) {
            case "beitreten":
                if (mitglieder.length() >= 30) return fehler(409, "voll");
                mitglieder.put(n.getString("mid"),
                    new JSONObject().put("tok", n.getString("tok")).put("n", n.getString("n")).put("w", true));
                return new JSONObject().put("gn", g.getString("gn")).put("wartet", true);
            case "zulassen":
            case "ablehnen":
                if (!admin) return fehler(403, "kein-gruender");
                JSONObject ziel = mitglieder.optJSONObject(n.optString("ziel"));
                if (ziel == null) return fehler(404, "kein-mitglied");
                if (was.equals("zulassen")) ziel.put("w", false);
                else mitglieder.remove(n.optString("ziel"));
                return new JSONObject().put("ok", true);
            case "aufloesen":
                if (!admin) return fehler(403, "kein-gruender");
                GRUPPEN.remove(gid);
                return new JSONObject().put("ok", true);
            default:
        }
        String mid = n.optString("mid");
        JSONObject ich = mitglieder.optJSONObject(mid);
        if (ich == null || !ich.getString("tok").equals(n.optString("tok"))) return fehler(410, "nicht-drin");
        switch (was) {
            case "verlassen":
                mitglieder.remove(mid);
                return new JSONObject().put("ok", true);
            case "ort":
                if (ich.getBoolean("w")) return new JSONObject().put("wartet", true);
                ich.put("d", n.getString("d")).put("t", System.currentTimeMillis());
                return stand(g, mid, admin);
            case "stand":
                return ich.getBoolean("w") ? new JSONObject().put("wartet", true) : stand(g, mid, admin);
            default:
                return fehler(400, "was");
        }
    }

    /** The members list for one member: waiting joiners are shown to the founder only. */
    private static JSONObject stand(JSONObject g, String fuer, boolean gruender) throws Exception {
        JSONObject mitglieder = g.getJSONObject("mitglieder");
        JSONArray liste = new JSONArray();
        for (java.util.Iterator<String> i = mitglieder.keys(); i.hasNext(); ) {
            String mid = i.next();
            JSONObject m = mitglieder.getJSONObject(mid);
            if (m.getBoolean("w") && !gruender) continue;
            JSONObject e = new JSONObject().put("m", mid).put("n", m.getString("n"));
            if (mid.equals(fuer)) e.put("ich", true);
            if (m.getBoolean("w")) e.put("w", true);
            else if (m.has("d")) e.put("d", m.getString("d")).put("t", m.getLong("t"));
            liste.put(e);
        }
        return new JSONObject().put("mitglieder", liste);
    }

    static String zufall(int bytes) {
        byte[] b = new byte[bytes];
        ZUFALL.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x));
        return s.toString();
    }

    // ---------------- Shop pages (Werkzeuge.SHOP), its CDN and the equipment service ----------------

    /** Customers by e-mail, sessions (cookie value -> customer number) and each customer's orders. */
    private static final Map<String, Integer> KUNDEN = new HashMap<>();
    private static final Map<String, Integer> SITZUNGEN = new HashMap<>();
    private static final Map<Integer, JSONArray> GEKAUFT = new HashMap<>();
    /** Equipment lists saved through the equipment service, by customer number. */
    public static final Map<Integer, Object> LISTEN = new HashMap<>();
    private static final byte[] SIEGEL = zufall(32).getBytes(StandardCharsets.UTF_8);
    /** The shop's equipment catalogue. */
    static final String KATALOG = "[{\"id\":\"zelt-2\",\"name\":\"Zelt für zwei\",\"gramm\":1450},"
        + "{\"id\":\"schlafsack\",\"name\":\"Schlafsack\",\"gramm\":900},"
        + "{\"id\":\"kocher\",\"name\":\"Kocher\",\"gramm\":250}]";

    /** The equipment token: customer number, a dot and its HMAC under the server's seal. */
    static String ausweis(int kunde) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(SIEGEL, "HmacSHA256"));
        return kunde + "." + hex(mac.doFinal(String.valueOf(kunde).getBytes(StandardCharsets.UTF_8)));
    }

    private static Integer kunde(HttpExchange x) {
        String ck = x.getRequestHeaders().getFirst("Cookie");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|;\\s*)sitzung=([0-9a-f]+)")
            .matcher(ck == null ? "" : ck);
        synchronized (SITZUNGEN) { return m.find() ? SITZUNGEN.get(m.group(1)) : null; }
    }

    private static String feld(String form, String name) throws Exception {
        for (String teil : form.split("&"))
            if (teil.startsWith(name + "=")) return java.net.URLDecoder.decode(teil.substring(name.length() + 1), "UTF-8");
        return "";
    }

    /**
     * POST /account/login (form field email) opens a session cookie, POST /bestellen (artikel)
     * adds a catalogue item to the customer's orders; map tiles under /karte/ are images; every
     * other GET is a page that names its path, links the shop's stylesheet and tells the app
     * whether a customer is logged in. The equipment page carries the token, the catalogue and the orders.
     */
    private static void shop(HttpExchange x, String pfad, String form) throws Exception {
        Integer kunde = kunde(x);
        if (x.getRequestMethod().equals("POST") && pfad.equals("/account/login")) {
            String sitzung = zufall(16);
            synchronized (SITZUNGEN) {
                kunde = KUNDEN.computeIfAbsent(feld(form, "email"), e -> KUNDEN.size() + 1);
                SITZUNGEN.put(sitzung, kunde);
            }
            x.getResponseHeaders().add("Set-Cookie", "sitzung=" + sitzung + "; Path=/; Secure; HttpOnly");
            x.getResponseHeaders().set("Location", "/account");
            x.sendResponseHeaders(302, -1);
            return;
        }
        if (x.getRequestMethod().equals("POST") && pfad.equals("/bestellen")) {
            String artikel = feld(form, "artikel");
            if (kunde == null || !KATALOG.contains("\"" + artikel + "\"")) {
                antworten(x, 403, "{\"fehler\":\"bestellen\"}");
                return;
            }
            synchronized (GEKAUFT) { GEKAUFT.computeIfAbsent(kunde, k -> new JSONArray()).put(artikel); }
            antworten(x, 200, "{\"ok\":true}");
            return;
        }
        if (pfad.startsWith("/karte/")) {
            senden(x, "image/png", png());
            return;
        }
        StringBuilder html = new StringBuilder("<!doctype html><html data-gyao-kunde=\"")
            .append(kunde == null ? 0 : 1).append("\"><head><title>").append(pfad)
            .append("</title><link rel=\"stylesheet\" href=\"https://cdn.shopify.com/s/werkzeug.css\"></head><body>");
        if (pfad.endsWith("/pages/meine-ausruestung")) {
            JSONArray gekauft;
            synchronized (GEKAUFT) { gekauft = kunde == null ? new JSONArray() : GEKAUFT.getOrDefault(kunde, new JSONArray()); }
            html.append("<div data-ausweis=\"").append(kunde == null ? "" : ausweis(kunde)).append("\"></div>")
                .append("<script type=\"application/json\" data-gau-katalog>").append(KATALOG).append("</script>")
                .append("<script type=\"application/json\" data-gau-gekauft>").append(gekauft).append("</script>");
        }
        senden(x, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The shop's stylesheet and the logo it references (a 1×1 PNG). */
    private static void cdn(HttpExchange x, String pfad) throws Exception {
        if (pfad.equals("/s/werkzeug.css"))
            senden(x, "text/css", "body{background:url(/s/logo.png) no-repeat}".getBytes(StandardCharsets.UTF_8));
        else if (pfad.equals("/s/logo.png")) senden(x, "image/png", png());
        else antworten(x, 404, "{}");
    }

    /** A 1×1 PNG, for the logo and the map tiles. */
    private static byte[] png() throws Exception {
        java.awt.image.BufferedImage bild = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream aus = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(bild, "png", aus);
        return aus.toByteArray();
    }

    /** /ausruestung/speichern keeps the list in "daten", /ausruestung/laden returns it; both need a valid token. */
    static JSONObject ausruestung(String was, JSONObject n) throws Exception {
        String a = n.optString("ausweis");
        int punkt = a.indexOf('.');
        if (punkt < 1 || !a.equals(ausweis(Integer.parseInt(a.substring(0, punkt)))))
            return fehler(403, "ausweis");
        int kunde = Integer.parseInt(a.substring(0, punkt));
        synchronized (LISTEN) {
            if (was.equals("speichern")) LISTEN.put(kunde, n.get("daten"));
            else if (!was.equals("laden")) return fehler(404, "unbekannt");
            return new JSONObject().put("daten", LISTEN.getOrDefault(kunde, new JSONArray()));
        }
    }

    // ---------------- App server's update folder (Update) ----------------

    /** Serves version.json and the APK from the folder in -Ddienste.app (default target/app-server). */
    private static void ablage(HttpExchange x, String name) throws Exception {
        File d = new File(System.getProperty("dienste.app", "target/app-server"), name);
        if (name.contains("/") || name.startsWith(".") || !d.isFile()) {
            antworten(x, 404, "{\"fehler\":\"fehlt\"}");
            return;
        }
        String art = name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Type", art);
            x.getResponseHeaders().set("Content-Length", String.valueOf(d.length()));
            x.sendResponseHeaders(200, -1);
            return;
        }
        senden(x, art, Files.readAllBytes(d.toPath()));
    }
}
