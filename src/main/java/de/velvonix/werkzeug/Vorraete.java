/*
 * Keeps a user-supplied list of supplies with expiry dates and posts a reminder for the ones that
 * expire soon. merken stores the list and the "warnen" switch in the "vorraete" preferences, then
 * planen starts a 12-hour WorkManager job, or cancels it. Each run of the job calls pruefen, which
 * works out the days left for every entry and collects the entries that are at most VORLAUF days
 * away and not yet reported. melden shows them in one notification. The "gemeldet" key in the same
 * preferences carries the already reported entries from one run to the next. json reads the list
 * and the switch back for the start page's Vorräte section.
 */
package de.velvonix.werkzeug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Erinnert an ablaufende Vorräte. Ein Hintergrundjob (WorkManager) prüft alle
 * 12 Stunden und meldet, was in den nächsten 14 Tagen abläuft.
 */
final class Vorraete {

    /**
     * NAME is both the preferences file and the unique work name, so planen and merken always
     * address the same job. NR is a fixed notification id, so each new reminder replaces the
     * previous one.
     */
    static final String NAME = "vorraete";
    static final String KANAL = "vorraete";
    static final int NR = 81;
    /** Ab so vielen Tagen vor Ablauf wird gemeldet. */
    static final int VORLAUF = 14;

    private Vorraete() {}

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Merkt die Liste ({"warnen":bool,"liste":[{n,bis}]}) und plant den Job neu. */
    static void merken(Context c, String json) {
        // Malformed JSON is swallowed and the stored values stay as they were. planen still runs,
        // so the job follows whatever is stored. A missing "liste" is stored as "[]", and a
        // missing "warnen" counts as true.
        try {
            JSONObject o = new JSONObject(json);
            p(c).edit()
                    .putString("liste", o.optJSONArray("liste") == null ? "[]" : o.getJSONArray("liste").toString())
                    .putBoolean("warnen", o.optBoolean("warnen", true))
                    .apply();
        } catch (Exception ignore) {
        }
        planen(c);
    }

    /** Die gemerkte Liste mit dem Schalter, in der Form, die merken annimmt. */
    static String json(Context c) {
        SharedPreferences p = p(c);
        return "{\"warnen\":" + p.getBoolean("warnen", true) + ",\"liste\":" + p.getString("liste", "[]") + "}";
    }

    /** Startet (oder stoppt) den regelmäßigen Prüfjob. */
    static void planen(Context c) {
        WorkManager wm = WorkManager.getInstance(c);
        SharedPreferences p = p(c);
        // The length check treats "[]" (two characters) as an empty list. Any list with entries
        // serialises longer, so only then is the job kept alive.
        boolean warnen = p.getBoolean("warnen", true) && p.getString("liste", "[]").length() > 2;
        if (warnen) {
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(Arbeit.class, 12, TimeUnit.HOURS).build();
            // KEEP leaves an already queued job and its timing untouched, so repeated merken calls
            // do not restart the 12-hour period.
            wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } else {
            wm.cancelUniqueWork(NAME);
        }
    }

    /** Kern der Prüfung, vom Hintergrundjob aufgerufen. */
    static void pruefen(Context c) throws Exception {
        SharedPreferences p = p(c);
        // With warnings off it returns before the "gemeldet" set is read or rewritten.
        if (!p.getBoolean("warnen", true)) {
            return;
        }
        JSONArray liste = new JSONArray(p.getString("liste", "[]"));
        // heute, auf Tagesbeginn gesetzt
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        // Today's midnight in the default time zone; together with dates parsed as midnight, the
        // difference is whole days.
        Calendar heute = Calendar.getInstance();
        heute.set(Calendar.HOUR_OF_DAY, 0);
        heute.set(Calendar.MINUTE, 0);
        heute.set(Calendar.SECOND, 0);
        heute.set(Calendar.MILLISECOND, 0);
        // Schon gemeldetes merken, damit nicht jedes Mal dasselbe kommt.
        Set<String> schonGemeldet = new HashSet<>(p.getStringSet("gemeldet", new HashSet<>()));
        // Collects every key that is inside the window now, whether reported now or before. Saving
        // it replaces the old set, so entries that left the list or the window drop out and would
        // be reported again if they came back.
        Set<String> neuGemeldet = new HashSet<>();
        StringBuilder body = new StringBuilder();
        int anzahl = 0;
        for (int i = 0; i < liste.length(); i++) {
            JSONObject o = liste.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String bis = o.optString("bis", "");
            String n = o.optString("n", "");
            // Only ten-character dates such as yyyy-MM-dd pass. A string that still fails to parse
            // throws a ParseException out of pruefen, before "gemeldet" is saved.
            if (bis.length() != 10 || n.isEmpty()) {
                continue;
            }
            Date bd = fmt.parse(bis);
            if (bd == null) {
                continue;
            }
            // Rounding absorbs an hour gained or lost at a daylight-saving change, e.g. 71 h / 24
            // h = 2.96, which becomes 3. Past dates give negative values and are still reported.
            long tage = Math.round((bd.getTime() - heute.getTimeInMillis()) / 86_400_000.0);
            if (tage > VORLAUF) {
                continue;
            }
            // Name and date together form the key, so the same item with a new date counts as a
            // new entry.
            String key = n + "|" + bis;
            neuGemeldet.add(key);
            if (schonGemeldet.contains(key)) {
                continue; // schon gemeldet
            }
            anzahl++;
            if (body.length() > 0) {
                body.append(", ");
            }
            // Examples: tage -2 gives " (abgelaufen)", 0 gives " (heute)", 1 gives " (morgen)", 5
            // gives " (in 5 Tagen)".
            body.append(n).append(tage < 0 ? " (abgelaufen)"
                    : tage == 0 ? " (heute)"
                    : tage == 1 ? " (morgen)"
                    : " (in " + tage + " Tagen)");
        }
        // Saved before the count check, so the set is refreshed even when nothing new is reported.
        p.edit().putStringSet("gemeldet", neuGemeldet).apply();
        if (anzahl == 0) {
            return;
        }
        String titel = anzahl == 1 ? "Vorrat läuft bald ab"
                : anzahl + " Vorräte laufen bald ab";
        // Two new entries give the title "2 Vorräte laufen bald ab" and text such as "Milch
        // (morgen), Reis (in 5 Tagen). Jetzt verbrauchen und neu kaufen."
        if (!melden(c, titel, body + ". Jetzt verbrauchen und neu kaufen.")) {
            // Nothing was shown: only entries reported before stay marked, the new ones come again.
            neuGemeldet.retainAll(schonGemeldet);
            p.edit().putStringSet("gemeldet", neuGemeldet).apply();
        }
    }

    /** Zeigt die Mitteilung; false, wenn sie nicht gezeigt werden kann. */
    static boolean melden(Context c, String titel, String text) {
        NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) {
            return false;
        }
        // On API 33 and above without the notification permission, nothing is shown, and pruefen
        // offers those entries again on its next run.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The channel is created on the first notification only.
        if (mgr.getNotificationChannel(KANAL) == null) {
            mgr.createNotificationChannel(new NotificationChannel(KANAL, "Vorräte", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent tipp = new Intent(c, MainActivity.class).putExtra("vorraete", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed request code 90 with FLAG_UPDATE_CURRENT reuses one PendingIntent. SINGLE_TOP
        // lets an open MainActivity on top receive the "vorraete" extra.
        PendingIntent pi = PendingIntent.getActivity(c, 90, tipp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, KANAL)
                .setSmallIcon(R.drawable.benachrichtigung)
                .setContentTitle(titel)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        mgr.notify(NR, n);
        return true;
    }

    /** Hintergrundjob: prüft den Vorrat, meldet bei Bedarf. */
    public static final class Arbeit extends Worker {
        public Arbeit(Context c, WorkerParameters p) {
            super(c, p);
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Errors are swallowed and success is returned, so WorkManager schedules no retry and
            // the next periodic run tries again.
            try {
                pruefen(getApplicationContext());
            } catch (Exception ignore) {
                // nächstes Mal wieder
            }
            return ListenableWorker.Result.success();
        }
    }
}
