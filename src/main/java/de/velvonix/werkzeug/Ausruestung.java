/*
 * Keeps the token, catalogue and purchased items of the equipment page in a private preferences
 * store and relays requests between the page and a remote service. auffrischen fetches the page on
 * a background thread with the web view's cookies and pulls the three values out with regular
 * expressions. json hands the page everything except the token. senden adds the token to an
 * outgoing request body and returns the response by calling a JavaScript function in the web view.
 * After every fetch, and after vergessen removes data, the neu callback runs if set.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ausweis, Katalog und Inventar für die Ausrüstung. Der Ausweis vergeht mit der
 * Anmeldung.
 */
final class Ausruestung {
    /**
     * The token is digits, a dot and 64 lowercase hex characters; the group is optional, so an
     * empty attribute still matches, and seiteHolen reads that as logged out.
     */
    private static final Pattern AUSWEIS =
            Pattern.compile("data-ausweis=\"(\\d{1,20}\\.[0-9a-f]{64})?\"");
    /**
     * DOTALL with lazy matching takes the content up to the first closing script tag, across line
     * breaks.
     */
    private static final Pattern KATALOG =
            Pattern.compile("<script type=\"application/json\" data-gau-katalog>(.*?)</script>", Pattern.DOTALL);
    private static final Pattern GEKAUFT =
            Pattern.compile("<script type=\"application/json\" data-gau-gekauft>(.*?)</script>", Pattern.DOTALL);
    static final String DIENST = "https://gyao-wetter.velvonix.workers.dev";

    /** Die Daten haben sich geändert – die sichtbaren Einstellungen sollen mittun. */
    static Runnable neu;

    /**
     * Guards against overlapping fetches; the fetch thread clears it whether or not the fetch
     * succeeded.
     */
    private static volatile boolean holtGerade = false;

    private Ausruestung() {}

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("ausruestung", Context.MODE_PRIVATE);
    }

    static String ausweis(Context c) {
        return p(c).getString("ausweis", "");
    }

    /** Abmeldung und Verlust nehmen Ausweis und Inventar gleichermaßen mit. */
    static void vergessen(Context c) {
        // Returns without calling neu when nothing is stored, so repeated logout calls cause no
        // extra refresh.
        if (ausweis(c).isEmpty() && p(c).getString("gekauft", "").isEmpty()) return;
        p(c).edit().remove("ausweis").remove("gekauft").apply();
        Runnable r = neu;
        // Here the callback runs on the caller's thread, while after a fetch it runs on the fetch
        // thread.
        if (r != null) r.run();
    }

    /** Alles, was die Einstellungsseite braucht – ohne den Ausweis selbst. */
    static String json(Context c) {
        try {
            String a = ausweis(c);
            JSONObject j = new JSONObject();
            j.put("angemeldet", Konto.angemeldet(c));
            j.put("verbunden", !a.isEmpty());
            // kid is only the part before the dot; the pattern guarantees a dot in any token
            // seiteHolen stores.
            j.put("kid", a.isEmpty() ? "" : a.substring(0, a.indexOf('.')));
            j.put("holt", holtGerade);
            // Catalogue and items go in as strings holding JSON text, not as nested arrays, so the
            // page has to parse them again.
            j.put("katalog", p(c).getString("katalog", "[]"));
            j.put("gekauft", p(c).getString("gekauft", "[]"));
            j.put("spitzname", Einstellungen.p(c).getString("spitzname", ""));
            return j.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Seite mit Ausweis, Katalog und Inventar neu holen – erzwungen, oder wenn
     * angemeldet ohne Ausweis, oder wenn der Katalog älter als ein Tag ist.
     */
    static void auffrischen(Context c, boolean erzwingen) {
        // The fetch is skipped only when it is not forced, a token is present or nobody is logged
        // in, and the catalogue is at most a day old. Example: someone logged in without a token
        // triggers a fetch even with a fresh catalogue.
        if (!erzwingen && (!Konto.angemeldet(c) || !ausweis(c).isEmpty())
                && System.currentTimeMillis() - p(c).getLong("katalogZeit", 0) <= 86400000L) return;
        if (holtGerade) return;
        holtGerade = true;
        // The thread holds the application context, not the caller's, so it can outlive an
        // activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try { seiteHolen(app); } catch (Exception ignoriert) {}
            holtGerade = false;
            Runnable r = neu;
            if (r != null) r.run();
        }).start();
    }

    private static void seiteHolen(Context app) throws Exception {
        HttpURLConnection con =
                (HttpURLConnection) new URL(Werkzeuge.seite("/pages/meine-ausruestung")).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        // Cookies come from the web view's cookie store, so the request carries the same session
        // as the page.
        String ck = CookieManager.getInstance().getCookie(Werkzeuge.SHOP);
        if (ck != null) con.setRequestProperty("Cookie", ck);
        try {
            con.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(app) + " GYAOApp/" + MainActivity.version);
        } catch (Exception ignoriert) {}
        // Any status other than 200 leaves everything stored unchanged.
        if (con.getResponseCode() != 200) { con.disconnect(); return; }
        String html;
        try (InputStream is = con.getInputStream()) {
            html = new String(Zwischenspeicher.lesenAlles(is), StandardCharsets.UTF_8);
        }
        con.disconnect();
        // Ausweis, Katalog und Inventar stehen in der Seite.
        SharedPreferences.Editor ed = p(app).edit();
        Matcher m = AUSWEIS.matcher(html);
        // If the attribute is missing altogether, the stored token and items stay as they are.
        if (m.find()) {
            if (m.group(1) != null) ed.putString("ausweis", m.group(1));
            else ed.remove("ausweis").remove("gekauft");  // Seite ohne Ausweis: abgemeldet
        }
        Matcher k = KATALOG.matcher(html);
        if (k.find()) {
            String inhalt = k.group(1).trim();
            try {
                // Parsed only as a check: text that is not a JSON array is not stored, katalogZeit
                // stays old, and so the next auffrischen call tries again.
                new JSONArray(inhalt);
                ed.putString("katalog", inhalt).putLong("katalogZeit", System.currentTimeMillis());
            } catch (Exception ignoriert) {}
        }
        Matcher g = GEKAUFT.matcher(html);
        if (g.find()) {
            String inhalt = g.group(1).trim();
            try { new JSONArray(inhalt); ed.putString("gekauft", inhalt); } catch (Exception ignoriert) {}
        }
        // All changes are written together in one apply, after all three patterns have been
        // checked.
        ed.apply();
    }

    /**
     * Schickt eine Anfrage der Seite mit dem Ausweis an den Dienst und reicht
     * Code und Antwort an gyaoAusruestung zurück. Der Ausweis selbst erreicht
     * die Seite nicht.
     */
    static void senden(MainActivity gui, String pfad, String koerper, int reqId) {
        Context app = gui.getApplicationContext();
        new Thread(() -> {
            String antwort = "{}", a = ausweis(app);
            int code = 0;
            // Without a token, or with a path other than /ausruestung/ followed by 3 to 12
            // lowercase letters, nothing is sent and the page gets code -1.
            if (a.isEmpty() || pfad == null || !pfad.matches("/ausruestung/[a-z]{3,12}")) {
                code = -1;
            } else {
                try {
                    // The body must be a JSON object or empty; anything else throws and ends with
                    // code 0.
                    JSONObject b = new JSONObject(koerper == null || koerper.isEmpty() ? "{}" : koerper);
                    // Der Ausweis wird hier ergänzt.
                    b.put("ausweis", a);
                    HttpURLConnection con = (HttpURLConnection) new URL(DIENST + pfad).openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(25000);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Origin", "https://www.velvonix.de");
                    try (OutputStream os = con.getOutputStream()) {
                        os.write(b.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    code = con.getResponseCode();
                    // From status 400 on, the body comes from the error stream; if there is none,
                    // the answer stays "{}".
                    InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
                    antwort = is == null ? antwort
                            : new String(Zwischenspeicher.lesenAlles(is), StandardCharsets.UTF_8);
                    con.disconnect();
                    // A 403 drops the token and forces a new page fetch, which may store a fresh
                    // token.
                    if (code == 403) {
                        // Ausweis abgelehnt: verwerfen und neu holen.
                        p(app).edit().remove("ausweis").apply();
                        auffrischen(app, true);
                    }
                } catch (Exception e) {
                    // Code 0 marks a request that failed before a usable response came back.
                    code = 0;
                }
            }
            // reqId and code go in as numbers, and JSONObject.quote turns the answer into a quoted
            // string literal; the && guard skips the call when the page has not defined the
            // function.
            final String js = "window.gyaoAusruestung&&gyaoAusruestung(" + reqId + "," + code
                    + "," + JSONObject.quote(antwort) + ")";
            // evaluateJavascript has to run on the UI thread; if web is null, the answer is
            // dropped.
            gui.runOnUiThread(() -> {
                if (gui.web != null) gui.web.evaluateJavascript(js, null);
            });
        }).start();
    }
}
