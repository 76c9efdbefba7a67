/*
 * Runs a foreground service that stays alive while temperature recording is switched on, and shows
 * the latest sensor reading in its ongoing notification. starten and anhalten store the
 * "aufzeichnen" flag in Ruuvi.ablage, then start or stop the service. weiter restarts the service
 * only when recording is wanted and permitted, at least one sensor is known and the service is not
 * already running. onStartCommand moves the service to the foreground and calls Ruuvi.hoeren with
 * "dienst" and true; onDestroy makes the same call with false. meldung builds the notification
 * with an open action and a stop button, and anzeigen replaces it at most every 30 seconds.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/** Vordergrunddienst, der während der Temperaturaufzeichnung auf die Sensoren hört. */
public class RuuviDienst extends Service {

    static final String KANAL = "temperatur";
    private static final int NR = 9;

    /**
     * Set only after startForeground succeeded and cleared in onDestroy; volatile so reads from
     * other threads see the latest write and weiter does not start a second instance.
     */
    static volatile boolean laeuft;
    private static long zuletzt;

    static void starten(Context c) {
        // The flag is saved before the permission check, so the wish to record persists even when
        // the service cannot start yet.
        Ruuvi.ablage(c).edit().putBoolean("aufzeichnen", true).apply();
        if (!Ruuvi.darf(c)) return;
        c.startForegroundService(new Intent(c, RuuviDienst.class));
    }

    static void anhalten(Context c) {
        Ruuvi.ablage(c).edit().putBoolean("aufzeichnen", false).apply();
        c.stopService(new Intent(c, RuuviDienst.class));
    }

    /** Startet den Dienst wieder, wenn die Aufzeichnung laufen soll und Sensoren bekannt sind. */
    static void weiter(Context c) {
        if (Ruuvi.aufzeichnen(c) && Ruuvi.darf(c) && Ruuvi.sensoren(c).length() > 0 && !laeuft) {
            // Start failures are swallowed, so weiter can be called without checking anything and
            // without breaking its caller.
            try { c.startForegroundService(new Intent(c, RuuviDienst.class)); }
            catch (Exception e) {}
        }
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // "beenden" is the action of the stop button's PendingIntent built in meldung.
        if (i != null && "beenden".equals(i.getAction())) {
            anhalten(this);
            return START_NOT_STICKY;
        }
        try {
            startForeground(NR, meldung(this, "Wartet auf den Sensor …"),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }
        catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        // Reached only after a successful startForeground; if promotion fails, the service stops
        // itself, is not restarted and laeuft stays false.
        laeuft = true;
        Ruuvi.hoeren(this, "dienst", true);
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then gets a null intent, which the null check above lets through.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() { laeuft = false; Ruuvi.hoeren(this, "dienst", false); super.onDestroy(); }

    /** Zeigt den jüngsten Wert, höchstens alle 30 Sekunden. */
    static void anzeigen(Context c, JSONObject s) {
        long jetzt = System.currentTimeMillis();
        // zuletzt starts at 0, so the first call always shows; a call 12 000 ms after the last
        // shown one returns here, one 30 000 ms after it updates.
        if (jetzt - zuletzt < 30_000) return;
        // The timestamp is stored before the letzt check, so a call without a reading still blocks
        // the next 30 seconds.
        zuletzt = jetzt;
        JSONObject l = s.optJSONObject("letzt");
        if (l == null) return;
        String txt = s.optString("name", "Sensor") + ": "
                + ("" + Ruuvi.runde(l.optDouble("c"), 1)).replace('.', ',') + " °C"
                + (l.has("rh") ? " · " + Math.round(l.optDouble("rh")) + " %" : "");
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // Reusing NR replaces the foreground notification instead of adding a second one.
        if (nm != null) nm.notify(NR, meldung(c, txt));
    }

    static Notification meldung(Context c, String txt) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(KANAL) == null)
            nm.createNotificationChannel(new NotificationChannel(KANAL, "Temperatur", NotificationManager.IMPORTANCE_LOW));
        PendingIntent offen = PendingIntent.getActivity(c, NR,
                new Intent(c, MainActivity.class).setAction("temperatur").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent aus = PendingIntent.getService(c, NR + 1,
                new Intent(c, RuuviDienst.class).setAction("beenden"),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle("Temperatur wird aufgezeichnet").setContentText(txt)
                .setOngoing(true).setContentIntent(offen)
                .addAction(new Notification.Action.Builder(null, "Beenden", aus).build())
                .build();
    }
}
