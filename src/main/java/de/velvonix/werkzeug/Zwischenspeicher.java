/*
 * Answers every WebView resource request through holen: bundled pages come from the APK assets,
 * tracking and preload requests get an empty stub, and allowed hosts are served from an on-device
 * store or from the network. holenInnen picks the route. laden and einmal fetch over
 * HttpURLConnection and write each 200 response through schreiben, and lesen reads entries back.
 * Each address maps through schluessel to a hash key with a .bin body file and a .json metadata
 * file in the vorrat folder. Background refreshes run on plain threads, and the shared laeuft set
 * keeps more than one from running per address. hauptHintergrund compares fingerprints of old and
 * new page text, counts changes in wechsel and tells melder.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Immer griffbereit: einmal gesehene Seiten, Bilder, Styles landen auf dem
 * Gerät und laden danach von dort.
 *
 * Faustregeln:
 *  - /start, /himmel, /horizont, /oepnv, /erstehilfe etc. → liefert die App selbst aus den Assets.
 *  - Konto & Bestellung → bleiben beim Dienst der Seite.
 */
final class Zwischenspeicher {

    /**
     * 25 MiB, 26,214,400 bytes; einmal stores a 200 response only if its body is strictly smaller
     * than this.
     */
    private static final int GRENZE = 25 * 1024 * 1024; // ab dieser Größe nicht speichern

    /** Wird benachrichtigt, wenn eine neue Fassung einer Seite geladen wurde. */
    interface Neuer { void neu(String url); }
    /**
     * Read from background threads in hauptHintergrund, hence volatile; while null, a changed page
     * is only logged.
     */
    volatile Neuer melder;
    /** Gerade laufende Hintergrundladungen je Adresse (damit keine doppelt laufen). */
    private final Set<String> laeuft = Collections.synchronizedSet(new HashSet<>());
    /** Adressen, die gerade frisch gezeigt werden (beim nächsten Abruf kein Hintergrundvergleich). */
    private final Set<String> frisch = Collections.synchronizedSet(new HashSet<>());
    /** Wie oft sich eine Seite schon geändert hat (Schutz gegen Seiten, die sich bei jedem Laden tauschen). */
    private final Map<String, Integer> wechsel = Collections.synchronizedMap(new HashMap<>());
    /** Pfade, die die App selbst mitliefert. */
    private static final String[] EIGENE = {"/start/", "/himmel/", "/horizont/", "/flugzeuge/", "/oepnv/", "/ausruestung/", "/erstehilfe/", "/vorraete/", "/funk/"};
    /**
     * The application context is kept rather than the caller's, because this object lives as long
     * as the WebView client and uses it for assets, connectivity and the files directory.
     */
    private final Context ctx;
    /**
     * Holds key.bin and key.json pairs, plus key.bin.tmp and key.json.tmp briefly while sicher
     * writes.
     */
    private final File ordner;

    Zwischenspeicher(Context context) {
        this.ctx = context.getApplicationContext();
        this.ordner = new File(ctx.getFilesDir(), "vorrat");
        // The result is ignored; if the folder already exists nothing changes.
        ordner.mkdirs();
    }

    /** Nur bekannte Quellen kommen in den Vorrat. */
    static boolean erlaubt(String host) {
        // Requests without a host never enter the store; the other checks are exact host matches
        // or one suffix match.
        if (host == null) return false;
        return Werkzeuge.istShop(host) ||
                host.equals("cdn.shopify.com") ||
                host.endsWith(".shopifycdn.com") ||
                host.equals("wetter-dienst.example");
    }

    /** Löscht einen einzelnen Eintrag aus dem Vorrat. */
    boolean vergessen(String url) {
        // Goes through schluessel, so a preview variant of the address removes the same entry as
        // the plain address.
        String k = schluessel(url);
        // Only the deletion of the body decides the result; the metadata deletion result is
        // ignored.
        boolean ok = new File(ordner, k + ".bin").delete();
        new File(ordner, k + ".json").delete();
        return ok;
    }

    /** Wie viele Fassungen liegen im Vorrat und wie viel Speicher nehmen sie? */
    long[] groesse() {
        long n = 0, bytes = 0;
        File[] f = ordner.listFiles();
        // Counts only .bin files, so metadata and leftover .tmp files are excluded from both the
        // count and the byte total.
        if (f != null) for (File x : f) if (x.getName().endsWith(".bin")) { n++; bytes += x.length(); }
        return new long[]{n, bytes};
    }

    /** Räumt alte Fassungen weg: alles älter als 60 Tage (Karten bleiben) bzw. alles (wipe). */
    long aufraeumen(boolean alles) {
        // 60 days is 5,184,000,000 ms, more than Integer.MAX_VALUE; the 60L literal keeps the
        // product in long arithmetic.
        long grenze = System.currentTimeMillis() - 60L * 24 * 3600 * 1000;
        long frei = 0;
        File[] f = ordner.listFiles();
        if (f == null) return 0;
        for (File x : f) {
            // The walk is driven by metadata files, so a .bin without a matching .json is never
            // removed here.
            if (!x.getName().endsWith(".json")) continue;
            String key = x.getName().substring(0, x.getName().length() - 5);
            File bin = new File(ordner, key + ".bin");
            // With alles every entry goes; otherwise unreadable metadata counts as expired through
            // the catch below.
            boolean weg = alles;
            if (!alles) {
                try {
                    JSONObject meta = new JSONObject(new String(lesenAlles(new FileInputStream(x)), StandardCharsets.UTF_8));
                    String url = meta.optString("url", "");
                    // Karten bleiben.
                    weg = meta.optLong("zeit", 0) < grenze && !url.contains("/karte/");
                } catch (Exception e) { weg = true; }
            }
            // Only the body size is added to the freed total; bin.length() is 0 if the body file
            // is already missing.
            if (weg) { frei += bin.length(); bin.delete(); x.delete(); }
        }
        return frei;
    }

    /** Alle erfassten Adressen mit ihrer Speicherzeit. */
    List<String[]> eintraege() {
        // Order follows listFiles and is not sorted; each element is {url, storage time in epoch
        // millis as text}.
        List<String[]> r = new ArrayList<>();
        File[] f = ordner.listFiles();
        if (f == null) return r;
        for (File x : f) {
            if (!x.getName().endsWith(".json")) continue;
            try {
                JSONObject meta = new JSONObject(new String(lesenAlles(new FileInputStream(x)), StandardCharsets.UTF_8));
                String url = meta.optString("url", "");
                // Entries whose metadata lacks a url are skipped, and broken files are silently
                // ignored.
                if (!url.isEmpty()) r.add(new String[]{url, String.valueOf(meta.optLong("zeit", 0))});
            } catch (Exception ignored) {}
        }
        return r;
    }

    /** True, wenn das aktive Netz Internet bietet (ohne ConnectivityManager: true). */
    boolean online() {
        // Without a ConnectivityManager the device is assumed online; with one, only an active
        // network that reports the internet capability counts.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Antwort für eine WebView-Anfrage; beim Wetterdienst wird CORS für die eigenen Seiten gesetzt. */
    WebResourceResponse holen(WebResourceRequest request) {
        // Runs the routing in holenInnen, then adjusts CORS for the weather host only. Headers are
        // copied into a new map, an existing Access-Control-Allow-Origin is located
        // case-insensitively, and eigen becomes true if Origin or Referer mentions the app's asset
        // host. Example: the server sends Access-Control-Allow-Origin with some other origin and
        // the request comes from the asset pages, so it is replaced by "*".
        WebResourceResponse antwort = holenInnen(request);
        if (antwort != null &&
                "wetter-dienst.example".equals(request.getUrl().getHost())) {
            Map<String, String> kopf = antwort.getResponseHeaders() == null
                    ? new HashMap<>() : new HashMap<>(antwort.getResponseHeaders());
            String vorhanden = null;
            // If several header keys differ only in case, the last one visited is the one removed
            // below.
            for (String k : kopf.keySet()) if ("access-control-allow-origin".equalsIgnoreCase(k)) vorhanden = k;
            boolean eigen = false; // Anfrage kommt von den eigenen Seiten.
            Map<String, String> anfrage = request.getRequestHeaders();
            if (anfrage != null) for (Map.Entry<String, String> e : anfrage.entrySet()) {
                if (("origin".equalsIgnoreCase(e.getKey()) || "referer".equalsIgnoreCase(e.getKey()))
                        && e.getValue() != null && e.getValue().contains("appassets.androidplatform.net"))
                    eigen = true;
            }
            // A server-supplied value is kept only for requests not coming from the app's asset
            // pages.
            if (vorhanden == null || eigen) {
                // Zugriff für alle Herkünfte erlauben.
                if (vorhanden != null) kopf.remove(vorhanden);
                kopf.put("Access-Control-Allow-Origin", "*");
                antwort.setResponseHeaders(kopf);
            }
        }
        return antwort;
    }

    private WebResourceResponse holenInnen(WebResourceRequest request) {
        Uri url = request.getUrl();
        String host = url.getHost();

        // The asset host never reaches the network: /eigenkarte/ paths go to Eigenkarte with the
        // request method, everything else to asset.
        if ("appassets.androidplatform.net".equals(host)) {
            // Dynamische Routen (Eigenkarte).
            if (url.getPath() != null && url.getPath().startsWith("/eigenkarte/"))
                return Eigenkarte.antwort(ctx, url.getPath(), request.getMethod());
            return asset(url.getPath());
        }

        String scheme = url.getScheme();
        // Returning null hands non-http(s) schemes back to the WebView's default loading.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;

        // Tracking und Vorladen: neutrales Ersatzstück statt Netz.
        if (unnoetig(host, url.getPath()))
            return still(url.getPath());
        // Placed after the stub check, so tracking requests get the stub whatever their method.
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null; // POST, PUT usw. nur durch.
        // Hosts outside erlaubt load normally through the WebView and are never stored.
        if (!erlaubt(host)) return null;
        // Konto: nie aus dem Vorrat – echte Daten, echtes Netz.
        if (Werkzeuge.istShop(host) && Werkzeuge.istKonto(url.getPath())) return null;

        // Bereichsabrufe (Range) gehen direkt ans Netz.
        Map<String, String> kopfLive = request.getRequestHeaders();
        // Stored entries are whole bodies and Eintrag.antwort always returns all bytes, so any
        // Range request is passed through.
        if (kopfLive != null) for (String schluessel : kopfLive.keySet())
            if ("range".equalsIgnoreCase(schluessel)) return null;

        String voll = url.toString();
        // Any v query parameter, even an empty one, marks the address as versioned.
        boolean versioniert = url.getQueryParameter("v") != null;

        // Werkzeugseiten im Hauptrahmen: sofort aus dem Vorrat, im Hintergrund nachladen und vergleichen.
        if (request.isForMainFrame() && Werkzeuge.istWerkzeug(url) && online()) {
            // frisch.remove both checks and clears the mark, so frischZeigen suppresses the
            // background comparison for exactly one request.
            Eintrag gespeichert = lesen(voll);
            if (gespeichert != null) {
                if (!frisch.remove(voll)) hauptHintergrund(voll, kopfLive, gespeichert);
                return gespeichert.antwort();
            }
        }

        // Dateien ohne Stempel: Vorrat gewinnt.
        if (!versioniert && !request.isForMainFrame() && !"wetter-dienst.example".equals(host) && datei(url.getPath())) {
            // Only for subresources without v, not from the weather host, and matching datei.
            Eintrag gespeichert = lesen(voll);
            if (gespeichert != null) {
                // 10 minutes is 600,000 ms. Example: an entry stored 11 minutes ago is served at
                // once and refreshed in the background; offline it is served without a refresh.
                if (online() && System.currentTimeMillis() - gespeichert.zeit > 10 * 60 * 1000L)
                    hintergrund(voll, kopfLive); // älter als 10 Minuten: im Hintergrund erneuern
                return gespeichert.antwort();
            }
        }
        // Adressen mit Stempel oder ohne Netz: Vorrat zuerst.
        if (versioniert || !online()) {
            // A versioned address is treated as unchanging, so a stored copy is used even when
            // online.
            Eintrag gespeichert = lesen(voll);
            if (gespeichert != null) {
                return gespeichert.antwort();
            }
        }

        // laden returns null for a redirect it does not follow, and null lets the WebView load the
        // address itself. On a network error the store is tried again, then the offline page for
        // main frames or an empty 504.
        try {
            Eintrag e = laden(voll, kopfLive); // holt, schreibt Vorrat, folgt Weiterleitungen im Shop
            return e == null ? null : e.antwort();
        } catch (IOException err) {
            Eintrag gespeichert = lesen(voll);
            if (gespeichert != null) return gespeichert.antwort();
            if (request.isForMainFrame()) return ohneNetz();
            return leer504();
        }
    }

    /** Lädt eine Adresse im Hintergrund neu in den Vorrat, je Adresse höchstens einmal gleichzeitig. */
    private void hintergrund(String url, Map<String, String> kopf) {
        // Set.add returns false while a load for this address is running; the finally removes it
        // even when loading fails.
        if (!laeuft.add(url)) return;
        // The thread works on its own copy of the request headers.
        Map<String, String> k = kopf == null ? null : new HashMap<>(kopf);
        new Thread(() -> {
            try {
                laden(url, k);
            } catch (IOException ignored) {
            } finally { laeuft.remove(url); }
        }).start();
    }

    /** Lädt die Seite im Hintergrund und vergleicht den Abdruck (Token raus). Ist er anders,
     *  wird der Melder benachrichtigt – ohne etwas zu tauschen. */
    private void hauptHintergrund(String url, Map<String, String> kopf, Eintrag alt) {
        // Shares laeuft with hintergrund, so a file refresh and a page comparison for the same
        // address never overlap.
        if (!laeuft.add(url)) return;
        Map<String, String> k = kopf == null ? null : new HashMap<>(kopf);
        new Thread(() -> {
            try {
                Eintrag neu = laden(url, k);
                // For a 200 response laden has already overwritten the stored entry through
                // einmal; only the listener notification below depends on the comparison.
                if (neu == null || neu.daten == null) return;
                String vorher = abdruck(alt.text());
                String nachher = abdruck(neu.text());
                // Equal fingerprints reset the change count for this address.
                if (vorher.equals(nachher)) { wechsel.remove(url); return; }
                // Counts consecutive differing loads: the first three notify, the fourth in a row
                // gives zahl 4, which is only logged as a warning.
                int zahl = wechsel.getOrDefault(url, 0) + 1;
                wechsel.put(url, zahl);
                // Mehr als drei Wechsel in Folge: Seite ändert sich bei jedem Laden, nicht melden.
                if (zahl > 3) { Log.w("Vorrat", "Seite aendert sich bei jedem Laden, kein Tausch: " + url + " " + unterschied(vorher, nachher)); return; }
                Log.i("Vorrat", "Neue Fassung: " + url + " " + unterschied(vorher, nachher));
                // Reads the volatile field once, so the null check and the call use the same
                // listener.
                Neuer m = melder;
                if (m != null) m.neu(url);
            } catch (IOException ignored) {
            } finally { laeuft.remove(url); }
        }).start();
    }

    /** Beim nächsten Abruf dieser Adresse keinen Hintergrundvergleich starten. */
    void frischZeigen(String url) { frisch.add(url); }

    /** Abdruck für den Vergleich: ab <body>, nonces/Loginmarken/Laufkennungen raus. */
    static String abdruck(String text) {
        // Starts at the first "<body", so head changes are ignored. Example: <script nonce="abc">
        // becomes <script>, and an authenticity_token value becomes empty.
        if (text == null) return "";
        int pos = text.indexOf("<body");
        String k = pos >= 0 ? text.substring(pos) : text;
        k = k.replaceAll("\\snonce=\"[^\"]*\"", "");                              // Script-Token, bei jedem Laden neu
        k = k.replaceAll("(name=\"authenticity_token\"[^>]*value=\")[^\"]*", "$1"); // Loginmarke im Formular
        // Handles forms that put value before name, which the previous pattern misses.
        k = k.replaceAll("(value=\")[^\"]*(\"[^>]*name=\"authenticity_token\")", "$1$2"); // …und andersrum
        // Removes the whole "key": "value" pair for these four keys but leaves the surrounding
        // comma.
        k = k.replaceAll("\"(requestId|traceId|pageViewToken|sessionId)\"\\s*:\\s*\"[^\"]*\"", ""); // Laufkennungen
        return k;
    }

    /** Erster echter Unterschied, knapp erzählt, für das Log. */
    private static String unterschied(String a, String b) {
        // i ends at the first differing index, or at the shorter length if one string is a prefix
        // of the other.
        int i = 0, n = Math.min(a.length(), b.length());
        while (i < n && a.charAt(i) == b.charAt(i)) i++;
        // Shows up to 40 characters before and 60 after; example i = 100 gives the range 60 to 160
        // of each string, clipped to its length.
        int lo = Math.max(0, i - 40);
        return "bei " + i + ": …" + a.substring(lo, Math.min(a.length(), i + 60)).replace('\n', ' ')
                + "… \u2192 …" + b.substring(lo, Math.min(b.length(), i + 60)).replace('\n', ' ') + "…";
    }

    /** Dateien, die aus dem Vorrat kommen dürfen: alles mit /cdn/ sowie Bilder, Style, Skript und Schrift.
     *  Warenkorb und Produktseiten ausgenommen. */
    static boolean datei(String pfad) {
        if (pfad == null) return false;
        String p = pfad.toLowerCase(Locale.ROOT);
        // Any /cdn/ path is accepted before the cart and product exclusions below are checked.
        if (p.contains("/cdn/")) return true;
        String[] endungen = {".js", ".css", ".woff2", ".woff", ".ttf", ".png", ".jpg", ".jpeg", ".webp", ".avif", ".svg", ".gif"};
        // The first matching extension decides. Example: /products/x.jpg gives false and
        // /assets/app.css gives true.
        for (String e : endungen) if (p.endsWith(e)) return !p.startsWith("/cart") && !p.contains("/products/");
        return false;
    }

    /** Tracking- und Vorlade-Anfragen des Shops, die nur ein leeres Ersatzstück bekommen. */
    static boolean unnoetig(String host, String pfad) {
        // Only the shop hosts, the Shopify CDN and the monorail host can be stubbed; monorail
        // requests always are.
        if (host == null || pfad == null) return false;
        if (!Werkzeuge.istShop(host) && !host.equals("cdn.shopify.com") && !host.equals("monorail-edge.shopifysvc.com")) return false;
        if (host.equals("monorail-edge.shopifysvc.com")) return true;
        String p = pfad.toLowerCase(Locale.ROOT);
        return p.contains("/shopifycloud/privacy-banner/")
                || p.contains("/shopifycloud/perf-kit/")
                || p.contains("/shopifycloud/portable-wallets/")
                || p.contains("/checkouts/internal/preloads")
                || p.contains("/wpm")
                || p.contains("web-pixels")
                || p.contains("origin_trials")
                || p.contains("specrules")
                || p.contains("/monorail")
                || p.contains("produce_batch");
    }

    /** Neutrales Ersatzstück: leeres CSS/JS/Text, JSON als {}. */
    private static WebResourceResponse still(String pfad) {
        // JSON is chosen for specrules paths or a .json ending and gets {}; every other type gets
        // an empty body.
        String p = pfad == null ? "" : pfad.toLowerCase(Locale.ROOT);
        String art = p.endsWith(".css") ? "text/css" : p.endsWith(".js") ? "text/javascript"
                : (p.contains("specrules") || p.endsWith(".json")) ? "application/json" : "text/plain";
        String inhalt = art.equals("application/json") ? "{}" : "";
        Map<String, String> kopf = new HashMap<>();
        kopf.put("Cache-Control", "no-store");            // Ersatzstück soll NICHT gemerkt werden
        kopf.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(art, "utf-8", 200, "OK", kopf,
                new ByteArrayInputStream(inhalt.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks only the body file, while lesen also needs the metadata, so this can be true when
     * lesen returns null.
     */
    boolean hat(String url) { return new File(ordner, schluessel(url) + ".bin").exists(); }

    /** Ein Eintrag aus Vorrat oder Netz. */
    static final class Eintrag {
        /**
         * Entries read from the store always carry 200.
         */
        int code;
        /**
         * A redirect entry carries only weiter; its other fields stay unset.
         */
        String mime, zeichen, weiter; // weiter = Ziel einer Weiterleitung
        long zeit;
        Map<String, String> kopf;
        byte[] daten;

        WebResourceResponse antwort() {
            String grund = code == 200 ? "OK" : code == 404 ? "Not Found" : "Status";
            // 2xx, 4xx and 5xx codes pass through unchanged, and anything below 200 or in the 3xx
            // range is reported as 200. Examples: 304 gives 200, 503 gives 503.
            int c = (code >= 200 && (code < 300 || code >= 400)) ? code : 200;
            return new WebResourceResponse(mime, zeichen, c, grund, kopf, new ByteArrayInputStream(daten));
        }

        /** Der gespeicherte Inhalt als Text (z. B. für den Quelltext-Schnellvergleich). */
        String text() { return new String(daten, zeichen != null ? Charset.forName(zeichen) : StandardCharsets.UTF_8); }
    }

    /** Holt eine Adresse ins Gerät. Folgt höchstens vier Weiterleitungen, nur im Shop auf denselben Pfad. */
    Eintrag laden(String url, Map<String, String> kopfVon) throws IOException {
        // Each hop is stored under the original url, so content reached through a followed
        // redirect is saved under the address that was asked for. Example: /x on one shop host
        // pointing to /x on another is followed, and /x pointing to /y gives null. After four
        // redirects in a row the result is null.
        String aktuell = url;
        for (int i = 0; i < 4; i++) {
            Eintrag e = einmal(url, aktuell, kopfVon);
            // einmal returns null for a redirect without a Location header.
            if (e == null) return null;
            if (e.weiter == null) return e;
            // Nur Shop zu Shop mit gleichem Pfad folgen.
            Uri von = Uri.parse(aktuell), ziel = Uri.parse(e.weiter);
            boolean vertraeglich = Werkzeuge.istShop(ziel.getHost()) && Werkzeuge.istShop(von.getHost())
                    && von.getPath() != null && von.getPath().equals(ziel.getPath());
            if (!vertraeglich) return null;
            aktuell = e.weiter;
        }
        return null;
    }

    private Eintrag einmal(String voll, String holen, Map<String, String> kopfVon) throws IOException {
        // Redirects are not followed automatically, so laden decides which ones to follow.
        HttpURLConnection c = (HttpURLConnection) new URL(holen).openConnection();
        c.setInstanceFollowRedirects(false);
        // The read timeout is 20 s in both cases.
        c.setConnectTimeout(online() ? 6000 : 1500); // ohne Netz: schnell scheitern statt ewig warten.
        c.setReadTimeout(20000);
        if (kopfVon != null)
            for (Map.Entry<String, String> h : kopfVon.entrySet()) {
                String v = h.getKey().toLowerCase(Locale.ROOT);
                // Cookie is set below from the WebView cookie store; Range is dropped so the full
                // body is fetched.
                if (v.equals("accept-encoding") || v.equals("range") || v.equals("cookie")) continue;
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        // MainActivity.kennung is used only when the request headers did not include User-Agent,
        // matched with exact case.
        if (c.getRequestProperty("User-Agent") == null) c.setRequestProperty("User-Agent", MainActivity.kennung);
        // Cookies der WebView mitschicken.
        CookieManager jar = CookieManager.getInstance();
        // Cookies are looked up for the address actually fetched, which after a redirect can
        // differ from voll.
        String cookies = jar.getCookie(holen);
        if (cookies != null) c.setRequestProperty("Cookie", cookies);
        try {
            // Network failures throw IOException here; holenInnen turns that into a stored copy or
            // an error page.
            int code = c.getResponseCode();
            // Gesetzte Cookies übernehmen, auch bei einer Weiterleitung.
            Map<String, List<String>> kopf = c.getHeaderFields();
            // Cookies are copied before the redirect branch, so cookies set by a redirect are sent
            // on the next hop.
            for (Map.Entry<String, List<String>> h : kopf.entrySet())
                if (h.getKey() != null && h.getKey().equalsIgnoreCase("set-cookie"))
                    for (String v : h.getValue()) jar.setCookie(holen, v);

            if (code >= 300 && code < 400) {
                String ziel = c.getHeaderField("Location");
                if (ziel == null) return null;
                Eintrag w = new Eintrag();
                w.weiter = new URL(new URL(holen), ziel).toString();
                return w;
            }

            // The error stream can be null, which gives an empty body rather than an exception.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] alle = in == null ? new byte[0] : lesenAlles(in);

            Eintrag e = new Eintrag();
            e.code = code;
            e.daten = alle;
            String art = c.getContentType();
            e.mime = "application/octet-stream";
            e.zeichen = null;
            // Example: text/html; charset="UTF-8" gives mime text/html and zeichen UTF-8; without
            // a content type the body is octet-stream with no charset.
            if (art != null) {
                String[] teile = art.split(";");
                e.mime = teile[0].trim();
                for (int i = 1; i < teile.length; i++) {
                    String t = teile[i].trim();
                    if (t.toLowerCase(Locale.ROOT).startsWith("charset=")) e.zeichen = t.substring(8).replace("\"", "");
                }
            }
            // Content-Type is dropped because mime and zeichen carry it; repeated header values
            // are joined with ", ".
            e.kopf = new HashMap<>();
            for (Map.Entry<String, List<String>> h : kopf.entrySet()) {
                if (h.getKey() == null) continue;
                String k = h.getKey().toLowerCase(Locale.ROOT);
                if (k.equals("content-encoding") || k.equals("content-length") ||
                        k.equals("transfer-encoding") || k.equals("set-cookie") ||
                        k.equals("connection") || k.equals("keep-alive") || k.equals("content-type"))
                    continue;
                e.kopf.put(h.getKey(), String.join(", ", h.getValue()));
            }

            // Nur 200er unter der Grenze speichern, nicht Warenkorb, Konto oder Kasse.
            Uri u = Uri.parse(voll);
            // Uses the original address, not the redirect target, for the cart, account and
            // checkout checks.
            String p = u.getPath() == null ? "" : u.getPath();
            if (code == 200 && alle.length < GRENZE
                    && !p.startsWith("/cart") && !p.startsWith("/account") && !p.startsWith("/checkout"))
                schreiben(voll, e);
            return e;
        } finally {
            // Runs on every path, including the redirect return and exceptions.
            c.disconnect();
        }
    }

    /** Liest einen Eintrag - oder null, wenn es keinen gibt. */
    Eintrag lesen(String voll) {
        // Both files must exist; any read or JSON error returns null, exactly as if nothing were
        // stored.
        String k = schluessel(voll);
        File bin = new File(ordner, k + ".bin"), meta = new File(ordner, k + ".json");
        if (!bin.exists() || !meta.exists()) return null;
        try {
            JSONObject m = new JSONObject(new String(lesenAlles(new FileInputStream(meta)), StandardCharsets.UTF_8));
            Eintrag e = new Eintrag();
            e.code = 200;
            e.zeit = m.optLong("zeit", 0);
            e.mime = m.optString("mime", "application/octet-stream");
            // zeichen is restored only if the key was written; Eintrag.text then falls back to
            // UTF-8.
            e.zeichen = m.has("zeichen") ? m.optString("zeichen") : null;
            e.kopf = new HashMap<>();
            JSONObject kopf = m.optJSONObject("kopf");
            if (kopf != null) {
                Iterator<String> ks = kopf.keys();
                while (ks.hasNext()) {
                    String kk = ks.next();
                    e.kopf.put(kk, kopf.optString(kk));
                }
            }
            e.daten = lesenAlles(new FileInputStream(bin));
            return e;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * The body is written before the metadata, and lesen needs both, so a failed metadata write
     * leaves no readable entry. All errors are swallowed, and zeit records the moment of writing,
     * not the server date.
     */
    private void schreiben(String voll, Eintrag e) {
        String k = schluessel(voll);
        try {
            JSONObject meta = new JSONObject();
            meta.put("url", voll);
            meta.put("mime", e.mime);
            if (e.zeichen != null) meta.put("zeichen", e.zeichen);
            meta.put("zeit", System.currentTimeMillis());
            meta.put("kopf", new JSONObject(e.kopf));
            sicher(new File(ordner, k + ".bin"), e.daten);
            sicher(new File(ordner, k + ".json"), meta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /**
     * Writes to a .tmp sibling and renames it, so a partly written file only ever exists under the
     * .tmp name; a failed rename throws.
     */
    private static void sicher(File datei, byte[] inhalt) throws IOException {
        File tmp = new File(datei.getPath() + ".tmp");
        try (FileOutputStream aus = new FileOutputStream(tmp)) { aus.write(inhalt); }
        if (!tmp.renameTo(datei)) throw new IOException("umbenennen");
    }

    private WebResourceResponse asset(String pfad) {
        // Any path containing "..", or outside the EIGENE prefixes, gets an empty 404.
        if (pfad == null || pfad.contains("..")) return leer404();
        boolean eigen = false;
        for (String e : EIGENE) if (pfad.startsWith(e)) eigen = true;
        if (!eigen) return leer404();
        try {
            // Asset names have no leading slash; the open stream becomes the response body, and
            // the charset is utf-8 even for binary files.
            InputStream in = ctx.getAssets().open(pfad.substring(1));
            String art = pfad.endsWith(".html") ? "text/html"
                    : pfad.endsWith(".css") ? "text/css"
                    : pfad.endsWith(".js") ? "text/javascript"
                    : pfad.endsWith(".svg") ? "image/svg+xml"
                    : pfad.endsWith(".png") ? "image/png"
                    : pfad.endsWith(".jpg") ? "image/jpeg"
                    : pfad.endsWith(".woff2") ? "font/woff2"
                    : pfad.endsWith(".txt") ? "text/plain"
                    : "application/octet-stream";
            Map<String, String> kopf = new HashMap<>();
            // Asset pages are sent with no-store.
            kopf.put("Cache-Control", "no-store");
            return new WebResourceResponse(art, "utf-8", 200, "OK", kopf, in);
        } catch (IOException e) {
            return leer404();
        }
    }

    /** Ersatzseite für den Hauptrahmen ohne Netz. */
    private WebResourceResponse ohneNetz() {
        // Fixed HTML with a link back to the start page in the assets.
        String html = "<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>body{margin:0;min-height:100vh;display:grid;place-items:center;"
                + "background:#2b2722;color:#efecec;font:16px/1.5 system-ui,sans-serif;padding:24px;box-sizing:border-box}"
                + "div{max-width:340px}h1{font-size:22px;margin:0 0 8px}p{margin:0 0 18px;color:#efecec9e}"
                + "a{color:#2b2722;background:#e2b765;border-radius:999px;padding:11px 18px;text-decoration:none;font-weight:600;display:inline-block}"
                + "</style></head><body><div><h1>Kein Netz</h1>"
                + "<p>Diese Seite ist noch nicht für unterwegs gespeichert. Öffne die App einmal mit Netz, dann geht sie auch im Funkloch.</p>"
                + "<a href=\"https://appassets.androidplatform.net/start/index.html\">Zur Übersicht</a>"
                + "</div></body></html>";
        // Sent with status 200 and empty headers so it is displayed like a normal page.
        return new WebResourceResponse("text/html", "utf-8", 200, "OK",
                new HashMap<>(), new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    private static WebResourceResponse leer504() {
        // Used for subresources when the network fails and nothing is stored.
        return new WebResourceResponse("text/plain", "utf-8", 504, "Ohne Netz", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
    private static WebResourceResponse leer404() {
        // Used for asset paths that are rejected or cannot be opened.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Nicht gefunden", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    static byte[] lesenAlles(InputStream in) throws IOException {
        // Closes the given stream as well, so callers pass fresh FileInputStreams without closing
        // them.
        try (in; ByteArrayOutputStream aus = new ByteArrayOutputStream()) {
            byte[] puffer = new byte[16384];
            int n;
            while ((n = in.read(puffer)) > 0) aus.write(puffer, 0, n);
            return aus.toByteArray();
        }
    }

    /** Adresse ohne Vorschau- und Verfolgungsparameter, für den Vorrat. */
    static String ohneVorschau(String voll) {
        // Rebuilds the query without the five listed parameters, keeping the others in their
        // original order. Example: ?v=3&_pos=1 becomes ?v=3. Any parse error returns the input
        // unchanged.
        try {
            Uri u = Uri.parse(voll);
            String q = u.getEncodedQuery();
            if (q == null) return voll;
            Uri.Builder mit = u.buildUpon().clearQuery();
            for (String stueck : q.split("&")) {
                if (stueck.isEmpty()) continue;
                // Splits at the first "=" only: a=b=c keeps the value b=c, and a bare flag gets an
                // empty value.
                String[] k = stueck.split("=", 2);
                String name = k[0];
                if (name.equals("preview_theme_id") || name.equals("pb") || name.equals("_pos")
                        || name.equals("_fid") || name.equals("_ss")) continue;
                mit.appendQueryParameter(Uri.decode(name), k.length > 1 ? Uri.decode(k[1]) : "");
            }
            return mit.build().toString();
        } catch (Exception e) { return voll; }
    }

    /** Dateiname im Vorrat: SHA-1 der bereinigten Adresse. */
    static String schluessel(String voll) {
        // Gives 40 hex characters; if SHA-1 is unavailable, the hex of hashCode is used instead,
        // with a higher risk of two addresses sharing a key.
        String adresse = ohneVorschau(voll); // Vorschau und normale Fassung teilen einen Schlüssel.
        try {
            byte[] h = MessageDigest.getInstance("SHA-1")
                    .digest(adresse.getBytes(StandardCharsets.UTF_8));
            StringBuilder t = new StringBuilder();
            // Formatter treats a negative byte as unsigned, so -1 gives "ff" and every byte gives
            // exactly two characters.
            for (byte b : h) t.append(String.format(Locale.ROOT, "%02x", b));
            return t.toString();
        } catch (Exception e) {
            return Integer.toHexString(adresse.hashCode());
        }
    }
}
