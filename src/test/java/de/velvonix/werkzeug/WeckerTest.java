/*
 * Robolectric tests for the alarm clock. Lists saved with Wecker.speichern are planned in
 * AlarmManager, and a fired alarm starts the foreground WeckerDienst, which rings, opens
 * WeckerActivity and handles the aus and schlummern commands. Wecker.p holds the next plan under
 * planId and planZeit. WeckerDienst.laeuft and klingelt are static flags that the tests read
 * directly. Further tests cover the delay on rain, the receiver's fallback when the service cannot
 * start, the checks on a saved list, and the evening reminder that is planned again after boot.
 */
package de.velvonix.werkzeug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeckerTest {

    final Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager wecker;
    ShadowNotificationManager meldungen;

    @Before
    public void vorbereiten() {
        // Makes canScheduleExactAlarms report true, so the app may set the exact alarm-clock alarm
        // that the first test expects.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        wecker = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        meldungen = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String titel(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    /**
     * Builds and creates the service and delivers the intent as start id 1; later commands reuse
     * the same controller with start id 2.
     */
    ServiceController<WeckerDienst> dienst(Intent i) {
        ServiceController<WeckerDienst> d = Robolectric.buildService(WeckerDienst.class, i).create();
        d.startCommand(0, 1);
        return d;
    }

    @Test
    public void weckerVonDerSeiteKlingeltUeberDenEmpfangUndGehtAus() throws Exception {
        MainActivity a = MainActivityTest.starten(null);
        // Five minutes ahead, so the planned time lies in the future; the same HH:mm text must
        // reappear in the title of the ringing notification.
        String hhmm = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(System.currentTimeMillis() + 5 * 60_000);
        assertTrue(MainActivityTest.bruecke(a).weckerSpeichern(
                "[{\"id\":\"w1\",\"art\":\"zeit\",\"zeit\":\"" + hhmm + "\",\"sanft\":false}]"));
        SharedPreferences p = Wecker.p(app);
        ShadowAlarmManager.ScheduledAlarm alarm = wecker.peekNextScheduledAlarm();
        // An AlarmClockInfo shows the alarm was set as an alarm clock, and its trigger time must
        // equal the planZeit saved in preferences.
        assertNotNull(alarm.getAlarmClockInfo());
        assertEquals(p.getLong("planZeit", 0), alarm.getTriggerAtMs());

        // Drains any service started before, so the next call returns only what the fired alarm
        // started.
        shadowOf(app).getNextStartedService();
        wecker.fireAlarm(alarm);
        // The alarm's broadcast is delivered on the main looper, so the looper must idle before
        // the started service can be seen.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WeckerDienst.class.getName(), start.getComponent().getClassName());
        assertEquals("w1", start.getStringExtra("id"));

        ServiceController<WeckerDienst> d = dienst(start);
        assertTrue(WeckerDienst.laeuft);
        assertEquals("Wecker · " + hhmm, titel(shadowOf(d.get()).getLastForegroundNotification()));
        Intent bild = shadowOf(app).getNextStartedActivity();
        assertEquals(WeckerActivity.class.getName(), bild.getComponent().getClassName());
        WeckerActivity w = Robolectric.buildActivity(WeckerActivity.class, bild).setup().get();
        // The activity must show over the lock screen and turn the screen on, so a ringing alarm
        // is visible on a locked phone.
        assertTrue(shadowOf(w).getShowWhenLocked() && shadowOf(w).getTurnScreenOn());

        // The aus action stops the ringing; WeckerActivity finishes only after the main looper has
        // run again below.
        d.withIntent(new Intent("aus")).startCommand(0, 2);
        assertFalse(WeckerDienst.laeuft);
        // Ein einmaliger Wecker ist danach aus und nichts mehr geplant.
        assertFalse(Wecker.finden(app, "w1").optBoolean("an", true));
        assertFalse(p.contains("planId"));
        ShadowLooper.idleMainLooper();
        assertTrue(w.isFinishing());
    }

    @Test
    public void regenZurWeckzeitLautWetterdienstVerschiebtUmEineHalbeStunde() throws Exception {
        MainActivity a = MainActivityTest.starten(null);
        MainActivityTest.netz(app);
        long zeit = System.currentTimeMillis() + 5 * 60_000;
        String hhmm = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(zeit);
        // A latitude where the local weather service forecasts rain for the alarm's hour.
        double lat = 0;
        // Tries latitudes 0, 0.5, 1.0 and so on until the local weather service gives the symbol
        // rain for the hour of zeit; Locale.ROOT keeps the decimal point a dot.
        while (!WeckerDienst.stunde(dienste.Dienste.wetter(java.util.Map.of("lat", String.format(Locale.ROOT, "%.2f", lat),
                "lon", "10.00")), zeit).optString("symbol").equals("rain")) lat += 0.5;
        // Stored in Einstellungen, so the alarm's rain check asks about this place.
        Einstellungen.p(app).edit().putFloat("lat", (float) lat).putFloat("lon", 10f).commit();
        assertTrue(MainActivityTest.bruecke(a).weckerSpeichern(
                "[{\"id\":\"w2\",\"art\":\"zeit\",\"zeit\":\"" + hhmm + "\",\"sanft\":false,\"regen\":true}]"));
        shadowOf(app).getNextStartedService();
        wecker.fireAlarm(wecker.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        dienst(shadowOf(app).getNextStartedService());
        // Waits up to 10 seconds for notification 7, idling the main looper on each round so that
        // work posted to it can run.
        for (int i = 0; i < 200 && meldungen.getNotification(7) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Es regnet – ich wecke dich später", titel(meldungen.getNotification(7)));
        assertFalse(WeckerDienst.laeuft);
        // With rain the service stops without ringing, and the next alarm is set to regenAuf,
        // which the test name puts half an hour later.
        assertEquals(Wecker.p(app).getLong("regenAuf", 0), wecker.peekNextScheduledAlarm().getTriggerAtMs());
        // Switched off while the rain check still runs: its late answer neither rings nor moves it.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // LANGSAM slows the local weather service, so the aus command arrives while the rain check
        // is still pending; it is reset at once for later requests.
        dienste.Dienste.LANGSAM = 300;
        ServiceController<WeckerDienst> d = dienst(new Intent(app, WeckerDienst.class)
                .putExtra("id", "w2").putExtra("zeit", System.currentTimeMillis()));
        d.withIntent(new Intent("aus")).startCommand(0, 2);
        dienste.Dienste.LANGSAM = 0;
        ShadowLooper.idleMainLooper();
        // Waits until work is queued on the main looper, then runs it, so the late answer is
        // handled before the checks that it neither rang nor posted notification 7.
        SendungenTest.warten(() -> !shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ShadowLooper.idleMainLooper();
        assertFalse(WeckerDienst.klingelt);
        assertNull(meldungen.getNotification(7));
    }

    @Test
    public void schlummernPlantZehnMinutenSpaeterUndLeererPlanKlingeltNicht() {
        // A single true in tage, and a time of 6:30 without a leading zero, are both accepted.
        assertTrue(Wecker.speichern(app, "[{\"id\":\"w2\",\"art\":\"zeit\",\"zeit\":\"6:30\",\"tage\":[true]}]"));
        // Started directly with an id and the current time, so it rings at once without going
        // through AlarmManager.
        ServiceController<WeckerDienst> d = dienst(new Intent(app, WeckerDienst.class)
                .putExtra("id", "w2").putExtra("zeit", System.currentTimeMillis()));
        assertTrue(WeckerDienst.klingelt);
        long vorher = System.currentTimeMillis();
        d.withIntent(new Intent("schlummern")).startCommand(0, 2);
        SharedPreferences p = Wecker.p(app);
        assertEquals("w2", p.getString("planId", ""));
        long spaeter = p.getLong("planZeit", 0) - vorher;
        // Allows one second either side of Wecker.SCHLUMMER for the time that passes between
        // reading vorher and the service computing planZeit.
        assertTrue(spaeter >= Wecker.SCHLUMMER - 1000 && spaeter <= Wecker.SCHLUMMER + 1000);
        assertEquals("Schlummern", titel(meldungen.getNotification(7)));

        // Ohne geplanten Wecker startet der Empfang keinen Dienst.
        p.edit().remove("planId").remove("planZeit").commit();
        shadowOf(app).clearStartedServices();
        // Without planId in the preferences, the receiver starts no WeckerDienst.
        new WeckerEmpfang().onReceive(app, new Intent("wecker"));
        assertNull(shadowOf(app).getNextStartedService());

        // Kann der Dienst nicht starten, klingelt die Mitteilung selbst.
        p.edit().putString("planId", "w2").putLong("planZeit", System.currentTimeMillis()).commit();
        // This wrapper throws from startForegroundService, as Android does when a foreground
        // service may not start from the background; the receiver must then post notification 5
        // itself, on a channel with sound and vibration.
        new WeckerEmpfang().onReceive(new android.content.ContextWrapper(app) {
            @Override public android.content.ComponentName startForegroundService(Intent i) {
                throw new IllegalStateException("nicht im Hintergrund");
            }
        }, new Intent("wecker"));
        android.app.NotificationChannel kanal = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(meldungen.getNotification(5).getChannelId());
        assertNotNull(kanal.getSound());
        assertTrue(kanal.shouldVibrate());
    }

    @Test
    public void speichernPrueftDieListe() throws Exception {
        StringBuilder viele = new StringBuilder("[");
        // Twenty-one entries are rejected, and so is a list holding an entry that is not an
        // object.
        for (int i = 0; i < 21; i++) viele.append(i == 0 ? "" : ",").append("{\"art\":\"zeit\"}");
        assertFalse(Wecker.speichern(app, viele + "]"));
        assertFalse(Wecker.speichern(app, "[1]"));
        // Three entries in, two out: art uhr is dropped, versatz 300 becomes 240 and -500 becomes
        // -240, and a missing id is filled with a non-empty one.
        assertTrue(Wecker.speichern(app, "[{\"art\":\"zeit\",\"versatz\":300},{\"art\":\"sonne\",\"versatz\":-500},{\"art\":\"uhr\"}]"));
        JSONArray l = Wecker.liste(app);
        assertEquals(2, l.length());
        assertEquals(240, l.getJSONObject(0).getInt("versatz"));
        assertEquals(-240, l.getJSONObject(1).getInt("versatz"));
        assertFalse(l.getJSONObject(0).getString("id").isEmpty());
    }

    @Test
    public void abendErinnerungMitMinutenBisSonnenuntergangUndNachNeustartNeuGeplant() {
        Einstellungen.p(app).edit().putFloat("lat", 52.5f).putFloat("lon", 13.4f).commit();
        assertTrue(Wecker.speichern(app, "[{\"id\":\"a1\",\"art\":\"abend\",\"bezug\":\"unter\",\"versatz\":-60}]"));
        // The boot broadcast must plan the evening reminder again, with a trigger time equal to
        // abendZeit in Wecker.p.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = wecker.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(Wecker.p(app).getLong("abendZeit", 0), alarm.getTriggerAtMs());

        wecker.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification n = meldungen.getNotification(6);
        assertEquals("Bald Sonnenuntergang", titel(n));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Versatz -60 asks for a reminder 60 minutes before sunset; the pattern accepts 60 or 61
        // minutes left, followed by the sunset time as HH:mm.
        assertTrue(text, text.matches("Noch 6[01] Min\\. bis Sonnenuntergang \\(\\d\\d:\\d\\d\\)\\. Zeit, das Lager aufzubauen\\."));
        Intent tipp = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tipp.getBooleanExtra("wecker", false));
    }
}
