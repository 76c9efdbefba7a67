/*
 * Computes barometric altitude from the current pressure sensor reading and a reference sea-level
 * pressure p0. p0 is calibrated from a hand-entered altitude or a recent GPS sea-level altitude,
 * and stored with its source and time. json chooses between the stored calibration, the forecast's
 * sea-level pressure and the standard 1013.25 hPa. It picks whichever has the smallest estimated
 * error in metres, where the error grows by 3 m for each hour of age. It then reports the altitude
 * computed by TourRechnen.hoehe.
 */
package de.velvonix.werkzeug;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONObject;

/**
 * Barometrische Höhe aus dem Luftdruck und ihr Bezugsdruck p0.
 */
final class Hoehe {

    private Hoehe() {
    }

    /** Ablage für Bezugsdruck p0, seine Quelle und Zeit. */
    static SharedPreferences ablage(Context context) {
        return context.getSharedPreferences("hoehe", Context.MODE_PRIVATE);
    }

    static boolean merken(Context context, double p0, String quelle) {
        // Values that are NaN or outside 850–1100 hPa are ignored and give false, so a bad
        // calibration keeps the previous one.
        if (Double.isNaN(p0) || p0 < 850 || p0 > 1100) return false;
        ablage(context).edit().putFloat("p0", (float) p0).putLong("zeit", System.currentTimeMillis())
                .putString("quelle", quelle).apply();
        return true;
    }

    /** Von Hand gesetzter Bezugsdruck, wenn er nicht älter als maxAlterMillis ist, sonst NaN. */
    static double p0Hand(Context context, long maxAlterMillis) {
        SharedPreferences prefs = ablage(context);
        // Only a calibration with source "hand" counts; a GPS calibration yields NaN.
        if (!"hand".equals(prefs.getString("quelle", "")) || !prefs.contains("p0")) {
            return Double.NaN;
        }
        if (System.currentTimeMillis() - prefs.getLong("zeit", 0) > maxAlterMillis) {
            return Double.NaN;
        }
        return prefs.getFloat("p0", 1013.25F);
    }

    /** Letzter Sensorwert; fehlt er, wird der Sensor gestartet. */
    static double druck(Context context) {
        // The current value is returned even when it is NaN, and the sensor is started only as a
        // side effect. The first call therefore still gets NaN.
        float p = Luftdruck.jetzt;
        if (Float.isNaN(p)) Luftdruck.live(context, true);
        return p;
    }

    // Angenommene Drift der Höhe in m je Stunde seit der Eichung.
    private static final double DRIFT = 3.0;

    /** Eicht p0 mit einer von Hand eingegebenen Höhe in Metern. */
    static boolean setzen(Context context, double hoeheM) {
        double p = druck(context);
        // A manual altitude is accepted only from −500 to 9000 m, and a pressure reading must be
        // present.
        if (Double.isNaN(p) || hoeheM < -500 || hoeheM > 9000) return false;
        return merken(context, TourRechnen.p0(p, hoeheM), "hand");
    }

    /**
     * Eicht p0 mit der GPS-Höhe über dem Meeresspiegel (ab API 34), wenn eine
     * höchstens zwei Minuten alte Position vorliegt.
     */
    static boolean gps(Context context) {
        double p = druck(context);
        if (Double.isNaN(p) || Build.VERSION.SDK_INT < 34) return false;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        Location beste = null;
        try {
            // Picks the newest fix that carries a sea-level altitude among the enabled providers.
            for (String name : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(name);
                if (l != null && l.hasMslAltitude()
                        && (beste == null || l.getTime() > beste.getTime())) beste = l;
            }
        } catch (SecurityException e) {
            return false;
        }
        if (beste == null) return false;
        // Fixes older than two minutes are rejected.
        if (System.currentTimeMillis() - beste.getTime() > 120_000L) return false;
        // Ohne Genauigkeitsangabe gelten 10 m; ungenauer als 20 m wird verworfen.
        float genau = beste.hasMslAltitudeAccuracy() ? beste.getMslAltitudeAccuracyMeters() : 10F;
        if (genau > 20) return false;
        double p0m = TourRechnen.p0(p, beste.getMslAltitudeMeters());
        if (!merken(context, p0m, "gps")) return false;
        // The GPS accuracy is stored so that json can weight this calibration.
        ablage(context).edit().putFloat("gpsGenau", genau).apply();
        return true;
    }

    /** Meeresspiegeldruck und Abrufzeit aus der gespeicherten Vorhersage, sonst null. */
    static double[] wetter(Context context) {
        try {
            JSONObject bericht = new JSONObject(Vorhersage.ablage(context).getString("json", "{}"));
            JSONObject jetzt = bericht.optJSONObject("daten") == null
                    ? null : bericht.getJSONObject("daten").optJSONObject("jetzt");
            if (jetzt == null) return null;
            // Das erste vorhandene Feld zählt.
            for (String feld : new String[]{"pmsl", "druck", "luftdruck"}) {
                if (!jetzt.has(feld)) continue;
                double p = jetzt.optDouble(feld, Double.NaN);
                // The first field present decides. If its value is out of range, the result is
                // null even if a later field would be valid.
                if (Double.isNaN(p) || p < 900 || p > 1100) return null;
                // Returns the pressure together with the forecast's own fetch time.
                return new double[]{p, bericht.optLong("zeit", 0)};
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Höhe, Druck und Bezugsdruck als JSON. p0 kommt aus der genauesten Quelle:
     * gespeicherte Eichung, Wetterdruck oder Standarddruck 1013,25 hPa. Die
     * Genauigkeit in Metern wird mit dem Alter der Quelle schlechter.
     */
    static String json(Context context) {
        try {
            JSONObject ausgabe = new JSONObject();
            boolean sensor = Luftdruck.hatSensor(context);
            ausgabe.put("sensor", sensor);
            // Without a sensor, only {"sensor":false} is returned.
            if (!sensor) return ausgabe.toString();
            double p = druck(context);
            // The altitude is null until the sensor has delivered a first value.
            if (Double.isNaN(p)) return ausgabe.put("hoehe", JSONObject.NULL).toString();
            long jetzt = System.currentTimeMillis();
            double p0 = TourRechnen.P0;
            long zeit = 0;
            String q = "standard";
            // Gespeicherte Eichung gilt, solange sie genauer als der Standard (150 m) ist.
            SharedPreferences eichung = ablage(context);
            double bestand = 150;
            if (eichung.contains("p0")) {
                String frischQuelle = eichung.getString("quelle", "hand");
                long frischAlter = Math.max(0, jetzt - eichung.getLong("zeit", 0));
                // A hand calibration starts with 2 m of error. A GPS calibration starts with its
                // stored accuracy, at least 5 m and 10 m if none was stored. A missing source
                // counts as hand.
                double frischGenauigkeit = "gps".equals(frischQuelle)
                        ? Math.max(5F, eichung.getFloat("gpsGenau", 10F)) : 2.0;
                // A hand calibration 10 hours old has an error of 2 + 30 = 32 m. After about 49
                // hours the error passes 150 m, and the standard pressure takes over.
                double frischPenalty = frischAlter * DRIFT / 3_600_000.0;
                double frisch = frischGenauigkeit + frischPenalty;
                if (frisch < 150) {
                    bestand = frisch;
                    p0 = eichung.getFloat("p0", 1013.25F);
                    zeit = eichung.getLong("zeit", 0);
                    q = frischQuelle;
                }
            }
            // Wetterdruck gilt mit 15 m Grundfehler, wenn er damit genauer ist.
            double[] wetter = wetter(context);
            if (wetter != null) {
                // Forecast pressure 2 hours old has an error of 15 + 6 = 21 m and beats the 32 m
                // hand calibration above. A fetch time of 0 makes the error huge, so that forecast
                // is never chosen.
                double wetterFehler = 15 + Math.max(0, jetzt - (long) wetter[1])
                        * DRIFT / 3_600_000.0;
                if (wetterFehler < bestand) {
                    bestand = wetterFehler;
                    p0 = wetter[0];
                    zeit = (long) wetter[1];
                    q = "wetter";
                }
            }
            // The altitude is rounded to whole metres and the pressures to 0.1 hPa.
            ausgabe.put("hoehe", (int) Math.round(TourRechnen.hoehe(p, p0)))
                    .put("druck", Math.round(p * 10) / 10.0)
                    .put("p0", Math.round(p0 * 10) / 10.0)
                    .put("quelle", q)
                    .put("seit", zeit)
                    .put("genau", (int) Math.round(Math.min(bestand, 200)));
            return ausgabe.toString();
        } catch (Exception e) {
            // Any exception is reported as if no sensor were present.
            return "{\"sensor\":false}";
        }
    }
}
