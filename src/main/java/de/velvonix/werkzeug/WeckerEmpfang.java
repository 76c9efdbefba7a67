/*
 * Receives the app's broadcasts and dispatches on the action string. "himmel-iss" goes to
 * Himmel.issMelden. "wecker" reads the planned alarm from preferences, marks it done, replans and
 * starts WeckerDienst, falling back to a notification if the service cannot start. "abend" posts
 * an evening reminder with the minutes left until sunset or darkness, then replans. Any other
 * action replans both Wecker and Himmel, and after boot or package replacement also resumes
 * RuuviDienst. melden posts every notification here and calls kanaele first, so the channels
 * exist before use; a loud one goes to the ringing "weckruf" channel.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Nimmt Wecker, Abend-Erinnerung und ISS-Meldung an; nach Systemstart
 * oder Update plant sie alles neu.
 */
public class WeckerEmpfang extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action becomes the empty string because a switch on a null String throws; the
        // empty string then falls through to the default branch.
        String art = intent.getAction() == null ? "" : intent.getAction();
        SharedPreferences prefs = Wecker.p(context);

        switch (art) {
            case "himmel-iss":
                Himmel.issMelden(context);
                break;

            case "wecker": {
                String id = prefs.getString("planId", "");
                long zeit = prefs.getLong("planZeit", 0);
                // Without a planned id or time there is nothing to ring, so the receiver only
                // replans and returns.
                if (id.isEmpty() || zeit == 0) {
                    Wecker.planen(context);
                    return;
                }
                // The done time is stored and the extra alarm entries are cleared before
                // Wecker.planen is called, so the state is updated before the next plan is made.
                prefs.edit().putLong("erledigt", zeit).remove("extraZeit").remove("extraId").apply();
                Wecker.planen(context);
                Intent uhr = new Intent(context, WeckerDienst.class)
                    .putExtra("id", id).putExtra("zeit", zeit);
                try {
                    // startForegroundService can throw, for example when the system does not allow
                    // a foreground service to start from the background; the catch then posts
                    // notification number 5, loud, on the ringing "weckruf" channel instead.
                    context.startForegroundService(uhr);
                } catch (Exception e) {
                    // Ohne Dienst bleibt eine Mitteilung.
                    melden(context, 5, "wecker", "Wecker",
                        "Es ist " + Wecker.uhr(zeit) + ".", true);
                }
                break;
            }

            case "abend": {
                String id = prefs.getString("abendId", "");
                long tag = prefs.getLong("abendZeit", 0);
                JSONObject eintrag = Wecker.finden(context, id);
                // The day is stored as done before the lookup result is checked, so it is also
                // stored when no entry matches the id.
                prefs.edit().putLong("erledigtAbend", tag).apply();
                if (eintrag != null) {
                    String text = abendText(context, eintrag, tag);
                    melden(context, 6, "erinnerung", Wecker.titel(eintrag), text, false);
                }
                // Replanning runs after the notification, whether or not an entry was found.
                Wecker.planen(context);
                break;
            }

            default:
                // Neustart des Systems, neu installiert oder erneuert:
                // alle Armierungen sind dann verloren.
                Wecker.planen(context);
                Himmel.planen(context);
                // Other unmatched actions also replan above, but only these two actions resume
                // RuuviDienst.
                if (Intent.ACTION_BOOT_COMPLETED.equals(art)
                        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(art)) {
                    RuuviDienst.weiter(context);
                }
                break;
        }
    }

    // Text der Abend-Erinnerung: Minuten bis Sonnenuntergang oder Dunkelheit.
    static String abendText(Context context, JSONObject eintrag, long jetzt) {
        // Truncates jetzt to local midnight of the same day and passes that to Wecker.sonneAm; for
        // example, 20:15 becomes 00:00 of that date.
        java.util.Calendar wann = java.util.Calendar.getInstance();
        wann.setTimeInMillis(jetzt);
        wann.set(java.util.Calendar.HOUR_OF_DAY, 0);
        wann.set(java.util.Calendar.MINUTE, 0);
        wann.set(java.util.Calendar.SECOND, 0);
        wann.set(java.util.Calendar.MILLISECOND, 0);
        long sonne = Wecker.sonneAm(context, eintrag, wann.getTimeInMillis());
        // Any value other than "dunkel", including the default "unter", gives the sunset wording.
        String bezug = eintrag.optString("bezug", "unter");
        // A non-positive sun time yields the short text without minutes.
        if (sonne <= 0) return "Zeit, das Lager aufzubauen.";
        // Rounds to the nearest minute and clamps at zero once the time has passed: 2,730,000 ms
        // gives 45.5, which rounds to 46; a negative difference gives 0.
        long bis = java.lang.Math.max(0, java.lang.Math.round((sonne - jetzt) / 60000.0));
        return "Noch " + bis + " Min. " +
            (bezug.equals("dunkel") ? "bis es dunkel ist" : "bis Sonnenuntergang") +
            " (" + Wecker.uhr(sonne) + "). Zeit, das Lager aufzubauen.";
    }

    /** Zeigt eine Mitteilung, die beim Antippen die App öffnet. */
    static void melden(Context context, int nummer, String kanal, String titel,
                       String text, boolean lauter) {
        NotificationManager kasten = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns silently without a manager, or on API 33 and later when POST_NOTIFICATIONS has
        // not been granted.
        if (kasten == null) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // On Android 8 and later a notification needs an existing channel, so the channels are
        // ensured before building.
        kanaele(kasten);
        Intent zeig = new Intent(context, MainActivity.class)
            .putExtra("wecker", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code 44 + nummer gives each notification number its own PendingIntent, so
        // FLAG_UPDATE_CURRENT on one cannot replace another; numbers 5 and 6 use codes 49 and 50.
        PendingIntent aufs = PendingIntent.getActivity(context, 44 + nummer, zeig, flags);
        Notification.Builder b = new Notification.Builder(context, lauter ? "weckruf" : kanal)
            .setSmallIcon(R.drawable.benachrichtigung)
            .setContentTitle(titel)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(aufs)
            .setAutoCancel(true);
        // Using nummer as the id replaces any earlier notification with the same number.
        kasten.notify(nummer, b.build());
    }

    static void kanaele(NotificationManager kasten) {
        // Each channel is created only when absent, so the settings below do not change a channel
        // that already exists.
        if (kasten.getNotificationChannel("wecker") == null) {
            NotificationChannel k = new NotificationChannel("wecker", "Wecker",
                NotificationManager.IMPORTANCE_HIGH);
            // The alarm channel has high importance but no sound or vibration, and is shown in
            // full on the lock screen.
            k.setSound(null, null);
            k.enableVibration(false);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            kasten.createNotificationChannel(k);
        }
        // The alarm without its service: this channel itself rings and vibrates.
        if (kasten.getNotificationChannel("weckruf") == null) {
            NotificationChannel k = new NotificationChannel("weckruf", "Wecker ohne Dienst",
                NotificationManager.IMPORTANCE_HIGH);
            k.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            k.enableVibration(true);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            kasten.createNotificationChannel(k);
        }
        if (kasten.getNotificationChannel("erinnerung") == null)
            kasten.createNotificationChannel(new NotificationChannel("erinnerung",
                "Erinnerungen am Abend", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
