/*
 * Caches a weather forecast for the configured location in the "vorhersage" preferences and
 * refreshes it on a background thread. json returns the stored text at once and may start holen.
 * holen downloads the data, requires a "jetzt" field and passes it to ablegen, which stores it
 * with time and position and refreshes the widget. The volatile holt flag skips new downloads
 * while one is running, so a refresh started by json shows up only on a later call.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wettervorhersage für den eingestellten Ort: zwischengespeichert und bei
 * Ortswechsel oder nach Ablauf neu geholt.
 */
final class Vorhersage {

    static final String DIENST =
            "https://app-server.example/vorhersage.json";

    /** Gespeicherte Vorhersage gilt 20 Minuten als frisch. */
    private static final long FRISCH = 20 * 60_000L;

    private static volatile boolean holt;

    private Vorhersage() {}

    static SharedPreferences ablage(Context c) {
        return c.getSharedPreferences("vorhersage", 0);
    }

    /**
     * Liefert die gespeicherte Vorhersage und holt bei Bedarf im Hintergrund
     * eine neue, wenn der Ort sich geändert hat oder die Daten veraltet sind.
     */
    static String json(Context c, boolean holen) {
        SharedPreferences p = ablage(c);
        String gespeichert = p.getString("json", "{}");
        double[] ort = Einstellungen.ort(c);
        // A fetch starts when either coordinate differs from the stored one by more than 0.04
        // degrees or the data is older than FRISCH; the defaults 999 and 0 force a fetch when
        // nothing is stored yet.
        if (ort != null && holen && !holt && (Math.abs(p.getFloat("lat", 999) - ort[0]) > 0.04
                || Math.abs(p.getFloat("lon", 999) - ort[1]) > 0.04
                || System.currentTimeMillis() - p.getLong("zeit", 0) > FRISCH))
            holen(c, ort[0], ort[1]);
        // Returns the text stored before any new fetch, or "{}" when nothing is stored.
        return gespeichert;
    }

    /** Speichert die Vorhersage mit Zeit und Ort und aktualisiert das Widget. */
    static void ablegen(Context c, double lat, double lon, JSONObject daten) throws JSONException {
        long jetzt = System.currentTimeMillis();
        // Wraps the server data with fetch time and position; the same time and position also go
        // into separate keys for the freshness check in json.
        JSONObject p = new JSONObject().put("zeit", jetzt).put("lat", lat).put("lon", lon)
                .put("daten", daten);
        ablage(c).edit().putString("json", p.toString()).putLong("zeit", jetzt)
                .putFloat("lat", (float) lat).putFloat("lon", (float) lon).apply();
        GYAOWidget.aktualisieren(c);
    }

    static void holen(Context c, double lat, double lon) {
        if (holt) {
            return;
        }
        // Set before the thread starts and cleared in finally, so a failed request does not block
        // the next attempt.
        holt = true;
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                // Coordinates are rounded to two decimals and formatted with Locale.ROOT, so the
                // decimal separator is always a dot.
                String s = String.format(Locale.ROOT,
                        DIENST + "?lat=%.2f&lon=%.2f", lat, lon);
                HttpURLConnection con = (HttpURLConnection) new URL(s).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(15000);
                con.setRequestProperty("Origin", "https://www.homepage.example");
                if (con.getResponseCode() == 200) {
                    String text;
                    try (InputStream in = con.getInputStream()) {
                        text = new String(Zwischenspeicher.lesenAlles(in), StandardCharsets.UTF_8);
                    }
                    JSONObject daten = new JSONObject(text);
                    // Responses without "jetzt", non-200 statuses and exceptions leave the old
                    // forecast and its time untouched, so the next json call tries again.
                    if (daten.has("jetzt")) ablegen(app, lat, lon, daten);
                }
                con.disconnect();
            } catch (Exception ignored) {
            } finally {
                holt = false;
            }
        }).start();
    }
}
