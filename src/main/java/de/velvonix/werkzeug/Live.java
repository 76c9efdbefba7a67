/*
 * Shares the device position through a link. starten asks the service for an id and an access
 * value, creates a key locally and stores all three in the "live" preferences. link builds the
 * shareable text from id and key. ort throttles incoming positions and posts each accepted point,
 * passed through Gruppe.zu with that key, from a background thread. beenden wipes the preferences
 * and tells the service to stop. A stored id is what makes a share active, so ort sends nothing
 * before starten succeeds or after beenden.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Live‑Standort: wird über einen Link geteilt. Der Schlüssel steht nur im Link und in den
 * Einstellungen; der Dienst bekommt Kennung, Zugang und die mit dem Schlüssel verschlüsselten
 * Standortdaten. Drossel: höchstens alle zwei Minuten, bei mindestens 200 Metern Bewegung
 * jede Minute.
 */
final class Live {

    static final String ZIEL = "https://wetter.example/live";
    static final String LINK = "https://wetter.example/l#";
    /** Höchstens alle zwei Minuten, bei Bewegung zusätzlich jede Minute (siehe unten). */
    private static final long ABSTAND = 2 * 60_000;
    /**
     * Below one minute since the last attempt ort never sends; between this and ABSTAND it sends
     * only after enough movement.
     */
    private static final long ABSTAND_BEWEGT = 60_000;
    /**
     * Distance in metres, measured from the last successfully sent point.
     */
    private static final float BEWEGT_M = 200f;

    static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("live", Context.MODE_PRIVATE);
    }

    /** Läuft gerade ein Live‑Standort? */
    static boolean aktiv(Context ctx) {
        // A cleared or never-written preferences file counts as inactive.
        return !p(ctx).getString("id", "").isEmpty();
    }

    /** Der Link, den man jemandem gibt – leer, wenn nicht aktiv. */
    static String link(Context ctx) {
        SharedPreferences p = p(ctx);
        if (p.getString("id", "").isEmpty()) return "";
        // For id "a1" and key "k9" the result is LINK followed by "a1.k9".
        return LINK + p.getString("id", "") + "." + p.getString("key", "");
    }

    // ===== Senden =====

    private static JSONObject senden(JSONObject nachricht) throws Exception {
        // Posts the message as UTF-8 JSON and returns the parsed reply with the HTTP status added
        // under "_code", so callers can always read it. Connect and write errors propagate as
        // exceptions.
        HttpURLConnection c = (HttpURLConnection) new URL(ZIEL).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Origin", "https://www.werkzeug.example");
            try (OutputStream os = c.getOutputStream()) {
                os.write(nachricht.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // From status 400 on, the body comes from the error stream, which may be null. A
            // missing or non-JSON body becomes an empty object.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "{}" : new String(Zwischenspeicher.lesenAlles(in), StandardCharsets.UTF_8);
            JSONObject antwort;
            try {
                antwort = new JSONObject(text);
            } catch (Exception e) {
                antwort = new JSONObject();
            }
            antwort.put("_code", code);
            return antwort;
        } finally {
            c.disconnect();
        }
    }

    /** Startet den Standort. Liefert den Link, oder leer bei Fehler. */
    static String starten(Context ctx) {
        // Blocks the caller for up to 20 seconds while a separate thread calls the service. An
        // active share returns its link with no network call. The one-element array carries the
        // link out of the lambda and stays empty on failure; after the timeout the caller sets it
        // to null under its lock, and an answer arriving later starts no share.
        Context app = ctx.getApplicationContext();
        if (aktiv(app)) return link(app);
        final String[] ergebnis = {""};
        Thread th = new Thread(() -> {
            try {
                JSONObject antwort = senden(new JSONObject().put("was", "start"));
                // Only status 200 with both id and zugang present starts a share; anything else
                // leaves the preferences untouched.
                if (antwort.getInt("_code") != 200) return;
                String id = antwort.optString("id", "");
                String zugang = antwort.optString("zugang", "");
                if (id.isEmpty() || zugang.isEmpty()) return;
                String key = Gruppe.zufall(32);
                synchronized (ergebnis) {
                    if (ergebnis[0] == null) return;
                    // clear() first drops older values. The key is created here and is not part of the
                    // start request.
                    p(app).edit().clear().putString("id", id).putString("zugang", zugang)
                            .putString("key", key).putLong("start", System.currentTimeMillis()).apply();
                    // With zuletzt at 0, the elapsed time is far past ABSTAND, so the next ort call
                    // sends at once without a movement check.
                    zuletzt = 0;
                    zuletztLat = Double.NaN;
                    zuletztLon = Double.NaN;
                    ergebnis[0] = link(app);
                }
            } catch (Exception ignored) {
                // Ohne Netz kein Start – der Aufrufer bekommt einen leeren Link.
            }
        });
        th.start();
        try { th.join(20000); } catch (InterruptedException ignored) {}
        synchronized (ergebnis) {
            String link = ergebnis[0];
            ergebnis[0] = null;
            return link;
        }
    }

    // Höchstens ein Sendevorgang zur Zeit.
    private static final AtomicBoolean unterwegs = new AtomicBoolean(false);

    /** Meldet einen Standortpunkt, gedrosselt. */
    static void ort(Context ctx, Location loc) {
        // Worked throttle: with the last attempt 30 s ago nothing is sent. At 90 s a point goes
        // out only if it is at least 200 m from the last sent point. From 120 s on it is sent
        // regardless of distance.
        if (loc == null || ctx == null) return;
        final long jetzt = System.currentTimeMillis();
        long seit = jetzt - zuletzt;
        if (seit < ABSTAND_BEWEGT) return;
        // Innerhalb von zwei Minuten nur senden, wenn sich das Gerät seit dem letzten Punkt
        // mindestens 200 Meter bewegt hat.
        Context app = ctx.getApplicationContext();
        if (!aktiv(app)) return;
        if (seit < ABSTAND) {
            // NaN means no point has succeeded since the last reset, for example after a failed
            // attempt.
            if (Double.isNaN(zuletztLat)) return; // noch kein Punkt gesendet – erst nach zwei Minuten
            float[] m = new float[1];
            Location.distanceBetween(zuletztLat, zuletztLon, loc.getLatitude(), loc.getLongitude(), m);
            if (m[0] < BEWEGT_M) return;
        }
        // Claims the single in-flight slot; a point arriving meanwhile is dropped, not queued.
        if (!unterwegs.compareAndSet(false, true)) return;
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();
        // A location time of 0 or less falls back to the current clock. Accuracy becomes whole
        // metres, or 0 when unknown.
        final long ts = loc.getTime() > 0 ? loc.getTime() : jetzt;
        final long genau = Math.round(loc.hasAccuracy() ? loc.getAccuracy() : 0f);
        final boolean hatHoehe = loc.hasAltitude();
        final double hoehe = loc.getAltitude();
        new Thread(() -> {
            try {
                SharedPreferences p = p(app);
                String id = p.getString("id", "");
                String zugang = p.getString("zugang", "");
                byte[] key = Gruppe.unb64(p.getString("key", ""));
                // Nothing is sent unless the stored key decodes to exactly 32 bytes.
                if (id.isEmpty() || key.length != 32) return;
                // Rounding to six decimals turns 52.1234567 into 52.123457.
                JSONObject feld = new JSONObject()
                        .put("lat", Math.round(lat * 1e6) / 1e6)
                        .put("lon", Math.round(lon * 1e6) / 1e6)
                        .put("t", ts)
                        .put("genau", genau);
                if (hatHoehe) feld.put("hoehe", Math.round(hoehe));
                // Only id and zugang go in the clear; position, time and accuracy travel inside
                // daten.
                JSONObject antwort = senden(new JSONObject()
                        .put("was", "ort").put("id", id).put("zugang", zugang)
                        .put("daten", Gruppe.zu(key, feld.toString())));
                int code = antwort.getInt("_code");
                if (code == 200) {
                    zuletzt = System.currentTimeMillis();
                    zuletztLat = lat;
                    zuletztLon = lon;
                } else if (code == 404 || code == 410 || code == 403) {
                    // These statuses wipe local state, so aktiv turns false and later ort calls
                    // return early.
                    p(app).edit().clear().apply();
                } else {
                    // Other statuses and exceptions only advance zuletzt. The next try then waits
                    // at least a minute and still measures distance from the last successful
                    // point.
                    zuletzt = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
                zuletzt = System.currentTimeMillis();
            } finally {
                // Released in finally so one failure cannot block all later sends.
                unterwegs.set(false);
            }
        }).start();
    }

    /**
     * Time of the last attempt, successful or not; 0 means none since start or reset.
     */
    private static volatile long zuletzt;
    /** Letzter gesendeter Punkt – die Bewegungsschwelle misst von hier. */
    private static volatile double zuletztLat = Double.NaN;
    private static volatile double zuletztLon = Double.NaN;

    /** Beendet den Live‑Standort. */
    static void beenden(Context ctx) {
        // Local state is wiped and the throttle reset before the service is told, so the share
        // ends on the device even if that request fails. No request is made without a stored id.
        SharedPreferences p = p(ctx.getApplicationContext());
        String id = p.getString("id", "");
        String zugang = p.getString("zugang", "");
        // id and zugang are read above because this clear() removes them.
        p.edit().clear().apply();
        zuletzt = 0;
        zuletztLat = Double.NaN;
        zuletztLon = Double.NaN;
        if (id.isEmpty()) return;
        new Thread(() -> {
            try {
                senden(new JSONObject().put("was", "ende").put("id", id).put("zugang", zugang));
            } catch (Exception ignored) {}
        }).start();
    }
}
