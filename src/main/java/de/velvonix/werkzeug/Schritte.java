/*
 * Turns the step counter's running total since boot into a lasting step count in the "schritte"
 * SharedPreferences. merken adds the difference from the last reading to "gesamt". tagPruefen,
 * called from merken and json, closes the previous day into the date-keyed "verlauf" map and
 * starts the new day at the current total. tour records start and end totals for a walk. umstellen
 * runs first in merken, tour, heuteNull and json and carries over values stored under older keys.
 * json reports today, yesterday, the seven days before today and the tour; merken, tour, heuteNull
 * and verlaufWeg are synchronized on the class, and json takes the same lock for its day check.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zählt Schritte in den SharedPreferences.
 *
 * Der Schrittzähler liefert eine Summe seit dem Gerätestart.
 * Wir merken uns nur den jeweils letzten Stand und schreiben Teilstrecken seit
 * dem vorigen Stand zum Gesamtzähler. Fällt der Zähler (Neustart des Geräts),
 * zählen wir den neuen Stand ganz neu mit.
 */
final class Schritte {

    private Schritte() {}

    /** Darf die App Schritte lesen? */
    static boolean darf(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Hat das Gerät einen Schrittzähler? */
    static boolean sensor(Context c) {
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("schritte", Context.MODE_PRIVATE);
    }

    /** Datum eines Zeitpunkts als yyyy-MM-dd in der Zeitzone des Geräts. */
    private static String tag(long millis) {
        // SimpleDateFormat uses the device's default time zone; Locale.ROOT keeps the digits
        // ASCII, so the keys sort as strings in date order.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(millis));
    }

    private static String tag() { return tag(System.currentTimeMillis()); }

    /** Gespeicherter Verlauf — oder ein leerer. */
    private static JSONObject verlauf(SharedPreferences k) {
        // A missing entry defaults to "{}" and a corrupt one gives an empty map instead of an
        // exception.
        try { return new JSONObject(k.getString("verlauf", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Übernimmt Werte aus der alten Ablage. */
    private static void umstellen(SharedPreferences k) {
        // A stored "gesamt" marks the data as already converted, so the conversion runs only while
        // that key is absent.
        if (k.contains("gesamt")) return;
        SharedPreferences.Editor e = k.edit();
        long letzter = k.getLong("letzter", -1), basis = k.getLong("basis", -1);
        // The old count carries over only if it belongs to today: with letzter 5200 and basis 5000
        // that is 200, and tagStart 0 makes all 200 count as today's steps.
        e.putLong("gesamt", letzter < 0 || basis < 0 || !tag().equals(k.getString("tag", ""))
                ? 0L : Math.max(0, letzter - basis))
         .putLong("tagStart", 0L).putString("tag", tag());
        // The old single value for yesterday becomes the first entry of verlauf.
        if (k.contains("gestern") && k.contains("gesternTag")) {
            try {
                e.putString("verlauf",
                        new JSONObject().put(k.getString("gesternTag", ""), k.getLong("gestern", 0)).toString());
            } catch (Exception ignored) {}
        }
        e.remove("basis").remove("gestern").remove("gesternTag").apply();
    }

    /** Hat ein neuer Tag begonnen, wandert der vorige Tag in den Verlauf. */
    private static void tagPruefen(SharedPreferences k, SharedPreferences.Editor e, long gesamt) {
        String heute = tag();
        String zuletzt = k.getString("tag", "");
        // On the same day nothing changes and the editor stays untouched.
        if (heute.equals(zuletzt)) return;
        JSONObject buch = verlauf(k);
        try {
            // An empty previous day, as on the first run, records nothing. With tagStart 1000 and
            // gesamt 4500 the closed day gets 3500.
            if (!zuletzt.isEmpty())
                buch.put(zuletzt, Math.max(0, gesamt - k.getLong("tagStart", gesamt)));
            String grenze = tag(System.currentTimeMillis() - 60L * 86_400_000L); // 60 Tage behalten
            Iterator<String> it = buch.keys();
            while (it.hasNext()) if (it.next().compareTo(grenze) < 0) it.remove();
        } catch (Exception ignored) {}
        // This only fills the editor; the caller applies or commits it together with its own
        // changes.
        e.putString("verlauf", buch.toString()).putString("tag", heute).putLong("tagStart", gesamt);
    }

    /** Merkt sich den neuesten Sensorstand und zählt die Strecke dazu. */
    static synchronized void merken(Context c, float neuerStand) {
        SharedPreferences k = p(c);
        umstellen(k);
        // The sensor reports a float; the cast drops the fraction.
        long roh = (long) neuerStand;
        long letzter = k.getLong("letzter", -1);
        long gesamt = k.getLong("gesamt", 0);
        SharedPreferences.Editor e = k.edit();
        // The day check uses the total before this increment, so the first reading after a day
        // change counts towards the new day.
        tagPruefen(k, e, gesamt);
        long zuwachs;
        // The first reading only sets the baseline and adds nothing. Example: with letzter 5000,
        // roh 5200 adds 200, while roh 30 after a reboot adds 30.
        if (letzter < 0) zuwachs = 0;
        else if (roh >= letzter) zuwachs = roh - letzter;
        else zuwachs = roh; // Neustart des Geräts — der Zähler stand bei Null
        e.putLong("gesamt", gesamt + zuwachs).putLong("letzter", roh).apply();
    }

    /** Startet oder beendet eine Messstrecke; "weg" räumt ohne weitere Rechnung auf. */
    static synchronized void tour(Context c, String befehl) {
        SharedPreferences k = p(c);
        umstellen(k);
        long gesamt = k.getLong("gesamt", 0);
        long jetzt = System.currentTimeMillis();
        SharedPreferences.Editor e = k.edit();
        if ("start".equals(befehl)) {
            // Start clears any earlier end, so the new tour reads as running.
            e.putLong("tourStart", gesamt).putLong("tourZeit", jetzt)
             .remove("tourEnde").remove("tourEndeZeit");
        } else if ("stop".equals(befehl) && k.contains("tourStart") && !k.contains("tourEnde")) {
            e.putLong("tourEnde", gesamt).putLong("tourEndeZeit", jetzt);
        } else if ("weg".equals(befehl)) {
            e.remove("tourStart").remove("tourZeit").remove("tourEnde").remove("tourEndeZeit");
        }
        e.apply();
    }

    /** Setzt die heutige Zählung auf null. */
    static synchronized void heuteNull(Context c) {
        SharedPreferences k = p(c);
        umstellen(k);
        // A day that ended since the last check goes to the history first. Today's count drops to
        // zero because the day's start moves to the current total; later steps count from there.
        SharedPreferences.Editor e = k.edit();
        tagPruefen(k, e, k.getLong("gesamt", 0));
        e.putLong("tagStart", k.getLong("gesamt", 0)).putString("tag", tag()).apply();
    }

    /** Löscht den Verlauf. */
    static synchronized void verlaufWeg(Context c) {
        p(c).edit().remove("verlauf").apply();
    }

    /**
     * Stand als JSON. Ohne gespeicherte Zählung enthält er nur "sensor" und "darf".
     */
    static String json(Context c) {
        SharedPreferences k = p(c);
        try {
            JSONObject o = new JSONObject()
                    .put("sensor", sensor(c))
                    .put("darf", darf(c));
            // Without a stored count the object holds only sensor and darf, and json writes
            // nothing.
            if (!k.contains("gesamt") && !k.contains("letzter")) return o.toString();
            // Prüfen und Speichern müssen eine Abfolge sein — zwischen den Aufrufen
            // darf niemand Schritte nachtragen
            synchronized (Schritte.class) {
                umstellen(k);
                SharedPreferences.Editor e = k.edit();
                tagPruefen(k, e, k.getLong("gesamt", 0));
                // The editor filled by tagPruefen is written while the lock is held, so the reads
                // below see the new day's start.
                e.commit();
            }
            long gesamt = k.getLong("gesamt", 0);
            // heute appears only after the sensor has delivered at least one reading.
            if (k.getLong("letzter", -1) >= 0)
                o.put("heute", Math.max(0, gesamt - k.getLong("tagStart", gesamt)));
            JSONObject buch = verlauf(k);
            // Yesterday is the calendar day before today, also after a 23-hour day.
            Calendar vortag = Calendar.getInstance();
            vortag.add(Calendar.DAY_OF_YEAR, -1);
            String gestern = tag(vortag.getTimeInMillis());
            if (buch.has(gestern)) o.put("gestern", buch.getLong(gestern));
            // die sieben Tage vor heute
            JSONArray tage = new JSONArray();
            Calendar kal = Calendar.getInstance();
            kal.set(Calendar.HOUR_OF_DAY, 12); // Mittag, damit die Zeitumstellung keinen Tag verschiebt
            // Starting at noon today, going back 7 days and then forward one day per round gives
            // today minus 7 through today minus 1; a day without an entry gets n null.
            kal.add(Calendar.DAY_OF_YEAR, -7);
            for (int i = 0; i < 7; i++) {
                String t = tag(kal.getTimeInMillis());
                tage.put(new JSONObject().put("tag", t)
                        .put("n", buch.has(t) ? buch.getLong(t) : JSONObject.NULL));
                kal.add(Calendar.DAY_OF_YEAR, 1);
            }
            o.put("tage", tage);
            if (k.contains("tourStart")) {
                long start = k.getLong("tourStart", gesamt);
                // A running tour has no tourEnde, so ende falls back to the current total and n
                // shows the steps so far.
                long ende = k.getLong("tourEnde", gesamt);
                JSONObject tour = new JSONObject()
                        .put("n", Math.max(0, ende - start))
                        .put("seit", k.getLong("tourZeit", 0))
                        .put("laeuft", !k.contains("tourEnde"));
                if (k.contains("tourEndeZeit")) tour.put("bis", k.getLong("tourEndeZeit", 0));
                o.put("tour", tour);
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
