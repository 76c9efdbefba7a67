/*
 * Records battery readings in a private preferences store and turns them into a drain rate and a
 * remaining-time estimate. merken appends at most one reading every five minutes and drops
 * readings older than three days. Arbeit calls merken every fifteen minutes through WorkManager,
 * and json calls it before reading. verbrauch works over the stored list in insertion order, json
 * packs rate, runtime, capacity and the last 48 hours of readings into one object, and kurz
 * condenses that object into one line.
 */
package de.velvonix.werkzeug;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gedächtnis für den Akkuverbrauch. Jede Messung landet klein und rund auf dem
 * Gerät: [Zeit, Prozent, lädt]. Daraus wird der Verbrauch je Stunde ausgerechnet
 * – zuerst aus den letzten vierundzwanzig Stunden; ergibt das nichts, aus allem,
 * was die App sich gemerkt hat.
 */
final class Akku {
    private static final long ABSTAND = 5 * 60 * 1000L;       // Mindestabstand zwischen zwei Messungen
    private static final long HALTEN = 3 * 24 * 3600000L;     // drei Tage aufbewahren
    private static final long STUNDE = 3600000L;

    private Akku() {}

    /**
     * One store holds the reading list under "werte", the time of the last saved reading under
     * "letzte" and the last positive capacity under "mah".
     */
    static SharedPreferences ablage(Context c) {
        return c.getSharedPreferences("akku", Context.MODE_PRIVATE);
    }

    /** Alle fünfzehn Minuten einmal, auch wenn niemand auf die App schaut. */
    static void planen(Context c) {
        PeriodicWorkRequest anfrage =
                new PeriodicWorkRequest.Builder(Arbeit.class, 15, TimeUnit.MINUTES)
                        .build();
        // KEEP leaves an already scheduled job with the same unique name in place, so calling
        // planen on every start does not reset the fifteen-minute rhythm.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                "akku", ExistingPeriodicWorkPolicy.KEEP, anfrage);
    }

    /** Stand jetzt, Lademodus gleich dazu – ohne ihn wäre kein krummer Punkt zu erkennen. */
    static synchronized void merken(Context c) {
        int stand = Strom.prozent(c);
        // Readings outside 0 to 100 are not stored, so a negative error value never enters the
        // history.
        if (stand < 0 || stand > 100) return;
        boolean laedt = Strom.laedt(c);
        long jetzt = System.currentTimeMillis();
        SharedPreferences sp = ablage(c);
        // A second call within five minutes of the last stored reading writes nothing; "letzte"
        // defaults to 0, so the first call always passes.
        if (jetzt - sp.getLong("letzte", 0) < ABSTAND) return;
        // Any JSON failure discards the whole write, including "letzte", so the next call tries
        // again at once.
        try {
            JSONArray alt = new JSONArray(sp.getString("werte", "[]"));
            JSONArray neu = new JSONArray();
            for (int i = 0; i < alt.length(); i++) {
                JSONArray p = alt.optJSONArray(i);
                // Pruning happens on each write, so the list holds about three days; entries that
                // are not arrays are dropped here too.
                if (p != null && jetzt - p.optLong(0) <= HALTEN) neu.put(p);
            }
            // New readings go to the end, which keeps the list in time order; verbrauch relies on
            // this when pairing neighbours.
            neu.put(new JSONArray().put(jetzt).put(stand).put(laedt ? 1 : 0));
            SharedPreferences.Editor ed = sp.edit().putString("werte", neu.toString())
                    .putLong("letzte", jetzt);
            int mah = Strom.mah(c);
            // Capacity is only remembered when positive, so kapazitaet can fall back to it when a
            // later reading yields nothing.
            if (mah > 0) ed.putInt("mah", mah);
            ed.apply();
        } catch (Exception ignoriert) {}
    }

    /**
     * Prozentpunkte je Stunde aus aufeinanderfolgenden entladenen Messungen ab
     * {@code seit}. Messungen mit Ladevorgang dazwischen zählen nicht, genausowenig
     * Lücken über drei Stunden und Stücke mit Aufladung. Ist fast nichts da
     * (unter zwei Stunden oder ein Prozent), kommt NaN.
     */
    static double verbrauch(JSONArray werte, long seit) {
        double zeit = 0, prozent = 0;
        JSONArray vorher = null;
        for (int i = 0; i < werte.length(); i++) {
            JSONArray p = werte.optJSONArray(i);
            if (p == null || p.optLong(0) < seit) continue;
            if (vorher != null) {
                long lang = p.optLong(0) - vorher.optLong(0);
                double gefallen = vorher.optDouble(1) - p.optDouble(1);
                // A pair counts only if neither reading is charging, the level did not rise, time
                // moved forward and the gap is at most three hours. Example: 80 % then 77 % one
                // hour later, then 74 % ninety minutes after that gives 2.5 h and 6 points, so 2.4
                // per hour.
                if (vorher.optInt(2) == 0 && p.optInt(2) == 0
                        && gefallen >= 0 && lang > 0 && lang <= 3 * STUNDE) {
                    zeit += lang;
                    prozent += gefallen;
                }
            }
            // vorher advances even after a rejected pair, so a charging stretch breaks the chain
            // instead of being bridged.
            vorher = p;
        }
        if (zeit < 2 * STUNDE || prozent < 1) return Double.NaN;
        // Untergrenze von 0,1 Prozent je Stunde.
        return Math.max(0.1, prozent / (zeit / STUNDE));
    }

    /** Beste Schätzung der Kapazität: gemessen schlägt gemerkt. */
    static int kapazitaet(Context c) {
        int gemessen = Strom.mah(c);
        if (gemessen > 0) return gemessen;
        int erinnert = ablage(c).getInt("mah", 0);
        return erinnert > 0 ? erinnert : 4000;           // Ersatzwert, wenn nichts bekannt ist
    }

    /** Stand, Verbrauch je Stunde, Restlaufzeit und die Messungen der letzten zwei Tage als JSON. */
    static String json(Context c) {
        // Storing first means the result includes the current reading whenever the five-minute
        // throttle allows it.
        merken(c);
        try {
            long jetzt = System.currentTimeMillis();
            JSONArray werte = new JSONArray(ablage(c).getString("werte", "[]"));
            int stand = Strom.prozent(c);
            boolean laedt = Strom.laedt(c);
            // Erst die letzten 24 Stunden; ergibt das nichts, alle Messungen.
            double tempo = verbrauch(werte, jetzt - 24 * STUNDE);
            // With start 0 the whole three-day history is used when the last 24 hours hold under
            // two hours of usable discharge.
            if (Double.isNaN(tempo)) tempo = verbrauch(werte, 0);
            JSONObject j = new JSONObject();
            j.put("stand", stand);
            j.put("laedt", laedt);
            if (Double.isNaN(tempo)) {
                j.put("proStunde", JSONObject.NULL);
                j.put("stunden", JSONObject.NULL);
            } else {
                // Both figures are rounded to one decimal; with 60 % and 2.4 per hour, stunden
                // becomes 25.0.
                j.put("proStunde", Math.round(tempo * 10) / 10.0);
                // A negative stand yields a null runtime instead of a negative one.
                j.put("stunden", stand >= 0 ? Math.round(stand / tempo * 10) / 10.0 : JSONObject.NULL);
            }
            j.put("kapazitaet", kapazitaet(c));
            JSONArray frisch = new JSONArray();
            long seit = 0;
            for (int i = 0; i < werte.length(); i++) {
                JSONArray p = werte.optJSONArray(i);
                if (p == null) continue;
                // The first array entry is the oldest, because readings are appended in time
                // order; seit stays 0 for an empty list.
                if (seit == 0) seit = p.optLong(0);
                if (jetzt - p.optLong(0) <= 48 * STUNDE) frisch.put(p);
            }
            j.put("seit", seit);                  // Zeit der ältesten gemerkten Messung
            j.put("werte", frisch);
            return j.toString();
        } catch (Exception e) {
            // On any failure callers get an empty object; kurz then finds no "stand" and shows a
            // dash.
            return "{}";
        }
    }

    /** Eine Zeile: Stand und ungefähre Restlaufzeit. */
    static String kurz(Context c) {
        try {
            JSONObject j = new JSONObject(json(c));
            int stand = j.optInt("stand", -1);
            if (stand < 0) return "–";
            String front = stand + " %";
            if (j.optBoolean("laedt")) return front + " · lädt";
            // Null here means verbrauch found too little data even over the whole history.
            if (j.isNull("stunden") || !j.has("stunden")) return front;
            double std = j.optDouble("stunden");
            // From 36 hours on the estimate is given in rounded days: 40 hours gives round(1.67) =
            // 2 Tage, and 36 hours gives round(1.5) = 2 as well.
            if (std >= 36) {
                long tage = Math.round(std / 24);
                return front + " · ca. " + tage + (tage == 1 ? " Tag" : " Tage");
            }
            // Between 1.5 and 36 hours whole hours are shown; below that only a coarse bracket.
            if (std >= 1.5) return front + " · ca. " + Math.round(std) + " Std.";
            return front + " · unter 2 Std.";
        } catch (Exception e) {
            return "–";
        }
    }

    /** Regelmäßig: den Stand merken und das Widget mitnehmen. */
    public static final class Arbeit extends Worker {
        public Arbeit(Context c, WorkerParameters p) { super(c, p); }
        @Override public Result doWork() {
            Context ctx = getApplicationContext();
            // The reading is stored before GYAOWidget.aktualisieren is called, so the refresh runs
            // after the new value is in the store.
            merken(ctx);
            GYAOWidget.aktualisieren(ctx);
            // Always success, so WorkManager keeps the periodic schedule and never retries.
            return Result.success();
        }
    }
}
