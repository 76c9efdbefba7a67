/*
 * Refreshes old cached map tiles in the background. planen registers a weekly unique job that only
 * runs on an unmetered network and with battery not low. Arbeit reads every cache entry from
 * Zwischenspeicher and keeps tile paths whose stored fetch time is over thirty days old. It sorts
 * them oldest first and reloads them one by one until the job is stopped, 3000 entries are done or
 * 30 attempts in a row have failed.
 */
package de.velvonix.werkzeug;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holt einmal die Woche im Hintergrund zwischengespeicherte Karten neu, die
 * älter als ein Monat sind – nur über ein nicht getaktetes Netz und bei
 * ausreichendem Akku, die ältesten zuerst.
 */
final class Auffrischen {
    static final String NAME = "auffrischen";
    private static final long ALT = 30L * 24 * 60 * 60 * 1000;   // Karten unter einem Monat sind noch frisch
    private static final int HOECHSTENS = 3000;                  // höchstens so viele Karten je Lauf

    private Auffrischen() {}

    static void planen(Context c) {
        Constraints auflagen = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build();
        PeriodicWorkRequest anfrage =
                new PeriodicWorkRequest.Builder(Arbeit.class, 7, TimeUnit.DAYS)
                        .setConstraints(auflagen)
                        .build();
        // KEEP leaves an existing job under NAME in place, so repeated calls do not restart the
        // week.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, anfrage);
    }

    /** Nur Kartenkacheln werden aufgefrischt. */
    static boolean karte(String pfad) {
        // A match anywhere in the path counts, for the three tile directories t, h and p.
        return pfad.contains("/karte/t/") || pfad.contains("/karte/h/") || pfad.contains("/karte/p/");
    }

    public static final class Arbeit extends Worker {
        public Arbeit(Context c, WorkerParameters p) { super(c, p); }

        @Override public Result doWork() {
            Context ctx = getApplicationContext();
            Zwischenspeicher zw = new Zwischenspeicher(ctx);
            long grenze = System.currentTimeMillis() - ALT;
            List<String[]> alt = new ArrayList<>();
            for (String[] e : zw.eintraege()) {
                long geholt = 0;
                // An unreadable time counts as 0, so such an entry is treated as older than the
                // limit.
                try { geholt = Long.parseLong(e[1]); } catch (NumberFormatException ignoriert) {}
                if (geholt < grenze && karte(e[0])) alt.add(e);
            }
            // Ascending by fetch time, so if the run ends early the stalest tiles have been
            // handled first.
            alt.sort((x, y) -> Long.compare(Long.parseLong(x[1]), Long.parseLong(y[1])));
            Map<String, String> vorn = new HashMap<>();
            vorn.put("Origin", "https://www.velvonix.de");
            int erledigt = 0, aussichtslos = 0;
            // Nach 30 Fehlschlägen in Folge aufhören.
            for (String[] e : alt) {
                if (isStopped() || erledigt >= HOECHSTENS || aussichtslos >= 30) break;
                try {
                    Zwischenspeicher.Eintrag a = zw.laden(e[0], vorn);
                    // A 200 resets the failure streak; a null result, any other status or an
                    // exception extends it.
                    if (a != null && a.code == 200) aussichtslos = 0; else aussichtslos++;
                } catch (Exception ignoriert) { aussichtslos++; }
                // Failed attempts count toward HOECHSTENS as well.
                erledigt++;
            }
            // The run reports success even after aborting, so the weekly schedule continues
            // unchanged.
            return Result.success();
        }
    }
}
