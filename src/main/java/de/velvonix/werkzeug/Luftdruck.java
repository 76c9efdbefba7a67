/*
 * Keeps a 48-hour air-pressure history and warns when pressure falls fast. planen schedules Arbeit
 * every 15 minutes, or hands over to Akku.planen when there is no barometer. Each run samples
 * pressure, acceleration and, if allowed, steps for a few seconds and passes the average to
 * merken. live can add continuous sampling that feeds merken and a shared acceleration ring
 * buffer. merken stores at most one point per five minutes in the "luftdruck" preferences and
 * calls sturmPruefen, which may call melden. json exposes the same history.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Luftdruck als Sturm‑Vorlauf.
 *
 * Hat das Gerät ein Barometer, wird der Druck gemessen, höchstens alle fünf Minuten gemerkt und
 * 48 Stunden aufbewahrt. Fällt er innerhalb von drei Stunden um mindestens drei hPa, kommt eine
 * Mitteilung. Ohne Barometer plant {@link Akku} statt dessen.
 */
final class Luftdruck {

    private Luftdruck() {}

    /** Abfall in hPa, ab dem gewarnt wird. */
    static final float STURM_HPA = 3f;
    /**
     * Notification channel id; melden creates the channel on first use.
     */
    static final String KANAL = "wetter";

    /** Letzter Live‑Messwert; NaN, solange keine Live‑Messung lief. */
    static volatile float jetzt = Float.NaN;
    /** Höchstens ein Punkt alle fünf Minuten, aufbewahrt für 48 Stunden. */
    private static final long ABSTAND = 5 * 60 * 1000L;
    /**
     * 172,800,000 ms; merken prunes older points whenever it appends.
     */
    private static final long HALTEN = 48L * 60L * 60L * 1000L;

    static SharedPreferences ablage(Context ctx) {
        // Keys used: verlauf (JSON list of points), letzte (time of last stored point), alarm
        // (time of last warning) and ueber (power-saver alternation flag).
        return ctx.getSharedPreferences("luftdruck", Context.MODE_PRIVATE);
    }

    /**
     * Returns the MSL altitude in metres of the newest suitable last-known location. Every
     * rejection below yields NaN, which merken stores as a JSON null height.
     */
    static double hoehe(Context ctx) {
        // MSL‑Höhe (ab API 34). Ohne Erlaubnis NaN – hier wird nie angefragt.
        if (android.os.Build.VERSION.SDK_INT < 34) return Double.NaN;
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return Double.NaN;
        android.location.LocationManager lm =
                (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return Double.NaN;
        // Der neueste letzte bekannte Punkt mit MSL‑Höhe über alle aktiven Anbieter.
        android.location.Location bestes = null;
        try {
            for (String anbieter : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(anbieter);
                // Points without MSL altitude are skipped; among the rest the newest fix time
                // wins.
                if (l != null && l.hasMslAltitude() && (bestes == null || l.getTime() > bestes.getTime())) {
                    bestes = l;
                }
            }
        } catch (SecurityException e) {
            return Double.NaN;
        }
        // Punkte älter als 20 Minuten verwerfen.
        if (bestes == null || System.currentTimeMillis() - bestes.getTime() > 20 * 60 * 1000L) return Double.NaN;
        // Zu ungenaue Höhe (über 30 m) verwerfen.
        if (bestes.hasMslAltitudeAccuracy() && bestes.getMslAltitudeAccuracyMeters() > 30f) return Double.NaN;
        return bestes.getMslAltitudeMeters();
    }

    /**
     * Ruhe‑Messung: die letzten 40 Beträge der Beschleunigung als Ringpuffer.
     */
    private static final float[] ruheWerte = new float[40];
    /**
     * ruheN counts every write and never wraps back. The slot is ruheN modulo 40, so the 45th
     * value (ruheN 44) overwrites slot 4.
     */
    private static int ruheN;

    static synchronized void ruheMessen(float ms2) {
        ruheWerte[ruheN % ruheWerte.length] = ms2;
        ruheN++;
    }

    private static SensorEventListener live;
    private static SensorEventListener liveRuhe;

    /** Ruhe jetzt? 1/0, -1 ohne ausreichend Werte. */
    static synchronized int ruhig() {
        // Once 40 values exist all slots are used. Their order does not matter, since only mean
        // and spread are computed.
        return ruhigAus(ruheWerte, Math.min(ruheN, ruheWerte.length));
    }

    private static final float RUHE_GRENZE = 0.12f; // m/s²

    /** Ruhig (1), wenn die Standardabweichung unter RUHE_GRENZE liegt; -1 bei weniger als acht Werten. */
    static int ruhigAus(float[] werte, int n) {
        // Uses the population standard deviation of the first n values. Eight values alternating
        // 9.80 and 9.90 give mean 9.85 and deviation 0.05, so 1. Alternating 9.6 and 10.0 gives
        // 0.2, so 0.
        if (n < 8) return -1;
        double mw = 0;
        for (int i = 0; i < n; i++) mw += werte[i];
        mw /= n;
        double v = 0;
        for (int i = 0; i < n; i++) v += (werte[i] - mw) * (werte[i] - mw);
        return Math.sqrt(v / n) < RUHE_GRENZE ? 1 : 0;
    }

    /** Hat das Gerät ein Barometer? */
    static boolean hatSensor(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    static void planen(Context ctx) {
        // KEEP leaves an existing schedule in place, so repeated calls do not restart the
        // 15-minute period.
        if (!hatSensor(ctx)) {
            Akku.planen(ctx);
            return;
        }
        PeriodicWorkRequest pr =
                new PeriodicWorkRequest.Builder(Arbeit.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("luftdruck",
                ExistingPeriodicWorkPolicy.KEEP, pr);
    }

    /**
     * Public, with this constructor signature, because WorkManager creates workers by reflection.
     */
    public static final class Arbeit extends Worker {
        public Arbeit(Context c, WorkerParameters p) { super(c, p); }

        @Override
        public Result doWork() {
            Context ctx = getApplicationContext();
            try {
                // Akku.merken failures are swallowed so the pressure measurement still runs.
                Akku.merken(ctx);
            } catch (Exception ignored) {
            }
            Result ergebnis = messen(ctx);
            // The widget is refreshed after every run, including runs that stored nothing.
            GYAOWidget.aktualisieren(ctx);
            return ergebnis;
        }

        // Misst einige Sekunden Luftdruck, Beschleunigung und, wenn erlaubt, Schritte.
        private Result messen(Context ctx) {
            // Every path returns success, also when nothing was measured, so WorkManager never
            // retries a run.
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor p = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (p == null) return Result.success();
            // In saver mode the ueber flag flips on every run, and measuring goes ahead only when
            // it was true before the flip. The first run stores true and skips; the next stores
            // false and measures.
            if (Strom.sparen(ctx)) {
                // Im Stromsparmodus nur jedes zweite Mal messen.
                SharedPreferences ab = Luftdruck.ablage(ctx);
                boolean ist = ab.getBoolean("ueber", false);
                ab.edit().putBoolean("ueber", !ist).apply();
                if (!ist) return Result.success();
            }
            // One-element arrays let the anonymous listeners update the results from the handler
            // thread.
            final double[] summe = {0};
            final int[] anzahl = {0};
            final float[] ruhe = new float[60];
            final int[] n = {0};
            // All listeners deliver to this one looper, so their callbacks run one after another
            // while the worker thread sleeps.
            HandlerThread ht = new HandlerThread("luftdruck");
            ht.start();
            SensorEventListener l = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent e) {
                    if (e.sensor.getType() == Sensor.TYPE_PRESSURE) {
                        summe[0] += e.values[0];
                        anzahl[0]++;
                    } else if (n[0] < ruhe.length) {
                        ruhe[n[0]++] = (float) Math.sqrt(
                                e.values[0] * e.values[0] + e.values[1] * e.values[1]
                                        + e.values[2] * e.values[2]);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor s, int a) {}
            };
            Handler h = new Handler(ht.getLooper());
            sm.registerListener(l, p, SensorManager.SENSOR_DELAY_NORMAL, h);
            Sensor beschl = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Gedrosselt (80 ms).
            if (beschl != null)
                sm.registerListener(l, beschl, 80_000, h);
            final float[] schritte = {Float.NaN};
            SensorEventListener sl = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent e) {
                    // Keeps only the latest cumulative counter value; NaN means no event arrived.
                    schritte[0] = e.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor s, int a) {
                }
            };
            Sensor schrittSensor =
                    Schritte.darf(ctx) ? sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
            if (schrittSensor != null)
                sm.registerListener(sl, schrittSensor, SensorManager.SENSOR_DELAY_NORMAL, h);
            try {
                // The window is 4 seconds, stretched to 10 in total when no pressure event has
                // come.
                Thread.sleep(4000);
            } catch (InterruptedException ignored) {
            }
            // Noch kein Luftdruckwert: sechs Sekunden länger warten.
            if (anzahl[0] == 0) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException ignored) {
                }
            }
            // Called without a sensor, this removes l from both pressure and accelerometer.
            sm.unregisterListener(l);
            if (schrittSensor != null) {
                sm.unregisterListener(sl);
                if (!Float.isNaN(schritte[0]))
                    Schritte.merken(ctx, schritte[0]);
            }
            // quitSafely lets already queued callbacks run before the looper stops, and join waits
            // for them, so the sums below are complete.
            ht.quitSafely();
            try {
                ht.join();
            } catch (InterruptedException ignored) {
            }
            if (anzahl[0] == 0) return Result.success();
            // Stores the mean, so readings 1012.4 and 1012.6 give 1012.5, with the stillness
            // verdict of the collected samples.
            merken(ctx, (float) (summe[0] / anzahl[0]), ruhigAus(ruhe, n[0]),
                    Luftdruck.hoehe(ctx));
            return Result.success();
        }
    }

    /** Live‑Messung an‑ oder abschalten; jeder Messwert geht an {@link #merken}. */
    static synchronized void live(Context ctx, boolean an) {
        // Idempotent: switching on while on, or off while off, does nothing. Each pressure event
        // sets jetzt and calls merken, whose five-minute gate keeps the history sparse.
        // Acceleration every 200 ms fills the ring buffer that ruhig reads, so early points may
        // carry ruhe -1.
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        Sensor p = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (p == null) return;
        final Context app = ctx.getApplicationContext();
        if (an && live == null) {
            live = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent e) {
                    jetzt = e.values[0];
                    merken(app, jetzt, ruhig(), Luftdruck.hoehe(app));
                }

                @Override
                public void onAccuracyChanged(Sensor s, int a) {
                }
            };
            sm.registerListener(live, p, SensorManager.SENSOR_DELAY_NORMAL);
            Sensor beschl = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (beschl != null) {
                liveRuhe = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent e) {
                        ruheMessen((float) Math.sqrt(
                                e.values[0] * e.values[0] + e.values[1] * e.values[1]
                                        + e.values[2] * e.values[2]));
                    }

                    @Override
                    public void onAccuracyChanged(Sensor s, int a) {
                    }
                };
                sm.registerListener(liveRuhe, beschl, 200_000);
            }
        } else if (!an && live != null) {
            sm.unregisterListener(live);
            if (liveRuhe != null) sm.unregisterListener(liveRuhe);
            // Nulling both allows a later call to register fresh listeners.
            live = null;
            liveRuhe = null;
        }
    }

    /** Ein Punkt [t, hPa, ruhe (0/1, -1 unbekannt), Höhe oder null] – höchstens einer alle fünf Minuten. */
    static synchronized void merken(Context ctx, float hPa, int ruhe, double hMsl) {
        // Being static synchronized, this read-modify-write of verlauf cannot interleave between
        // the worker and the live listener.
        if (Float.isNaN(hPa) || hPa < 300 || hPa > 1200) return; // ein defekter Sensor darf nicht Sturm rufen
        long t = System.currentTimeMillis();
        SharedPreferences ab = ablage(ctx);
        // A missing letzte reads as 0, so the first point is always accepted.
        if (t - ab.getLong("letzte", 0) < ABSTAND) return;
        try {
            JSONArray alt = new JSONArray(ab.getString("verlauf", "[]"));
            JSONArray neu = new JSONArray();
            for (int i = 0; i < alt.length(); i++) {
                JSONArray p = alt.getJSONArray(i);
                // New points are only appended and pruning keeps order, so the list stays sorted
                // by time, which sturmPruefen relies on.
                if (t - p.getLong(0) <= HALTEN) neu.put(p);
            }
            JSONArray neuer = new JSONArray();
            // Stored as [time, hPa to two decimals, ruhe, whole-metre height or null]; 1013.256
            // hPa becomes 1013.26.
            neuer.put(t).put(Math.round(hPa * 100) / 100.0).put(ruhe)
                    .put(Double.isNaN(hMsl) ? JSONObject.NULL : Math.round(hMsl));
            neu.put(neuer);
            ab.edit().putString("verlauf", neu.toString()).putLong("letzte", t).apply();
            // The check sees the pruned list including the new point.
            sturmPruefen(ctx, neu, t);
        } catch (Exception ignored) {
        }
    }

    /**
     * Der Alarm: Abfall um mindestens {@link #STURM_HPA} hPa innerhalb der letzten drei Stunden,
     * höchstens alle sechs Stunden.
     */
    static void sturmPruefen(Context ctx, JSONArray verlauf, long t) {
        try {
            // Warnings can be turned off with the "sturm" setting, which defaults to on.
            if (!"an".equals(Einstellungen.p(ctx).getString("sturm", "an")))
                return;
            SharedPreferences ab = ablage(ctx);
            if (t - ab.getLong("alarm", 0) < 6 * 60 * 60 * 1000L)
                return; // nicht jede Viertelstunde warnen
            JSONArray vor = null, jetzt = null;
            for (int i = 0; i < verlauf.length(); i++) {
                JSONArray p = verlauf.getJSONArray(i);
                if (t - p.getLong(0) > 3 * 60 * 60 * 1000L) continue; // nur die letzten drei Stunden
                if (p.optInt(2, -1) == 0) continue; // Punkte in Bewegung auslassen
                // vor ends as the oldest and jetzt as the newest qualifying point. ruhe 1 and
                // unknown -1 both qualify.
                if (vor == null) vor = p;
                jetzt = p;
            }
            // Mindestens 100 Minuten zwischen erstem und letztem Punkt verlangen.
            if (vor == null || jetzt == vor || jetzt.getLong(0) - vor.getLong(0) < 100 * 60 * 1000L)
                return;
            // Meereshöhe beider Punkte korrigieren (1 hPa pro 8,3 m) – aber nur wenn beide eine haben; eine Mischung wäre nicht vergleichbar.
            double druckVor = vor.getDouble(1), druckJetzt = jetzt.getDouble(1);
            // Example: vor 1010.0 hPa at 100 m and jetzt 1005.0 hPa at 120 m become 1022.05 and
            // 1019.46. That is a fall of 2.59, so no warning, though the raw fall is 5.
            boolean hatV = !vor.isNull(3), hatJ = !jetzt.isNull(3);
            if (hatV && hatJ) {
                druckVor += vor.getDouble(3) / 8.3;
                druckJetzt += jetzt.getDouble(3) / 8.3;
            } else if (hatV != hatJ) return;
            double fall = druckVor - druckJetzt;
            if (fall < STURM_HPA) return;
            // The time is stored before melden, so a notification that melden cannot post still
            // blocks warnings for six hours.
            ab.edit().putLong("alarm", t).apply();
            // The fall is rounded to tenths, so 3.456 becomes 3.5. The span goes to tenths of an
            // hour: 150 minutes are 9,000,000 ms, and divided by 360,000 that gives 25, so 2.5.
            melden(ctx, Math.round(fall * 10) / 10.0,
                    Math.round((jetzt.getLong(0) - vor.getLong(0)) / 360000.0) / 10.0);
        } catch (Exception ignored) {
        }
    }

    static void melden(Context ctx, double fall, double stunden) {
        // Returns silently without a notification manager or, from API 33, without notification
        // permission.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        if (nm.getNotificationChannel(KANAL) == null)
            nm.createNotificationChannel(
                    new NotificationChannel(KANAL, "Wetter", NotificationManager.IMPORTANCE_HIGH));
        Intent oeffnen = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0x07, oeffnen,
                PendingIntent.FLAG_IMMUTABLE);
        // Fixed id 3 makes a newer warning replace one still shown; decimal points appear as
        // commas in the text.
        nm.notify(3, new Notification.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle("Wetter schlägt um")
                .setContentText("Luftdruck " + String.valueOf(fall).replace('.', ',')
                        + " hPa gefallen in " + String.valueOf(stunden).replace('.', ',')
                        + " Std. – Sturm oder Regen möglich.")
                .setStyle(new Notification.BigTextStyle().bigText("Der Luftdruck ist in "
                        + String.valueOf(stunden).replace('.', ',') + " Stunden um "
                        + String.valueOf(fall).replace('.', ',')
                        + " hPa gefallen. Das kündigt oft Sturm oder kräftigen Regen an."
                        + " Tarp abspannen, Sachen reinholen."))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }

    /** Sensor, aktueller Wert und Verlauf als JSON. */
    static String json(Context ctx) {
        // Gives sensor, jetzt only after a live reading (rounded to tenths), and verlauf; any
        // failure reports no sensor.
        try {
            JSONObject o = new JSONObject();
            o.put("sensor", hatSensor(ctx));
            if (!Float.isNaN(jetzt)) o.put("jetzt", Math.round(jetzt * 10) / 10.0);
            o.put("verlauf", new JSONArray(ablage(ctx).getString("verlauf", "[]")));
            return o.toString();
        } catch (Exception e) { return "{\"sensor\":false}"; }
    }
}
