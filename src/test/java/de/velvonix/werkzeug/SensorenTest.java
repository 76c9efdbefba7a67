/*
 * Tests sensor features with Robolectric shadows: pressure history and storm warnings, step
 * counting, altitude from a manual calibration or forecast pressure, battery drain estimates, and
 * the power-saving and Wi-Fi-only checks. Sensor readings are injected through ShadowSensorManager
 * and battery values through the BatteryManager shadow. Stored state is seeded straight into
 * preferences before the activity starts. Before every test the battery is set to 80 %, live
 * pressure measurement is switched off and the static Luftdruck.jetzt is cleared, so no test
 * inherits another's state.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorenTest {

    /**
     * One hour in milliseconds, used to place history points relative to now.
     */
    static final long STUNDE = 3600000L;
    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void akkuBei80() {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Luftdruck.live(app, false);
        Luftdruck.jetzt = Float.NaN;
    }

    /**
     * Registers a new sensor of the given type with the shadow manager, so getDefaultSensor and
     * listener registration can find it.
     */
    Sensor sensor(int art) {
        Sensor s = ShadowSensor.newInstance(art);
        shadowOf(sm).addSensor(s);
        return s;
    }

    /**
     * Delivers a single-value event to every listener registered for that sensor.
     */
    static void senden(ShadowSensorManager s, Sensor sensor, float wert) {
        s.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{wert}).build(), sensor);
    }

    @Test
    public void luftdruckJobMisstMerktSchritteUndWarntVorSturm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION);
        Sensor druck = sensor(Sensor.TYPE_PRESSURE), schritt = sensor(Sensor.TYPE_STEP_COUNTER);
        long jetzt = System.currentTimeMillis();
        // Seeds one point 165 minutes old at 1015 hPa, flag 1 and no altitude. The injected 1010
        // then gives a 5.0 hPa fall over about 2.75 hours, which the text starts as "2,".
        Luftdruck.ablage(app).edit().putString("verlauf", "[[" + (jetzt - 165 * 60000L) + ",1015,1,null]]").commit();
        // A stored total of 100 and a last counter of 4800 mean the injected counter of 5000 adds
        // 200 steps.
        app.getSharedPreferences("schritte", Context.MODE_PRIVATE).edit().putLong("gesamt", 100)
                .putLong("letzter", 4800).commit();
        MainActivity a = MainActivityTest.starten(null);

        ShadowSensorManager s = shadowOf(sm);
        // Waits up to two seconds until listeners for both sensors are registered; events sent
        // earlier would reach nobody.
        for (int i = 0; i < 100 && s.getListeners().size() < 2; i++) Thread.sleep(20);
        senden(s, druck, 1010f);
        senden(s, schritt, 5000f);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The storm warning is expected under notification id 3.
        SendungenTest.warten(() -> shadowOf(nm).getNotification(3) != null);
        Notification n = shadowOf(nm).getNotification(3);
        assertNotNull(n);
        assertEquals("Wetter schlägt um", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Luftdruck 5,0 hPa gefallen in 2,"));
        MainActivity.GYAOApp b = MainActivityTest.bruecke(a);
        JSONArray verlauf = new JSONObject(b.luftdruck()).getJSONArray("verlauf");
        // Index 1 is the new reading, appended after the seeded point.
        assertEquals(1010.0, verlauf.getJSONArray(1).getDouble(1), 0.001);
        // Der erste Tag beginnt beim gemerkten Stand; dazu kommen 200 Schritte.
        assertEquals(200, new JSONObject(b.schritte()).getInt("heute"));
        // Reset as the first step of a new day: the day before goes to the history first.
        app.getSharedPreferences("schritte", Context.MODE_PRIVATE).edit().putString("tag", VorraeteTest.inTagen(-1)).commit();
        b.schritteHeuteNull();
        JSONObject stand = new JSONObject(b.schritte());
        assertEquals(200, stand.getInt("gestern"));
        assertEquals(0, stand.getInt("heute"));
    }

    @Test
    public void sturmRegeln() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long t = System.currentTimeMillis();
        // In Bewegung gemessene Punkte zählen nicht, ebenso wenig ein Abfall unter drei hPa.
        Luftdruck.sturmPruefen(app, new JSONArray("[[" + (t - 2 * STUNDE) + ",1020,0,null],[" + (t - STUNDE - 1)
                + ",1016,1,null],[" + t + ",1014,1,null]]"), t);
        // Zu kurzer Zeitraum (unter 100 Minuten).
        Luftdruck.sturmPruefen(app, new JSONArray("[[" + (t - 90 * 60000L) + ",1020,1,null],[" + t + ",1010,1,null]]"), t);
        // Höhenwechsel: 100 m abwärts erklären 12 hPa mehr Druck; gleicher Druck dabei ist ein Fall.
        Luftdruck.sturmPruefen(app, new JSONArray("[[" + (t - 2 * STUNDE) + ",1000,1,200],[" + t + ",1012,1,100]]"), t);
        // None of the three histories above may raise a notification, so one check after all three
        // is enough.
        assertEquals(0, shadowOf(nm).size());
        // This is the same descent from 200 m to 100 m, but with pressure unchanged, so it warns.
        Luftdruck.sturmPruefen(app, new JSONArray("[[" + (t - 2 * STUNDE) + ",1000,1,200],[" + t + ",1000,1,100]]"), t);
        assertEquals(1, shadowOf(nm).size());
        // Höchstens alle sechs Stunden.
        nm.cancelAll();
        // The check runs one minute after the warning just sent, so a 10 hPa fall in two hours
        // that would otherwise warn stays silent.
        Luftdruck.sturmPruefen(app, new JSONArray("[[" + (t - 2 * STUNDE) + ",1020,1,null],[" + t + ",1010,1,null]]"), t + 60000);
        assertEquals(0, shadowOf(nm).size());
        // Ein defekter Sensor wird nicht gemerkt.
        Luftdruck.merken(app, 200f, 1, Double.NaN);
        assertFalse(Luftdruck.ablage(app).contains("verlauf"));
    }

    @Test
    public void hoeheMitHandEichungUndWetterdruck() throws Exception {
        sensor(Sensor.TYPE_PRESSURE);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        // Ohne Messwert startet die Abfrage die Live-Messung.
        assertTrue(new JSONObject(b.hoehe()).isNull("hoehe"));
        assertFalse(b.hoeheSetzen(500));
        senden(shadowOf(sm), sm.getDefaultSensor(Sensor.TYPE_PRESSURE), 955f);
        // Once 955 hPa has been read, 9001 m is refused while 500 m is accepted.
        assertFalse(b.hoeheSetzen(9001));
        assertTrue(b.hoeheSetzen(500));
        JSONObject h = new JSONObject(b.hoehe());
        assertEquals("hand", h.getString("quelle"));
        assertEquals(500, h.getInt("hoehe"));
        // Eine alte Eichung verliert gegen einen frischen Wetterdruck.
        Hoehe.ablage(app).edit().putLong("zeit", System.currentTimeMillis() - 10 * STUNDE).commit();
        Vorhersage.ablage(app).edit().putString("json", "{\"zeit\":" + System.currentTimeMillis()
                + ",\"daten\":{\"jetzt\":{\"pmsl\":1013.25}}}").commit();
        h = new JSONObject(b.hoehe());
        assertEquals("wetter", h.getString("quelle"));
        assertEquals(15, h.getInt("genau"));
        // Switches live measurement off again, since the hoehe query started it.
        Luftdruck.live(app, false);
    }

    @Test
    public void akkuVerbrauchRestzeitUndLaden() throws Exception {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_200_000);
        long t = System.currentTimeMillis();
        JSONArray werte = new JSONArray();
        // Writes six hourly points, from 92 % six hours ago down to 82 % one hour ago, none
        // charging: 2 % per hour. The current 80 % adds a seventh point and leaves 40 hours, shown
        // as about 2 days.
        for (int i = 6; i >= 1; i--) werte.put(new JSONArray().put(t - i * STUNDE).put(80 + 2 * i).put(0));
        Akku.ablage(app).edit().putString("werte", werte.toString()).putLong("letzte", t - STUNDE).commit();
        // The shadow charge counter of 3,200,000 µAh at 80 % gives 3,200,000 / 0.8 = 4,000,000
        // µAh, so "kapazitaet" is 4000 mAh.
        JSONObject j = new JSONObject(MainActivityTest.bruecke(MainActivityTest.starten(null)).akku());
        assertEquals(2.0, j.getDouble("proStunde"), 0.001);
        assertEquals(40.0, j.getDouble("stunden"), 0.001);
        assertEquals(4000, j.getInt("kapazitaet"));
        assertEquals(7, j.getJSONArray("werte").length());
        assertEquals("80 % · ca. 2 Tage", Akku.kurz(app));
        // A sticky charging broadcast replaces the remaining time in the short text with the
        // charging note.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("80 % · lädt", Akku.kurz(app));
        // Laden, Lücken über drei Stunden und zu wenig Daten zählen nicht.
        long h = STUNDE;
        // Only the drops from 0 to 1 h (1 %) and from 8 to 9 h (2 %) are kept, which gives 3 %
        // over 2 h, or 1.5. The pairs around the charging point and the five-hour gap are skipped.
        assertEquals(1.5, Akku.verbrauch(new JSONArray("[[0,90,0],[" + h + ",89,0],[" + 2 * h + ",95,1],[" + 3 * h
                + ",94,0],[" + 8 * h + ",90,0],[" + 9 * h + ",88,0]]"), 0), 0.001);
        // A single falling pair is too little data and gives NaN.
        assertTrue(Double.isNaN(Akku.verbrauch(new JSONArray("[[0,90,0],[" + h + ",88,0]]"), 0)));
    }

    @Test
    public void stromSparenUndNurWlan() throws Exception {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        MainActivity.GYAOApp b = MainActivityTest.bruecke(MainActivityTest.starten(null));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // At 20 % "sparen" is true, and capabilities without NOT_METERED mean the network does not
        // count as Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        JSONObject s = new JSONObject(b.strom());
        assertTrue(s.getBoolean("sparen"));
        assertFalse(s.getBoolean("wlan"));
        assertFalse(b.nurWlanOk());
        NetworkCapabilities wlan = ShadowNetworkCapabilities.newInstance();
        shadowOf(wlan).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wlan);
        assertTrue(b.nurWlanOk());
        // While charging, saving is off even at 20 %, unless the "sparen" setting is on.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertFalse(Strom.sparen(app));
        Einstellungen.p(app).edit().putString("sparen", "an").commit();
        assertTrue(Strom.sparen(app));
    }
}
