/*
 * Runs a foreground location service that records a track and guides the user along a stored tour,
 * and stores finished tours as JSON files. Static methods called with any Context change the state
 * kept in the "tour" preferences, then call wecken, which starts or stops the service to match
 * that state. Each GPS fix that the smoothing accepts goes through onLocationChanged. While
 * recording and not paused, aufnehmen appends it to the run file and updates distance and climb.
 * While following, pruefen measures the distance to the loaded line and updates the next turn. The
 * preferences are the state shared between callers and the service; instance fields only cache the
 * loaded line, pressure readings, anchors and the speech engine.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// ────────────────────────────────────────────────────────────
// Der TourDienst — ein Vordergrund-Dienst mit zwei Aufgaben:
//
//  1. AUFNEHMEN: Strecke, Auf- und Abstieg und Wegpunkte einer Tour. Die Punkte
//     werden an die Lauf-Datei angehängt, der Stand liegt in den Einstellungen.
//  2. FOLGEN: Abstand zur Linie einer gespeicherten Tour, Rest der Strecke und
//     der nächste Abzweig; meldet sich, wenn man abseits der Tour ist.
// ────────────────────────────────────────────────────────────

public class TourDienst extends Service implements LocationListener {

    /**
     * KANAL holds the ongoing notification and KANAL_WARN holds the off-track alert; NR is both
     * the foreground notification id and the id every refresh posts to, so a refresh replaces the
     * foreground notification in place.
     */
    static final String KANAL = "tour";
    static final String KANAL_WARN = "tour_abseits";
    private static final int NR = 11;
    private static final int NR_WARN = 12;

    /**
     * ABSEITS and ZURUECK form a hysteresis: on track you become off track only above 50 m, and
     * once off track you stay off until 30 m or less. At 40 m, an on-track state stays on and an
     * off-track state stays off.
     */
    private static final double ABSEITS = 50;     // Meter neben der Linie
    private static final double ZURUECK = 30;     // darunter zählt man als wieder auf der Spur
    /**
     * Besides this distance, abzweigPruefen also requires being less than 30 m from the line
     * before it announces a turn.
     */
    private static final double ANSAGE_M = 40;    // so weit vor der Abzweigung wird gemeldet
    /**
     * Applies to the vertical or MSL accuracy; a fix within it counts as a usable height anchor in
     * druckHoehe.
     */
    private static final double ANKER_GENAU = 15; // bis zu dieser Höhen-Genauigkeit (m) dient eine GPS-Höhe als Anker
    private static final double HOEHE_SCHWELLE = 4; // Meter Höhenänderung, ab der die GPS-Höhe zählt
    /**
     * Ten good fixes must be collected before their median p0 is stored; until then druckHoehe
     * returns the GPS height.
     */
    private static final int ANKER_N = 10;        // so viele GPS-Anker, bevor p0 aus ihrem Median gesetzt wird
    private static final double HM_SCHWELLE = 3;  // Meter Schwelle für den Höhenzähler aus dem Luftdruck
    /**
     * Compared with the distanceBetween result in aufnehmen; closer fixes are dropped before
     * anything is stored or written.
     */
    private static final float SCHRITT = 4;       // Meter Mindestabstand zwischen zwei gespeicherten Punkten

    // Muster: zwei kurze Stöße für links, drei für rechts.
    private static final long[] VIB_LINKS = {0, 200, 150, 200};
    /**
     * createWaveform reads these as alternating off and on durations in milliseconds, starting
     * with a zero delay, and plays them once. The pattern is chosen by the sign of the turn angle,
     * negative meaning left.
     */
    private static final long[] VIB_RECHTS = {0, 200, 150, 200, 150, 200};

    /**
     * Non-null only while location updates are registered; onStartCommand uses it as the flag that
     * prevents a second registration.
     */
    private LocationManager lm;
    /**
     * Only neu(loc), which says whether a fix is accepted, and lat()/lon(), the smoothed
     * coordinates, are used here.
     */
    private final Glaetten glatt = new Glaetten(3f);   // glättet die GPS-Positionen
    /**
     * Capped at five entries in aufnehmen, with the oldest removed first, so the mean covers at
     * most the last five stored fixes.
     */
    private final List<Double> hoehen = new ArrayList<>(); // gleitendes Mittel der letzten fünf GPS-Höhen
    /**
     * Index into abzweige of the last announced turn. It is reset to -1 when a line is loaded, and
     * only a higher index can be announced, so each turn sounds at most once per loaded line.
     */
    private int angesagt = -1;                    // welcher Abzweig schon gerufen ist
    /**
     * Empty when no turn is near; text() shows it in place of the remaining distance.
     */
    private String hinweis = "";                  // zuletzt gezeigter Abzweig-Hinweis
    private TextToSpeech tts;
    /**
     * ttsBereit is set by the init callback on success, and ttsFehler on failure so that the next
     * sprechen rebuilds the engine; ttsWartet holds the one sentence waiting for init, and a newer
     * sentence replaces it.
     */
    private boolean ttsBereit, ttsFehler;
    private String ttsWartet;

    // Luftdrucksensor, nur während einer Aufnahme angemeldet.
    private SensorManager sm;
    /**
     * A non-null druckHoerer means the listener is registered. The sum and count collect readings
     * of the current window, and druckFenster is its start in milliseconds, with 0 meaning no
     * window has started yet.
     */
    private SensorEventListener druckHoerer;
    private double druckSumme; private int druckN; private long druckFenster;
    /**
     * druckP is the smoothed window mean in hPa. It is NaN before the first valid window and again
     * after unregistering, and aufnehmen uses pressure height only while it is not NaN.
     */
    private final TourRechnen.Glatt druckGlatt = new TourRechnen.Glatt(0.1);
    private double druckP = Double.NaN;
    /**
     * p0 estimates from good GPS fixes; ankerTour is the start time of the recording they belong
     * to, so anchors from an earlier recording are dropped.
     */
    private final List<Double> anker = new ArrayList<>();
    private long ankerTour;

    // Folgen: die Linie samt Strecke bis dorthin und die Liste der Abzweige.
    private String linieId = "";
    private long linieSeit;
    /**
     * Each row holds latitude, longitude and the cumulative metres from the first point; abzweige
     * entries carry the fields m (position along the line) and grad (turn angle).
     */
    private double[][] linie;                     // {lat, lon, bisher}
    private List<TourRechnen.Abzweig> abzweige;

    /**
     * Every key of recording and following state lives in this one private preferences file, which
     * static callers and the running service share.
     */
    static SharedPreferences stand(Context c) {
        return c.getSharedPreferences("tour", Context.MODE_PRIVATE);
    }

    /**
     * Holds one CSV line per stored fix; starten, beenden and verwerfen delete it.
     */
    static File lauf(Context c) {
        return new File(c.getFilesDir(), "tour-lauf.txt");
    }

    /**
     * Creates the folder on first use; the mkdirs result is not checked, so a failure shows up
     * later as a failed write.
     */
    static File ordner(Context c) {
        File f = new File(c.getFilesDir(), "touren");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /**
     * Only fine location is checked; starten and non-empty folgen refuse to proceed without it.
     */
    static boolean darf(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Startet den Dienst, wenn es etwas zu tun gibt, und beendet ihn sonst. */
    static void wecken(Context c) {
        // The service is needed while recording (auf) or while a tour id is being followed; with
        // neither, it is stopped.
        SharedPreferences p = stand(c);
        boolean an = p.getBoolean("auf", false);
        boolean folgen = !p.getString("folgen", "").isEmpty();
        if (!folgen && !an) {
            c.stopService(new Intent(c, TourDienst.class));
            return;
        }
        // startForegroundService can throw, for example when the app may not start a foreground
        // service at that moment; the exception is swallowed and the state stays stored in the
        // preferences.
        try {
            c.startForegroundService(new Intent(c, TourDienst.class).setAction("weiter"));
        } catch (Exception ignored) {
        }
    }

    // ── Schalter ─────────────────────────────────────────────

    /** Ohne Standort-Berechtigung wird nicht aufgezeichnet. */
    static boolean starten(Context c) {
        // Without permission, nothing is reset. Otherwise the run file and all counters are
        // cleared. Removing lat/lon makes the first fix count no distance and leaves seg at 0,
        // because aufnehmen only enters its branches when lat exists. Removing p0 and quelle lets
        // this recording choose its own pressure reference and height source.
        if (!darf(c)) return false;
        lauf(c).delete();
        stand(c).edit()
                .putBoolean("auf", true).putBoolean("pause", false)
                .putLong("start", System.currentTimeMillis())
                .putLong("pausiert", 0).putLong("pauseSeit", 0)
                .putFloat("m", 0).putFloat("hoch", 0).putFloat("runter", 0).putInt("n", 0)
                .putInt("seg", 0).putBoolean("neuerAbschnitt", true)
                .putString("wpt", "[]")
                .remove("lat").remove("lon").remove("ref").remove("refD").remove("dirD")
                .remove("p0").remove("p0Quelle").remove("quelle")
                .apply();
        wecken(c);
        return true;
    }

    /**
     * Does nothing when no recording is running or when the pause state already equals the
     * requested one, so repeated calls cannot add a pause twice.
     */
    static void pause(Context c, boolean an) {
        SharedPreferences p = stand(c);
        if (!p.getBoolean("auf", false) || p.getBoolean("pause", false) == an) return;
        SharedPreferences.Editor e = p.edit().putBoolean("pause", an);
        long jetzt = System.currentTimeMillis();
        if (an) {
            e.putLong("pauseSeit", jetzt);
        } else {
            // On resume the pause length is added. Paused at 10:00:00 and resumed at 10:05:00 adds
            // 300,000 ms. max(0, …) ignores a clock that went backwards, and a missing pauseSeit
            // adds nothing.
            e.putLong("pausiert", p.getLong("pausiert", 0)
                            + Math.max(0, jetzt - p.getLong("pauseSeit", jetzt)))
                    .putLong("pauseSeit", 0)
                    .putBoolean("neuerAbschnitt", true)
                    .remove("ref").remove("refD").remove("dirD");
            // p0 bleibt erhalten; nur die Bezugshöhen werden neu gesetzt.
        }
        // The climb references are cleared so the height change across the gap is not counted, and
        // neuerAbschnitt makes aufnehmen start a new segment without counting the gap as distance.
        e.apply();
        wecken(c);
    }

    /**
     * Works only while auf is true, paused or not. The coordinates come from the caller, not from
     * the last fix. The time is in seconds, a null name or note becomes "", and a photo is stored
     * only when non-empty. Any JSON error returns false and stores nothing.
     */
    static boolean wegpunkt(Context c, String name, String notiz, double lat, double lon, String foto) {
        SharedPreferences p = stand(c);
        if (!p.getBoolean("auf", false)) return false;
        try {
            JSONArray wpt = new JSONArray(p.getString("wpt", "[]"));
            JSONObject w = new JSONObject()
                    .put("lat", lat).put("lon", lon)
                    .put("t", System.currentTimeMillis() / 1000)
                    .put("name", name == null ? "" : name)
                    .put("notiz", notiz == null ? "" : notiz);
            if (foto != null && !foto.isEmpty()) w.put("foto", foto);
            wpt.put(w);
            p.edit().putString("wpt", wpt.toString()).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Beendet eine offene Aufnahme und speichert sie ab zwei Punkten unter ihrer kurzen ID.
     *  Zurück kommt die ID; leer heißt, daß es nichts zu speichern gab. */
    static String beenden(Context c) {
        // Returns "" when no recording is running and leaves all state untouched.
        SharedPreferences p = stand(c);
        if (!p.getBoolean("auf", false)) return "";
        long jetzt = System.currentTimeMillis();
        // Includes a pause that is still running. Example: start at 0, now at 3,600,000, 600,000
        // stored, paused since 3,300,000; pausiert is 900,000 and dauer is 2,700,000 ms.
        long pausiert = p.getLong("pausiert", 0)
                + (p.getBoolean("pause", false)
                ? Math.max(0, jetzt - p.getLong("pauseSeit", jetzt)) : 0);

        String id = "";
        try {
            // With Integer.MAX_VALUE as the limit the step is 1, so every stored point is kept.
            JSONArray punkte = punkteLesen(c, Integer.MAX_VALUE);
            if (punkte.length() >= 2) {
                // The start time in base 36 consists of lowercase letters and digits, so it passes
                // the id check in laden and loeschen; saving with the same start again replaces
                // both the file and the index entry.
                id = Long.toString(p.getLong("start", jetzt), 36);
                JSONObject tour = new JSONObject();
                // Distances and climbs are rounded to whole metres; aufstieg and abstieg carry the
                // same values as hoch and runter.
                tour.put("id", id).put("name", "").put("notiz", "").put("art", "aufnahme")
                        .put("start", p.getLong("start", jetzt))
                        .put("ende", jetzt)
                        .put("dauer", Math.max(0, jetzt - p.getLong("start", jetzt) - pausiert))
                        .put("m", Math.round(p.getFloat("m", 0)))
                        .put("hoch", Math.round(p.getFloat("hoch", 0)))
                        .put("runter", Math.round(p.getFloat("runter", 0)))
                        .put("aufstieg", Math.round(p.getFloat("hoch", 0)))
                        .put("abstieg", Math.round(p.getFloat("runter", 0)))
                        .put("hoeheQuelle", p.getString("quelle", "gps"))
                        .put("wpt", new JSONArray(p.getString("wpt", "[]")))
                        .put("punkte", punkte);
                // Skipped with fewer than two points, so the id stays "" and nothing is written;
                // an exception while saving also leaves the returned id as "" only if it came
                // before the id was set.
                speichern(c, tour);
            }
        } catch (Exception ignored) {
        }

        // Recording state is switched off and the run file deleted after the save attempt; wecken
        // then stops the service unless a tour is still being followed.
        p.edit().putBoolean("auf", false).putBoolean("pause", false).apply();
        lauf(c).delete();
        wecken(c);
        return id;
    }

    /** Verwirft die Aufnahme endgültig — kein Eintrag im Archiv, keine Punkte, nichts. */
    static void verwerfen(Context c) {
        // Counters and waypoints stay in the preferences; the next starten overwrites them.
        stand(c).edit().putBoolean("auf", false).putBoolean("pause", false).apply();
        lauf(c).delete();
        wecken(c);
    }

    /** Folgt der Tour mit dieser ID; eine leere ID beendet das Folgen. */
    static boolean folgen(Context c, String id) {
        // Permission is required only to start following; an empty or null id always succeeds and
        // ends following.
        if (id != null && !id.isEmpty() && !darf(c)) return false;
        // Resets the off-track flag and sets distances to -1, meaning unknown. The new folgenSeit
        // forces linieLaden to reload even for the same id.
        stand(c).edit()
                .putString("folgen", id == null ? "" : id)
                .putBoolean("abseits", false).putFloat("abseitsM", -1)
                .putFloat("rest", -1).putLong("folgenSeit", System.currentTimeMillis())
                .putString("abzweig", "").putFloat("abzweigM", -1)
                .apply();
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // Eine Abseits-Meldung der vorigen Tour gehört nicht mehr zu dieser.
        if (nm != null) nm.cancel(NR_WARN);
        wecken(c);
        return true;
    }

    // ── Gespeicherte Touren ──────────────────────────────────

    static void speichern(Context c, JSONObject tour) throws Exception {
        // The tour must contain "id", or getString throws to the caller.
        String id = tour.getString("id");
        // Erst die Tour, dann das Verzeichnis.
        schreiben(new File(ordner(c), id + ".json"), tour.toString());
        JSONArray liste = liste(c);
        JSONArray neu = new JSONArray();
        // The string round trip gives a separate object, so removing points and waypoints for the
        // summary leaves the caller's tour unchanged.
        JSONObject kurz = new JSONObject(tour.toString());
        kurz.remove("punkte");                        // Punkte stehen nur in der Einzeldatei
        JSONArray wpt = kurz.optJSONArray("wpt");
        // Only the waypoint count goes into the index; the waypoints themselves stay in the tour
        // file.
        kurz.put("wptAnzahl", wpt == null ? 0 : wpt.length());
        kurz.remove("wpt");
        // The new summary goes first and any older entry with the same id is dropped, so the index
        // is ordered by last save, newest first, without duplicates.
        neu.put(kurz);
        for (int i = 0; i < liste.length(); i++)
            if (!id.equals(liste.getJSONObject(i).optString("id"))) neu.put(liste.get(i));
        schreiben(new File(ordner(c), "liste.json"), neu.toString());
    }

    /**
     * A missing or unreadable index reads as an empty array, and the next speichern writes a new
     * index from that empty array plus the saved tour.
     */
    static JSONArray liste(Context c) {
        try {
            File f = new File(ordner(c), "liste.json");
            if (!f.exists()) return new JSONArray();
            return new JSONArray(new String(Zwischenspeicher.lesenAlles(new java.io.FileInputStream(f)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static String laden(Context c, String id) {
        try {
            // Only lowercase letters and digits are accepted, so the name stays inside the tours
            // folder. A null id throws inside the try and, like a missing file or a read error,
            // returns "".
            if (!id.matches("[a-z0-9]+")) return "";
            File f = new File(ordner(c), id + ".json");
            return f.exists() ? new String(Zwischenspeicher.lesenAlles(new java.io.FileInputStream(f)), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only name, notiz and wpt are taken from json and other keys are ignored; speichern
     * recomputes wptAnzahl in the index. Returns false for an unknown tour or invalid json.
     */
    static boolean aendern(Context c, String id, String json) {
        try {
            String alt = laden(c, id);
            if (alt.isEmpty()) return false;
            JSONObject tour = new JSONObject(alt);
            JSONObject neu = new JSONObject(json);
            for (String k : new String[]{"name", "notiz", "wpt"})
                if (neu.has(k)) tour.put(k, neu.get(k));
            speichern(c, tour);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Legt eine Tour mit neuer ID an. */
    static String neu(Context c, String json) {
        try {
            JSONObject tour = new JSONObject(json);
            String id = Long.toString(System.currentTimeMillis(), 36);
            tour.put("id", id);
            if (!tour.has("start")) tour.put("start", System.currentTimeMillis());
            speichern(c, tour);
            return id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Deletes the tour file, the photos its waypoints name, every file in the folder whose name
     * starts with the id and a dash, and the index entry. Following ends if this tour was being
     * followed. The id check is the same as in laden.
     */
    static boolean loeschen(Context c, String id) {
        try {
            if (!id.matches("[a-z0-9]+")) return false;
            // Photos are named by fotoSpeichern, not by the tour; its waypoints name them.
            String alt = laden(c, id);
            JSONArray wpt = alt.isEmpty() ? null : new JSONObject(alt).optJSONArray("wpt");
            for (int i = 0; wpt != null && i < wpt.length(); i++) {
                String foto = wpt.optJSONObject(i) == null ? "" : wpt.optJSONObject(i).optString("foto");
                if (foto.matches("f[a-z0-9]+\\.jpg")) new File(ordner(c), foto).delete();
            }
            new File(ordner(c), id + ".json").delete();
            File[] fotos = ordner(c).listFiles();
            if (fotos != null) for (File f : fotos)
                if (f.getName().startsWith(id + "-")) f.delete();
            JSONArray liste = liste(c);
            JSONArray neu = new JSONArray();
            for (int i = 0; i < liste.length(); i++)
                if (!id.equals(liste.getJSONObject(i).optString("id"))) neu.put(liste.get(i));
            schreiben(new File(ordner(c), "liste.json"), neu.toString());
            if (id.equals(stand(c).getString("folgen", ""))) folgen(c, "");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Fotos kommen als Base64 und landen in einer eigenen Datei.
    static String fotoSpeichern(Context c, String dataUrl) {
        try {
            // A data URL's prefix up to the comma is not part of the image, plain Base64 has none.
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            String name = "f" + Long.toString(System.currentTimeMillis(), 36) + ".jpg";
            try (java.io.FileOutputStream f = new java.io.FileOutputStream(new File(ordner(c), name))) {
                f.write(bytes);
            }
            return name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Names must match the generated pattern, otherwise "" is returned. The result is a JPEG data
     * URL, and NO_WRAP keeps the Base64 free of line breaks.
     */
    static String foto(Context c, String name) {
        try {
            if (!name.matches("f[a-z0-9]+\\.jpg")) return "";
            File f = new File(ordner(c), name);
            if (!f.exists()) return "";
            return "data:image/jpeg;base64,"
                    + Base64.encodeToString(Zwischenspeicher.lesenAlles(new java.io.FileInputStream(f)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The temporary file sits next to the target with ".neu" appended. A failed rename throws, so
     * callers report failure instead of assuming the file was replaced.
     */
    private static void schreiben(File f, String inhalt) throws Exception {
        // Erst in eine Nebendatei schreiben, dann umbenennen, damit nie eine halbe Datei liegt.
        File tmp = new File(f.getPath() + ".neu");
        try (java.io.FileOutputStream s = new java.io.FileOutputStream(tmp)) {
            s.write(inhalt.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) throw new IllegalStateException("umbenennen");
    }

    // ── Aufnehmen ────────────────────────────────────────────

    // Liest die Lauf-Datei und dünnt sie gleichmäßig auf etwa `grenze` Punkte aus;
    // der letzte Punkt bleibt immer erhalten.
    static JSONArray punkteLesen(Context c, int grenze) throws Exception {
        List<String[]> zeilen = new ArrayList<>();
        File f = lauf(c);
        if (f.exists()) for (String z : new String(Zwischenspeicher.lesenAlles(new java.io.FileInputStream(f)), StandardCharsets.UTF_8).split("\n")) {
            String[] t = z.split(",");
            // Lines without exactly five fields are skipped, such as the empty piece after the
            // final newline.
            if (t.length == 5) zeilen.add(t);
        }
        JSONArray punkte = new JSONArray();
        int n = zeilen.size();
        // Step = ceil(n / grenze). With n = 1500 and grenze = 600 the step is 3, which keeps
        // indices 0, 3 … 1497 plus the last index 1499, giving 501 points. With n = 0 the step is
        // 1 and the result is empty.
        int sprung = Math.max(1, (int) Math.ceil(n / (double) grenze));
        for (int i = 0; i < n; i++) {
            if (i % sprung != 0 && i != n - 1) continue;
            String[] t = zeilen.get(i);
            // Zeile: zeit,lat,lon,hoehe,seg — hoehe ist "x", wenn keine bekannt war.
            JSONArray p = new JSONArray()
                    .put(Double.parseDouble(t[1])).put(Double.parseDouble(t[2]));
            // The height is rounded to 0.1 m, for example 412.37 → 4124 / 10.0 = 412.4; an unknown
            // height becomes JSON null.
            p.put("x".equals(t[3]) ? JSONObject.NULL
                    : Math.round(Double.parseDouble(t[3]) * 10) / 10.0);
            // The time turns from milliseconds into seconds, followed by the segment number, so
            // each point is [lat, lon, height, seconds, segment].
            p.put(Long.parseLong(t[0]) / 1000).put(Integer.parseInt(t[4]));
            punkte.put(p);
        }
        return punkte;
    }

    /**
     * Builds the status for the interface; any exception returns a minimal object that says
     * neither recording nor following.
     */
    static String json(Context c) {
        SharedPreferences p = stand(c);
        try {
            JSONObject o = new JSONObject();
            boolean an = p.getBoolean("auf", false);
            o.put("auf", an).put("pause", p.getBoolean("pause", false));
            if (an) {
                long jetzt = System.currentTimeMillis();
                long pausiert = p.getLong("pausiert", 0)
                        + (p.getBoolean("pause", false)
                        ? Math.max(0, jetzt - p.getLong("pauseSeit", jetzt)) : 0);
                // The duration is computed as in beenden, with a running pause subtracted up to
                // now.
                o.put("start", p.getLong("start", 0))
                        .put("dauer", Math.max(0, jetzt - p.getLong("start", jetzt) - pausiert))
                        .put("m", Math.round(p.getFloat("m", 0)))
                        .put("hoch", Math.round(p.getFloat("hoch", 0)))
                        .put("runter", Math.round(p.getFloat("runter", 0)))
                        .put("n", p.getInt("n", 0))
                        .put("aufstieg", Math.round(p.getFloat("hoch", 0)))
                        .put("abstieg", Math.round(p.getFloat("runter", 0)))
                        .put("hoeheQuelle", p.getString("quelle", "gps"))
                        .put("wpt", new JSONArray(p.getString("wpt", "[]")))
                        // auf etwa 600 Punkte ausgedünnt
                        .put("punkte", punkteLesen(c, 600));
            }
            // The follow fields are always present; -1 means not yet measured.
            o.put("folgen", p.getString("folgen", ""));
            o.put("abseits", p.getBoolean("abseits", false))
                    .put("abseitsM", p.getFloat("abseitsM", -1))
                    .put("rest", p.getFloat("rest", -1));
            o.put("abzweig", p.getString("abzweig", ""))
                    .put("abzweigM", Math.round(p.getFloat("abzweigM", -1)));
            return o.toString();
        } catch (Exception e) {
            return "{\"auf\":false,\"folgen\":\"\"}";
        }
    }

    // ── Dienst ───────────────────────────────────────────────

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // The same check as in wecken; the service stops itself when there is nothing to do, and
        // START_NOT_STICKY keeps the system from recreating it.
        SharedPreferences p = stand(this);
        boolean an = p.getBoolean("auf", false);
        boolean folgen = !p.getString("folgen", "").isEmpty();
        if (!an && !folgen) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The location type must be given for a foreground service that uses location. If
            // startForeground throws, both modes are switched off so that wecken does not keep
            // restarting a service that cannot run.
            startForeground(NR, meldung(text()),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (Exception e) {
            p.edit().putBoolean("auf", false).putString("folgen", "").apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Im Stromsparmodus alle fünf Sekunden, sonst jede Sekunde.
        if (lm == null) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                boolean spart = Strom.sparen(this);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        spart ? 5000 : 1000, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ungueltig) {
                // Leaving lm null lets the next onStartCommand try to register again.
                lm = null;
            }
        }
        // The barometer follows auf alone, so it stays registered during a pause.
        druckHoeren(an);
        // START_STICKY lets the system recreate the service, which then rebuilds its state from
        // the preferences.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters location and barometer and shuts down speech; the init callback checks for a
        // null tts in case it runs afterwards.
        if (lm != null) lm.removeUpdates(this);
        lm = null;
        druckHoeren(false);
        if (tts != null) { tts.shutdown(); tts = null; ttsBereit = false; }
        super.onDestroy();
    }

    // Meldet den Luftdrucksensor an, solange aufgezeichnet wird, und sonst ab.
    private void druckHoeren(boolean brauchen) {
        // Registers when needed and not yet registered, unregisters when no longer needed and
        // still registered; otherwise does nothing.
        if (brauchen && druckHoerer == null) {
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor drk = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // Without a pressure sensor druckP stays NaN, and aufnehmen uses the GPS height path.
            if (drk == null) return;              // kein Barometer
            druckHoerer = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    druckSumme += e.values[0];
                    druckN++;
                    // Messungen werden über ein Fenster von einer Sekunde gemittelt.
                    long uhr = e.timestamp / 1_000_000;
                    if (druckFenster == 0) druckFenster = uhr;
                    if (uhr - druckFenster < 1000) return;
                    double mittel = druckSumme / druckN;
                    druckSumme = 0; druckN = 0; druckFenster = uhr;
                    // Means outside 300–1200 hPa are dropped, but the window still restarts, so
                    // one bad second does not spill into the next.
                    if (mittel > 300 && mittel < 1200) druckP = druckGlatt.neu(mittel);
                }
                @Override public void onAccuracyChanged(Sensor s, int a) {}
            };
            sm.registerListener(druckHoerer, drk, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!brauchen && druckHoerer != null) {
            // Resets the window, sets the smoother's stored value back to NaN, and clears druckP,
            // so the next recording starts without old pressure data.
            if (sm != null) sm.unregisterListener(druckHoerer);
            druckHoerer = null;
            druckSumme = 0; druckN = 0; druckFenster = 0;
            druckGlatt.wert = Double.NaN; druckP = Double.NaN;
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;   // nur gestartet, nicht gebunden
    }

    @Override
    public void onLocationChanged(Location loc) {
        SharedPreferences p = stand(this);
        // Nur Positionen weiterverarbeiten, die die Glättung annimmt.
        if (!glatt.neu(loc)) return;

        // A copy keeps altitude and accuracy from the fix but carries the smoothed coordinates,
        // leaving the caller's object unchanged.
        loc = new Location(loc);
        loc.setLatitude(glatt.lat());
        loc.setLongitude(glatt.lon());

        // Live.ort gets every accepted fix during an active recording, including fixes that
        // aufnehmen drops as too close, and its exceptions are swallowed.
        if (p.getBoolean("auf", false) && !p.getBoolean("pause", false)) {
            aufnehmen(p, loc);
            try { Live.ort(this, loc); } catch (Exception ignored) {}
        }
        String folgen = p.getString("folgen", "");
        // Following runs also while recording is paused.
        if (!folgen.isEmpty()) pruefen(p, folgen, loc);

        long jetzt = System.currentTimeMillis();
        // pruefen also sets letzteMeldung when it posts, which restarts this 15-second window.
        if (jetzt - letzteMeldung > 15_000) {         // Dauermeldung höchstens alle 15 s erneuern
            letzteMeldung = jetzt;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NR, meldung(text()));
        }
    }
    /**
     * Time in milliseconds of the last ongoing-notification post.
     */
    private long letzteMeldung;

    private void aufnehmen(SharedPreferences p, Location loc) {
        // GPS-Höhe: ab Android 14 über dem Meeresspiegel, sonst die rohe Höhe.
        double gpsHoehe; boolean gpsGut = false, msl = false;
        // On API 34 and later the height above mean sea level is used when present; it counts as
        // good when no accuracy is given or the accuracy is 15 m or better. Raw altitude needs a
        // vertical accuracy of 15 m or better. msl tells druckHoehe which kind it got.
        if (Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude()) {
            gpsHoehe = loc.getMslAltitudeMeters();
            gpsGut = !loc.hasMslAltitudeAccuracy() || loc.getMslAltitudeAccuracyMeters() <= ANKER_GENAU;
            msl = true;
        } else if (loc.hasAltitude()) {
            gpsHoehe = loc.getAltitude();
            gpsGut = loc.hasVerticalAccuracy() && loc.getVerticalAccuracyMeters() <= ANKER_GENAU;
        } else gpsHoehe = Double.NaN;

        SharedPreferences.Editor e = p.edit();
        boolean neuerAbschnitt = p.getBoolean("neuerAbschnitt", false);
        int seg = p.getInt("seg", 0);
        // Within a segment, a fix closer than 4 m returns before anything is stored, so neither
        // the file nor the height is touched; 6 m adds 6 to m. After a pause the segment number
        // rises and the gap adds no distance. The very first fix takes neither branch.
        if (p.contains("lat") && !neuerAbschnitt) {
            float[] a = new float[1];
            Location.distanceBetween(p.getFloat("lat", 0), p.getFloat("lon", 0),
                    loc.getLatitude(), loc.getLongitude(), a);
            if (a[0] < SCHRITT) return;       // zu nah am letzten Punkt
            e.putFloat("m", p.getFloat("m", 0) + a[0]);
        } else if (neuerAbschnitt && p.contains("lat")) {
            // Nach einer Pause beginnt ein neuer Abschnitt; die Lücke zählt nicht als Strecke.
            seg++;
            e.putInt("seg", seg);
        }
        e.putBoolean("neuerAbschnitt", false)
                .putFloat("lat", (float) loc.getLatitude()).putFloat("lon", (float) loc.getLongitude())
                .putInt("n", p.getInt("n", 0) + 1);

        // Mit Luftdruck zählt die Druckhöhe, sonst die gemittelte GPS-Höhe.
        double hoehe = gpsHoehe;
        if (!Double.isNaN(druckP)) {
            hoehe = druckHoehe(p, e, gpsHoehe, msl, gpsGut);
        } else if (!Double.isNaN(gpsHoehe) && !"druck".equals(p.getString("quelle", ""))) {
            e.putString("quelle", "gps");
            // Without a reference (start or resume) heights from before the gap leave the mean.
            if (!p.contains("ref")) hoehen.clear();
            hoehen.add(gpsHoehe);
            if (hoehen.size() > 5) hoehen.remove(0);
            double mittel = 0;
            for (double h : hoehen) mittel += h;
            mittel /= hoehen.size();
            // The first mean after start or resume only sets the reference. After that, a change
            // of 4 m or more is counted and becomes the new reference. From ref 500, a mean of 503
            // does nothing, 504.5 adds 4.5 to hoch, and 495 adds 5 to runter.
            if (!p.contains("ref")) e.putFloat("ref", (float) mittel);
            else {
                double ref = p.getFloat("ref", 0);
                double diff = mittel - ref;
                if (diff >= HOEHE_SCHWELLE) e.putFloat("hoch", (float) (p.getFloat("hoch", 0) + diff))
                        .putFloat("ref", (float) mittel);
                else if (diff <= -HOEHE_SCHWELLE) e.putFloat("runter", (float) (p.getFloat("runter", 0) - diff))
                        .putFloat("ref", (float) mittel);
            }
        }
        // apply writes asynchronously; the preference values are already visible to later reads in
        // this process.
        e.apply();
        // Locale.ROOT forces a decimal point, which the comma split in punkteLesen needs. The line
        // holds milliseconds, lat, lon, height or "x", and segment.
        String zeile = String.format(Locale.ROOT, "%d,%.6f,%.6f,%s,%d\n",
                System.currentTimeMillis(), loc.getLatitude(), loc.getLongitude(),
                Double.isNaN(hoehe) ? "x" : String.format(Locale.ROOT, "%.1f", hoehe),
                seg);
        // Anhängen an die Lauf-Datei; Fehler beim Schreiben werden verschluckt.
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(lauf(this), true)) {
            f.write(zeile.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** Höhe aus dem Luftdruck. p0 kommt von Hand, aus dem Median von GPS-Ankern oder bleibt
     *  offen; zugleich werden Auf- und Abstieg aus dem Druck gezählt. */
    private double druckHoehe(SharedPreferences p, SharedPreferences.Editor e,
                              double gpsHoehe, boolean msl, boolean gpsGut) {
        // Neue Tour: gesammelte Anker verwerfen.
        long start = p.getLong("start", 0);
        // The recording's start time identifies it, so anchors left from an earlier recording in
        // this service instance are dropped.
        if (start != ankerTour) { anker.clear(); ankerTour = start; }

        // The 1013.25 default is never used, because p0 is read only when the key exists.
        double p0 = p.contains("p0") ? p.getFloat("p0", 1013.25f) : Double.NaN;
        boolean geankert = !Double.isNaN(gpsHoehe) && gpsGut;

        if (Double.isNaN(p0)) {
            // A value from Hoehe.p0Hand takes precedence over GPS anchors and is stored with
            // source "hand".
            double hand = Hoehe.p0Hand(this, 10_800_000L);
            if (!Double.isNaN(hand)) { p0 = hand; e.putFloat("p0", (float) p0).putString("p0Quelle", "hand"); }
            else if (geankert) {
                // Each good fix adds one p0 estimate. At ten, their median becomes p0 with source
                // "gps", and it is also passed to Hoehe.merken when the heights were MSL and no
                // manual value exists.
                anker.add(TourRechnen.p0(druckP, gpsHoehe));
                if (anker.size() >= ANKER_N) {
                    p0 = TourRechnen.median(anker);
                    anker.clear();
                    e.putFloat("p0", (float) p0).putString("p0Quelle", "gps");
                    if (msl && Double.isNaN(Hoehe.p0Hand(this, 10_800_000L))) Hoehe.merken(this, p0, "gps");
                }
            }
        } else if (geankert && msl) {
            // p0 langsam an die GPS-Höhe nachführen
            p0 += (TourRechnen.p0(druckP, gpsHoehe) - p0) / 600.0;
            e.putFloat("p0", (float) p0);
        }

        // st holds the reference (NaN if none), the direction, climb and descent; zaehlen updates
        // it in place with a 3 m threshold.
        double[] st = {p.contains("refD") ? p.getFloat("refD", 0) : Double.NaN,
                p.getInt("dirD", 0), p.getFloat("hoch", 0), p.getFloat("runter", 0)};
        // Counting uses height against the fixed 1013.25 reference, so later p0 adjustments do not
        // add climb or descent.
        TourRechnen.zaehlen(st, TourRechnen.hoehe(druckP, TourRechnen.P0), HM_SCHWELLE);
        e.putFloat("refD", (float) st[0]).putInt("dirD", (int) st[1])
                .putFloat("hoch", (float) st[2]).putFloat("runter", (float) st[3])
                .putString("quelle", "druck");
        // Until p0 is known, the file gets the GPS height, which can be NaN and is then written as
        // "x".
        return Double.isNaN(p0) ? gpsHoehe : TourRechnen.hoehe(druckP, p0);
    }

    // ── Folgen ───────────────────────────────────────────────

    private void linieLaden(String id, long seit) {
        // Reloads only for a new id or a new folgenSeit. Id and time are taken before loading, so
        // a failed load is not retried until folgen is called again.
        if (id.equals(linieId) && seit == linieSeit) return;
        linieId = id; linieSeit = seit; linie = null; abzweige = null;
        angesagt = -1; hinweis = "";
        try {
            JSONArray pkt = new JSONObject(laden(this, id)).getJSONArray("punkte");
            linie = new double[pkt.length()][3];
            double bisher = 0;
            // Cumulative distance: points 100 m and then 150 m apart give 0, 100, 250.
            for (int i = 0; i < pkt.length(); i++) {
                JSONArray p = pkt.getJSONArray(i);
                linie[i][0] = p.getDouble(0);
                linie[i][1] = p.getDouble(1);
                if (i > 0) {
                    float[] a = new float[1];
                    Location.distanceBetween(linie[i - 1][0], linie[i - 1][1],
                            linie[i][0], linie[i][1], a);
                    bisher += a[0];
                }
                linie[i][2] = bisher;
            }
            abzweige = TourRechnen.abzweige(linie);
        } catch (Exception e) {
            // A missing tour, where laden returns "", or missing points leaves linie null, and
            // pruefen then returns early on every fix.
            linie = null; abzweige = null;
        }
    }

    private void pruefen(SharedPreferences p, String id, Location loc) {
        linieLaden(id, p.getLong("folgenSeit", 0));
        // A line needs at least two points to form a segment.
        if (linie == null || linie.length < 2) return;

        // Nächster Punkt auf der Linie, in einer lokalen Ebene in Metern gerechnet.
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        // A flat plane around the current position in metres: x is the longitude difference times
        // 111,320·cos(lat), and y is the latitude difference times 110,540.
        double breite = 111_320.0 * Math.cos(Math.toRadians(lat));
        double weit = Double.MAX_VALUE, bei = 0;
        for (int i = 0; i < linie.length - 1; i++) {
            double ax = (linie[i][1] - lon) * breite, ay = (linie[i][0] - lat) * 110_540.0;
            double bx = (linie[i + 1][1] - lon) * breite, by = (linie[i + 1][0] - lat) * 110_540.0;
            double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
            // s is the projection of the position onto the segment, clamped to [0,1]. With A =
            // (-10, 20) and B = (30, 20): dx = 40, l2 = 1600, s = 400/1600 = 0.25, the closest
            // point is (0, 20), and the distance is 20. Zero-length segments use s = 0.
            double s = l2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / l2)) : 0;
            double x = ax + dx * s, y = ay + dy * s;
            double abst = Math.sqrt(x * x + y * y);
            // Strict less-than keeps the earliest segment on ties. With cumulative 100 at A and
            // 140 at B, s = 0.25 gives bei = 110.
            if (abst < weit) { weit = abst; bei = linie[i][2] + s * (linie[i + 1][2] - linie[i][2]); }
        }
        // Remaining distance = total length of the line minus the position along it.
        double rest = linie[linie.length - 1][2] - bei;

        boolean war = p.getBoolean("abseits", false);
        boolean abseits = weit > (war ? ZURUECK : ABSEITS);

        SharedPreferences.Editor e = p.edit()
                .putBoolean("abseits", abseits).putFloat("abseitsM", (float) weit)
                .putFloat("rest", (float) rest);
        // Written before posting notifications because text() reads these values back.
        e.apply();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Turn checking runs even without a NotificationManager; only the refresh needs it, and it
        // is posted when the hint text changed.
        if (abzweigPruefen(p, weit, bei) && nm != null) {
            letzteMeldung = System.currentTimeMillis();
            nm.notify(NR, meldung(text()));
        }

        if (nm == null) return;
        // The alert is posted only when moving onto the off-track side and removed when returning.
        // Its channel is created once, so the name, importance and vibration set here stay as
        // first created.
        if (abseits && !war) {
            if (nm.getNotificationChannel(KANAL_WARN) == null) {
                NotificationChannel k = new NotificationChannel(KANAL_WARN, "Abseits der Tour",
                        NotificationManager.IMPORTANCE_HIGH);
                k.setDescription("Meldet sich, wenn du mehr als 50 m neben der Tour bist.");
                k.enableVibration(true);
                k.setVibrationPattern(new long[]{0, 400, 200, 400});
                nm.createNotificationChannel(k);
            }
            nm.notify(NR_WARN, new Notification.Builder(this, KANAL_WARN)
                    .setSmallIcon(R.drawable.benachrichtigung)
                    .setContentTitle("Abseits der Tour")
                    .setContentText("Du bist " + SpurDienst.weit((float) weit) + " neben der Tour.")
                    .setAutoCancel(true)
                    .setContentIntent(oeffnen())
                    .build());
        } else if (!abseits && war) nm.cancel(NR_WARN);

        // Any change of the off-track state also refreshes the ongoing text and restarts the
        // 15-second window.
        if (abseits != war) {
            letzteMeldung = System.currentTimeMillis();
            nm.notify(NR, meldung(text()));
        }
    }

    /** Bestimmt den nächsten Abzweig und sagt ihn bei Bedarf an.
     *  Liefert true, wenn sich der angezeigte Hinweis geändert hat. */
    private boolean abzweigPruefen(SharedPreferences p, double weit, double bei) {
        // With no turns, the hint is cleared and a change is reported only if one was shown.
        String alt = hinweis;
        List<TourRechnen.Abzweig> liste = abzweige;
        if (liste == null || liste.isEmpty()) { hinweis = ""; return !alt.isEmpty(); }

        // erster Abzweig, der höchstens 5 m hinter uns liegt
        int i = -1;
        // Takes the first turn in list order whose position is more than 5 m behind bei. With bei
        // = 200 and turns at 150, 198 and 260, the one at 198 is chosen and its remaining distance
        // is max(0, −2) = 0.
        for (int k = 0; k < liste.size(); k++) if (liste.get(k).m > bei - 5) { i = k; break; }
        if (i < 0) {
            p.edit().putString("abzweig", "").putFloat("abzweigM", -1).apply();
            hinweis = "";
            return !alt.isEmpty();
        }
        TourRechnen.Abzweig a = liste.get(i);
        double rest = Math.max(0, a.m - bei);
        String seite = TourRechnen.richtung(a.grad);
        // Side and distance are stored even for a distant turn, so the interface can show it.
        p.edit().putString("abzweig", seite).putFloat("abzweigM", (float) rest).apply();

        // nur ansagen, wenn der Abzweig nah ist und man auf der Linie bleibt
        boolean nah = rest <= ANSAGE_M && weit < ZURUECK;
        // Announced only within 40 m, less than 30 m from the line, and with an index above the
        // last announced one; the hint shows whenever the turn is near, announced or not.
        if (nah && i > angesagt) { angesagt = i; ansagen(seite, rest, a.grad); }
        hinweis = nah ? "Gleich " + seite + " abbiegen" : "";
        return !hinweis.equals(alt);
    }

    private void ansagen(String seite, double rest, double grad) {
        // Default mode "vibration"; "aus" does nothing, any other mode vibrates, and only "stimme"
        // also speaks.
        String modus = Einstellungen.p(this).getString("ansage", "vibration");
        if ("aus".equals(modus)) return;
        vibrieren(grad < 0 ? VIB_LINKS : VIB_RECHTS);
        if (!"stimme".equals(modus)) return;
        // auf zehn Meter gerundet
        String meter = rest < 15 ? "Jetzt" : "In " + Math.max(10, Math.round(rest / 10.0) * 10) + " Metern";
        sprechen(meter + " " + seite);
    }

    private void vibrieren(long[] muster) {
        try {
            Vibrator v;
            // API 31 and later use the default vibrator from VibratorManager; a device without a
            // vibrator does nothing.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                v = vm == null ? null : vm.getDefaultVibrator();
            } else v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Any exception, such as a SecurityException, is swallowed so a failed vibration does
            // not reach the location callback.
            v.vibrate(VibrationEffect.createWaveform(muster, -1), aa);
        } catch (Exception ignored) {
        }
    }

    private void sprechen(String satz) {
        // Nach einem Fehler beim Start wird die Sprachausgabe neu aufgebaut.
        if (ttsFehler) {
            if (tts != null) tts.shutdown();
            tts = null;
            ttsBereit = false;
            ttsFehler = false;
        }
        if (tts == null) {
            // The first sentence waits in ttsWartet until init finishes and is then spoken by the
            // callback.
            ttsWartet = satz;
            tts = new TextToSpeech(getApplicationContext(), stat -> {
                if (stat != TextToSpeech.SUCCESS) {
                    ttsFehler = true;
                    ttsWartet = null;
                    return;
                }
                // Reads the field again because onDestroy may have shut the engine down and set it
                // to null before init finished.
                TextToSpeech stimme = tts;
                if (stimme == null) return;    // onDestroy ging dazwischen

                ttsBereit = true;

                // German is tried first; missing data or no support falls back to the device
                // language.
                int st = stimme.setLanguage(Locale.GERMANY);
                if (st == TextToSpeech.LANG_MISSING_DATA || st == TextToSpeech.LANG_NOT_SUPPORTED)
                    stimme.setLanguage(Locale.getDefault());

                stimme.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());

                String wartet = ttsWartet;
                if (wartet != null) {
                    ttsWartet = null;
                    // QUEUE_FLUSH cuts off any sentence still being spoken, so only the newest
                    // announcement plays.
                    stimme.speak(wartet, TextToSpeech.QUEUE_FLUSH, null, "abzweig");
                }
            });
            return;
        }

        // Calls arriving during init replace the waiting sentence, so only the latest is spoken.
        if (!ttsBereit) {
            ttsWartet = satz;
            return;
        }
        tts.speak(satz, TextToSpeech.QUEUE_FLUSH, null, "abzweig");
    }

    // ── Mitteiler ────────────────────────────────────────────

    private String text() {
        SharedPreferences p = stand(this);
        StringBuilder s = new StringBuilder();
        if (p.getBoolean("auf", false)) {
            long jetzt = System.currentTimeMillis();
            long pausiert = p.getLong("pausiert", 0)
                    + (p.getBoolean("pause", false)
                    ? Math.max(0, jetzt - p.getLong("pauseSeit", jetzt)) : 0);
            // Elapsed minutes without pauses, shown as h:mm; 125 minutes gives "2:05 h".
            long min = Math.max(0, (jetzt - p.getLong("start", jetzt) - pausiert)) / 60_000;
            s.append(p.getBoolean("pause", false) ? "Pausiert · " : "Läuft · ")
                    .append(SpurDienst.weit(p.getFloat("m", 0))).append(" · ")
                    .append(min / 60).append(":").append(String.format(Locale.ROOT, "%02d", min % 60))
                    .append(" h");
        }
        String folgen = p.getString("folgen", "");
        if (!folgen.isEmpty()) {
            if (s.length() > 0) s.append(" · ");
            float rest = p.getFloat("rest", -1);
            // Priority: off-track distance, then a near-turn hint, then the remaining distance,
            // then a generic line when nothing has been measured yet.
            if (p.getBoolean("abseits", false))
                s.append("Abseits der Tour: ").append(SpurDienst.weit(p.getFloat("abseitsM", 0)));
            else if (!hinweis.isEmpty())
                s.append(hinweis);
            else if (rest >= 0)
                s.append("Noch ").append(SpurDienst.weit(rest)).append(" auf der Tour");
            else
                s.append("Folgt deiner Tour");
        }
        // With neither recording nor following the text is just "Tour".
        return s.length() == 0 ? "Tour" : s.toString();
    }

    private android.app.PendingIntent oeffnen() {
        // Opens MainActivity at the navigation page. The fixed request code with UPDATE_CURRENT
        // reuses one PendingIntent, and Android 12 and later require the explicit mutability flag.
        return android.app.PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .putExtra("seite", "/pages/navigation")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification meldung(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on first use with low importance, so the ongoing notification
        // makes no sound.
        if (nm != null && nm.getNotificationChannel(KANAL) == null) {
            NotificationChannel k = new NotificationChannel(KANAL, "Touren",
                    NotificationManager.IMPORTANCE_LOW);
            k.setDescription("Läuft, solange eine Tour aufgezeichnet wird oder du einer Tour folgst.");
            nm.createNotificationChannel(k);
        }
        Notification.Builder b = new Notification.Builder(this, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle("Tour")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(oeffnen());
        // On Android 12 and later this shows the foreground notification at once instead of after
        // the system's usual delay.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    /**
     * Provider changes are not handled; the registration stays, and fixes simply stop while GPS is
     * off.
     */
    @Override
    public void onProviderDisabled(String p) {
    }

    @Override
    public void onProviderEnabled(String p) {
    }

    @Override
    public void onStatusChanged(String p, int s, Bundle b) {
    }
}
