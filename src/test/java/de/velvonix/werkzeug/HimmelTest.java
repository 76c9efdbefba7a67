/*
 * Tests the sky notices: the ISS pass alarm and its notification, the aurora check against a Kp
 * threshold, and the once-per-evening clear-night notice. The ISS test hands passes to the bridge
 * and fires the resulting alarm. The aurora test feeds Kp values into the local service's KP list
 * at a position chosen to be in darkness. The clear-night tests fix the zone to UTC and set
 * Robolectric's clock through greenwich; each restores the previous default zone in a finally
 * block so later tests are not affected.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.os.SystemClock;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HimmelTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the action "himmel-iss", or
     * null when none is left. Alarms without an operation are skipped.
     */
    ShadowAlarmManager.ScheduledAlarm issAlarm(ShadowAlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (a.operation != null && "himmel-iss".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    @Test
    public void issUeberflugAusDerSeiteWirdZehnMinutenVorherGemeldet() throws Exception {
        // Exact alarms are allowed so the app can schedule the pass notice for an exact time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        MainActivity a = MainActivityTest.starten(null);
        // The pass that should be reported starts 30 minutes from now. A later pass with "melden"
        // set to false is listed first, to check that it is ignored.
        long t = System.currentTimeMillis() + 30 * Himmel.MIN;
        MainActivityTest.bruecke(a).himmelPaesse("[{\"t\":" + (t + 3600000L) + ",\"melden\":false},{\"t\":" + t
                + ",\"e\":" + (t + 6 * Himmel.MIN) + ",\"melden\":true,\"a0\":225,\"h\":40.4,\"am\":180,\"a1\":90}]");
        ShadowAlarmManager.ScheduledAlarm alarm = issAlarm(am);
        // The alarm should be set 10 minutes before the pass, at t − 10 min.
        assertEquals(t - 10 * Himmel.MIN, alarm.getTriggerAtMs());

        am.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(61);
        assertNotNull(n);
        // The alarm fires while real time is still close to when the test started, and the
        // remaining time may be rounded either way, so both 29 and 30 minutes are accepted.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).matches("ISS in (29|30) Minuten"));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Ab " + Wecker.uhr(t) + " im Südwesten, bis 40° hoch im Süden, verschwindet "
                + Wecker.uhr(t + 6 * Himmel.MIN) + " im Osten."));
        // Tapping the notice should reopen the app with the "himmel" extra set.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("himmel", false));
        // Gemeldet; der andere Überflug will keine Meldung, also ist nichts mehr geplant.
        assertNull(issAlarm(am));
    }

    @Test
    public void polarlichtJobMeldetKpUeberDerSchwelleBeiNacht() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long jetzt = System.currentTimeMillis();
        // Local midnight at latitude 55 (Kp threshold 5): the sun is below −10° in every season.
        double lon = ((-(jetzt % 86400000L) / 240000.0) % 360 + 540) % 360 - 180;
        Einstellungen.p(app).edit().putFloat("lat", 55f).putFloat("lon", (float) lon).commit();
        // Each entry is a time and a Kp value.
        dienste.Dienste.KP.add(new double[] {jetzt, 4.5});
        MainActivityTest.netz(app);
        MainActivityTest.starten(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait gives the aurora job, started with the app, time to run before the test checks
        // that it stayed quiet.
        Thread.sleep(1500);
        // 4.5 is below 5 − 0.34, so the start's run stays quiet.
        assertNull(shadowOf(nm).getNotification(63));
        dienste.Dienste.KP.add(new double[] {jetzt, 4.7});
        // 4.7 is above the threshold of 4.66, so calling the check directly should post
        // notification 63.
        Himmel.polarPruefen(app);
        Notification n = shadowOf(nm).getNotification(63);
        assertNotNull(n);
        assertEquals("Polarlicht möglich – jetzt", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Kp 4,7, bei dir reicht ab Kp 5."));
    }

    /** Greenwich in UTC at the given time on Robolectric's clock, which the app's classes read in the clear-night tests. */
    TimeZone greenwich(long jetzt) {
        // The previous default zone is returned so the caller can restore it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(jetzt);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Latitude 51.5 on the zero meridian; with the zone set to UTC, local clock time matches
        // UTC.
        Einstellungen.p(app).edit().putFloat("lat", 51.5f).putFloat("lon", 0f).commit();
        return zone;
    }

    /** The app's clock is Robolectric's here, set to 20:00 UTC on 29 January 2025, the evening of a new moon. */
    @Test
    @Config(instrumentedPackages = "de.velvonix.werkzeug")
    public void klareNachtWirdAbendsEinmalGemeldet() throws Exception {
        long jetzt = 1738180800000L;
        TimeZone zone = greenwich(jetzt);
        try {
            JSONArray stunden = new JSONArray();
            // Only the first three hours have 10 % cloud and the rest have 60 %. So the expected
            // best window is 20–23 Uhr, covering the clear hours 20, 21 and 22.
            for (int h = 0; h < 24; h++) stunden.put(new JSONObject().put("t", jetzt + h * Himmel.STUNDE).put("wolken", h < 3 ? 10 : 60));
            Vorhersage.ablegen(app, 51.5, 0, new JSONObject().put("stunden", stunden));
            // Started without the web services: this sandbox would load them a second time, and the job needs none.
            Robolectric.buildActivity(MainActivity.class).setup();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            SendungenTest.warten(() -> shadowOf(nm).getNotification(62) != null);
            Notification n = shadowOf(nm).getNotification(62);
            assertEquals("Klare Nacht", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Heute Nacht siehst du die Sterne gut, am besten 20–23 Uhr. kaum Wolken, kein Mond.",
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Before 17 o'clock nothing is decided; a gap in the forecast ends the evening without a notice, once a day. */
    @Test
    @Config(instrumentedPackages = "de.velvonix.werkzeug")
    public void klareNachtRaetNichtUndEntscheidetEinmalAmTag() throws Exception {
        long abend = 1738267200000L; // 30 January 2025, 20:00 UTC
        // The clock starts four hours before the evening, at 16:00, which is before the 17 o'clock
        // cut-off.
        TimeZone zone = greenwich(abend - 4 * Himmel.STUNDE);
        try {
            JSONArray stunden = new JSONArray().put(new JSONObject().put("t", abend).put("wolken", 0));
            Vorhersage.ablegen(app, 51.5, 0, new JSONObject().put("stunden", stunden));
            Himmel.klarPruefen(app, false);
            // Before 17 o'clock no day is recorded as decided.
            assertEquals("", Himmel.p(app).getString("klarTag", ""));

            SystemClock.setCurrentTimeMillis(abend);
            Vorhersage.ablegen(app, 51.5, 0, new JSONObject().put("stunden", stunden));
            // At 20:00 the forecast holds only one hour, so the evening is decided without a
            // notice and klarTag is set to that day.
            Himmel.klarPruefen(app, false);
            assertEquals("2025-01-30", Himmel.p(app).getString("klarTag", ""));
            for (int h = 1; h < 24; h++) stunden.put(new JSONObject().put("t", abend + h * Himmel.STUNDE).put("wolken", 0));
            Vorhersage.ablegen(app, 51.5, 0, new JSONObject().put("stunden", stunden));
            // With a full night now forecast clear, another check on the same day must still post
            // nothing, because klarTag already marks the day as decided.
            Himmel.klarPruefen(app, false);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(nm).getNotification(62));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
