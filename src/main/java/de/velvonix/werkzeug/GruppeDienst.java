/*
 * Keeps the user's location shared with the group through a foreground service, stopping itself
 * whenever soll turns false. wecken starts or stops it from outside. onStartCommand first promotes
 * the service to the foreground, then registers GPS and network listeners once, which store the
 * best recent fix in letzte. A 15-second handler tick calls runde, which either sends that fix on
 * a worker thread or refreshes the group state, and then redraws the notification. The
 * notification's action returns as an "aus" intent, which turns sharing off and stops the service.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;

/** Läuft im Hintergrund, solange der Standort mit der Gruppe
 *  geteilt wird: meldet in festem Takt den eigenen Ort und
 *  frischt den Stand der Gruppe auf. Beendet sich selbst,
 *  sobald er nicht mehr gebraucht wird. */
public class GruppeDienst extends Service implements LocationListener {

    static final String KANAL = "gruppe";
    /**
     * The same id is used for startForeground and for later notify calls, so each update replaces
     * the foreground notification.
     */
    static final int NR = 21;
    static final int NR_FRAGE = 22;

    private LocationManager lm;
    private final Handler uhr = new Handler(Looper.getMainLooper());
    private Location letzte;
    /**
     * Both start at 0, so the first round that has a location sends at once.
     */
    private long letztGesendet, letztGefragt;

    /** Soll der Dienst überhaupt laufen? */
    static boolean soll(Context c) {
        return Gruppe.drin(c) && Gruppe.teilen(c) && Gruppe.darf(c);
    }

    /** Startet den Dienst, wenn er gebraucht wird, sonst hält er ihn an. */
    static void wecken(Context c) {
        if (soll(c)) {
            // Any exception is swallowed, which leaves the service not started.
            try { c.startForegroundService(new Intent(c, GruppeDienst.class)); }
            catch (Exception e) { }
        } else {
            c.stopService(new Intent(c, GruppeDienst.class));
        }
    }

    /** Im Sparmodus alle fünf Minuten, sonst jede Minute. */
    private long takt() {
        return Strom.sparen(this) ? 300_000L : 60_000L;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "aus".equals(intent.getAction())) {
            Gruppe.teilenSetzen(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // This must come before everything else. If it throws, the service stops without
            // registering listeners.
            startForeground(NR, meldung(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Checked only after startForeground, so even a start that is not needed gets its
        // foreground notification before stopping.
        if (!soll(this)) { stopSelf(); return START_NOT_STICKY; }
        // lm is non-null once listeners are registered, so repeated start commands neither
        // register twice nor restart the tick.
        if (lm == null) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // With the normal takt of 60000 this asks for updates every 30000 ms, and in saving
            // mode every 150000 ms. The interval is fixed at registration.
            long intervall = Math.max(20_000, takt() / 2);
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervall, 0, this, Looper.getMainLooper()); }
            catch (SecurityException | IllegalArgumentException e) { /* Anbieter fehlt oder kein Recht */ }
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervall, 0, this, Looper.getMainLooper()); }
            catch (SecurityException | IllegalArgumentException e) { /* Anbieter fehlt oder kein Recht */ }
            try {
                Location k = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A GPS fix younger than two minutes lets the first round send without waiting for
                // a new fix.
                if (k != null && System.currentTimeMillis() - k.getTime() < 120_000) letzte = k;
            } catch (SecurityException e) { /* kein Recht, kein Schnellstart */ }
            // Removing before posting keeps a single tick chain running.
            uhr.removeCallbacks(tick);
            uhr.post(tick);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        uhr.removeCallbacks(tick);
        if (lm != null) lm.removeUpdates(this);
        lm = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onLocationChanged(Location neu) {
        // GPS-Treffer unter 2 Min. nicht vom Netz-Standort verdrängen
        if (letzte != null
                && LocationManager.NETWORK_PROVIDER.equals(neu.getProvider())
                && LocationManager.GPS_PROVIDER.equals(letzte.getProvider())
                && neu.getTime() - letzte.getTime() < 120_000) return;
        letzte = neu;
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) { }
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            runde();
            // With takt 60000, a send at 0 s is followed by the tick at 60 s. The 5-second slack
            // in runde lets small timing drift still pass there instead of slipping to 75 s.
            uhr.postDelayed(this, 15000); // kurze Prüfung, der eigene takt() entscheidet
        }
    };

    private void runde() {
        if (!soll(this)) { stopSelf(); return; }
        long jetzt = System.currentTimeMillis();
        // While waiting for admission, nothing is sent and only the refresh branch can run.
        boolean wartet = Gruppe.p(this).getBoolean("wartet", false);
        // The local copy gives the worker thread a fixed location even if onLocationChanged
        // replaces letzte meanwhile.
        Location ort = letzte;
        if (!wartet && ort != null && jetzt - letztGesendet >= takt() - 5000) {
            letztGesendet = jetzt;
            // A send also counts as a refresh, so the else branch does not fire right after it.
            // aktualisieren runs on the worker thread once ortSenden returns.
            letztGefragt  = jetzt;
            new Thread(() -> { Gruppe.ortSenden(this, ort); aktualisieren(); }).start();
        } else if (jetzt - letztGefragt >= takt()) {
            letztGefragt = jetzt;
            Gruppe.auffrischen(this);
            // The notification is redrawn four seconds later on the main looper rather than
            // immediately.
            uhr.postDelayed(this::aktualisieren, 4000);
        }
    }

    private void aktualisieren() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The soll check stops a service that is shutting down from reposting its notification.
        if (nm != null && soll(this)) nm.notify(NR, meldung());
    }

    /** Der Text der Meldung. */
    private String text() {
        SharedPreferences p = Gruppe.p(this);
        if (p.getBoolean("wartet", false)) return "Wartet, bis der Gründer dich zulässt.";
        int andere = 0;
        try {
            // Counts entries whose "w" flag is false. A parse error keeps whatever count was
            // reached.
            JSONArray stand = new JSONArray(Gruppe.p(this).getString("stand", "[]"));
            for (int i = 0; i < stand.length(); i++)
                if (!stand.getJSONObject(i).optBoolean("w")) andere++;
        } catch (Exception ignored) { }
        // For example, andere = 1 gives "noch niemand sonst drin", and andere = 2 gives "2 in der
        // Gruppe".
        String mitglieder = andere > 1 ? andere + " in der Gruppe" : "noch niemand sonst drin";
        return (letzte == null ? "Sucht deinen Standort · " : "Du teilst deinen Standort · ") + mitglieder;
    }

    private Notification meldung() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only on the first build and reused after that.
        if (nm != null && nm.getNotificationChannel(KANAL) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL, "Gruppe", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Läuft, solange du deinen Standort mit deiner Gruppe teilst.");
            nm.createNotificationChannel(ch);
        }
        Intent zieleIntent = new Intent(this, MainActivity.class)
                .setAction("gruppe").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 24 and 23 keep this intent and the "aus" intent from replacing each other.
        PendingIntent ziel = PendingIntent.getActivity(this, 24, zieleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // der Aus-Knopf geht ohne App-Start direkt an den Dienst
        PendingIntent aus = PendingIntent.getService(this, 23,
                new Intent(this, GruppeDienst.class).setAction("aus"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle("Gruppe „" + Gruppe.p(this).getString("gname", "") + "“")
                .setContentText(text())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(ziel)
                .addAction(new Notification.Action.Builder(null, "Nicht mehr teilen", aus).build())
                ;
        // From API 31 on, this shows the notification at once instead of letting the system defer
        // it.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }
}
