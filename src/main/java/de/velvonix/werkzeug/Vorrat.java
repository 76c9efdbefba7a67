/*
 * Preloads every page returned by Werkzeuge.pfade into Zwischenspeicher on a background thread.
 * Together with each page it loads the addresses found in it and, for stylesheets, their url(...)
 * references. Progress goes to the "vorrat" preferences (fertig, fehler, zeit), and json reads it
 * back with the running flag and the total. The static flags laeuft and nochmal make sure only one
 * run is active; a request made during a run can ask for one more run after it ends. alt decides
 * from the start of the latest run or the stored finish time whether a new run is due.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Lädt alle Oberflächen vorab in den Zwischenspeicher. Der Fortschritt wird in
 * den Einstellungen "vorrat" festgehalten.
 */
final class Vorrat {

    // Was eine Seite an weiteren Adressen nennt (Bilder, Stylesheets, Skripte...).
    private static final Pattern ADRESSE = Pattern.compile(
            "(?:https?:)?//(?:www\\.vorratsladen\\.example|vorratsladen\\.example|cdn\\.shopify\\.com)/[^\"'\\s<>)\\\\,]+");
    // background-image: url('/cdn/...') u.ä. in Stylesheets
    private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*['\"]?([^'\")]+)['\"]?\\s*\\)");

    /**
     * Set under the class lock in laden but cleared by the worker thread; volatile makes the
     * change visible to both.
     */
    static volatile boolean laeuft = false;
    static volatile boolean nochmal = false;
    // Wann der letzte Vorratslauf begonnen hat; zählt in alt() mit.
    private static long begonnen = 0;

    private Vorrat() {}

    static SharedPreferences stand(Context c) {
        return c.getSharedPreferences("vorrat", Context.MODE_PRIVATE);
    }

    /**
     * "fertig" is updated after every page, so during a run it shows progress against "gesamt". If
     * the JSON cannot be built, "{}" is returned.
     */
    static String json(Context c) {
        SharedPreferences p = stand(c);
        try {
            JSONObject o = new JSONObject();
            o.put("laeuft", laeuft);
            o.put("fertig", p.getInt("fertig", 0));
            o.put("gesamt", Werkzeuge.pfade().length);
            o.put("zeit", p.getLong("zeit", 0));
            o.put("fehler", p.getInt("fehler", 0));
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Gilt als veraltet, wenn nie oder schon länger als {@code ms} Millisekunden her. */
    static boolean alt(Context c, long ms) {
        // Taking the later of the in-memory start and the stored finish means a run started in
        // this process counts as fresh before it ends. For example, with ms = 3,600,000 and a
        // start 10 minutes ago, the result is false.
        long zeit = Math.max(begonnen, stand(c).getLong("zeit", 0));
        return (System.currentTimeMillis() - zeit) > ms;
    }

    /** Lädt alle Oberflächen samt ihrer Bilder/CSS in den Zwischenspeicher. */
    static void laden(Context c, Zwischenspeicher zs) {
        laden(c, zs, false);
    }

    /**
     * Startet einen Lauf im Hintergrund, sofern online. Läuft schon einer und ist
     * {@code uebernehmen} gesetzt, folgt nach dessen Ende ein weiterer Lauf.
     */
    static synchronized void laden(Context c, Zwischenspeicher zs, boolean uebernehmen) {
        // synchronized keeps two callers from both seeing laeuft as false and starting two
        // threads.
        if (laeuft) {
            if (uebernehmen) {
                nochmal = true;
            }
            return;
        }
        // When offline, no run starts and nochmal stays as it was.
        if (!zs.online()) {
            return;
        }
        laeuft = true;
        begonnen = System.currentTimeMillis();
        // The application context keeps the long-running thread from holding on to a caller's
        // activity.
        Context a = c.getApplicationContext();
        new Thread(() -> {
            stand(a).edit().putInt("fertig", 0).apply();
            int fertig = 0;
            int fehler = 0;
            for (String pfad : Werkzeuge.pfade()) {
                try {
                    String url = Werkzeuge.seite(pfad);
                    Zwischenspeicher.Eintrag e = zs.laden(url, null);
                    // A missing or non-200 page counts as one error and does not count as done.
                    if (e == null || e.code != 200) {
                        fehler++;
                        continue;
                    }
                    // Jede Seite bringt ihre Bilder und Stylesheets mit.
                    for (String adr : adressen(e.text(), url)) {
                        try {
                            // Resources already in the cache are skipped, so later runs load only
                            // what is missing.
                            if (zs.hat(adr)) {
                                continue;
                            }
                            Zwischenspeicher.Eintrag r = zs.laden(adr, null);
                            // Stylesheets verweisen weitere Adressen (Bilder aus den CSS).
                            if (r != null && r.mime != null && r.mime.contains("css")) {
                                for (String weiter : cssAdressen(r.text(), adr)) {
                                    if (!zs.hat(weiter)) {
                                        zs.laden(weiter, null);
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                            // A failing resource adds to fehler, but its page still counts as
                            // done.
                            fehler++;
                        }
                    }
                    fertig++;
                    stand(a).edit().putInt("fertig", fertig).apply();
                } catch (Exception ignore) {
                    fehler++;
                }
            }
            // "zeit" is written only at the end of a run, which is the finish time alt compares
            // against.
            stand(a).edit().putInt("fertig", fertig).putInt("fehler", fehler)
                    .putLong("zeit", System.currentTimeMillis()).apply();
            // Cleared before the follow-up call so that laden does not refuse it as already
            // running. Passing false means the follow-up asks for no further run.
            laeuft = false;
            if (nochmal) {
                nochmal = false;
                laden(a, zs, false);
            }
        }, "vorrat").start();
    }

    static Set<String> adressen(String html, String basis) {
        Set<String> out = new LinkedHashSet<>();
        // Undoes HTML entities and JSON escapes so that addresses inside inline scripts and
        // attributes match the pattern.
        html = html.replace("&amp;", "&").replace("\\/", "/").replace("\\u0026", "&");
        Matcher m = ADRESSE.matcher(html);
        // At most 400 distinct addresses; LinkedHashSet drops duplicates and keeps the order they
        // were found in.
        while (m.find() && out.size() < 400) {
            String u = m.group();
            // Protocol-relative addresses get https.
            if (u.startsWith("//")) {
                u = "https:" + u;
            }
            if (u.contains("/checkout") || u.contains("/cart")) {
                continue; // Einkaufs-Adressen nicht vorladen
            }
            out.add(u);
        }
        return out;
    }

    /** Adressen aus CSS-url(...) relativ zum Stylesheet selbst gelöst. */
    static Set<String> cssAdressen(String css, String basis) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = CSS_URL.matcher(css);
        while (m.find() && out.size() < 200) {
            String u = m.group(1).trim();
            // Inline data and fragment references are not separate resources and are skipped.
            if (u.startsWith("data:") || u.startsWith("#")) {
                continue;
            }
            try {
                URI b = URI.create(basis);
                if (u.startsWith("//")) {
                    u = "https:" + u;
                }
                u = b.resolve(u).toString();
                // Only hosts accepted by Zwischenspeicher.erlaubt are kept. Addresses URI cannot
                // parse are silently skipped. The loop stops at 200 entries.
                if (Zwischenspeicher.erlaubt(URI.create(u).getHost())) {
                    out.add(u);
                }
            } catch (Exception ignore) {
            }
        }
        return out;
    }
}
