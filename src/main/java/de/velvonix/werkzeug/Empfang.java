/*
 * Fetches weather in the background: planen enqueues a unique 30-minute periodic job or cancels
 * it, depending on the empfang switch, and the job's worker calls holen and then redraws the
 * widgets. holen takes the location from Einstellungen.ort, requests the forecast and the warnings
 * through one Zwischenspeicher with the same coordinate query, and hands the forecast to
 * Vorhersage only when it comes back with code 200 and a jetzt entry. Without a location, nothing
 * is requested.
 */
package de.velvonix.werkzeug;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Holt Vorhersage und Warnungen regelmäßig im Hintergrund, solange der Empfang eingeschaltet ist. */
final class Empfang {

    /** Der Wetterdienst. */
    static final String DIENST = "https://wetter-dienst.example";
    /**
     * planen uses this name both to enqueue and to cancel, so both must go on using the same
     * constant.
     */
    static final String NAME = "empfang";

    private Empfang() {}

    static boolean an(Context context) {
        // The default is an, so the fetch runs unless the switch has been turned off.
        return "an".equals(Einstellungen.p(context).getString("empfang", "an"));
    }

    /** Plant die Arbeit alle 30 Minuten bei bestehender Verbindung — oder streicht sie. */
    static void planen(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        // Turning the switch off cancels by name, which also works when nothing was planned.
        if (!an(context)) {
            wm.cancelUniqueWork(NAME);
            return;
        }
        // The job waits for any connected network; the nurWlan setting is not consulted here.
        Constraints auflagen = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest anfrage = new PeriodicWorkRequest.Builder(Arbeit.class, 30, TimeUnit.MINUTES)
            .setConstraints(auflagen).build();
        // KEEP, nicht REPLACE: eine schon geplante Arbeit bleibt unverändert.
        wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, anfrage);
    }

    /** Die eigentliche Arbeit, blockierend: holt Vorhersage und Warnungen über den Zwischenspeicher.
        Gibt zurück, ob eine Vorhersage abgelegt wurde. */
    static boolean holen(Context context) {
        double[] ort = Einstellungen.ort(context);
        if (ort == null) return false;
        // Locale.ROOT keeps a dot as the decimal mark; coordinates on the 0.05 grid print with two
        // places, e.g. ?lat=52.50&lon=13.35.
        String suffix = String.format(Locale.ROOT, "?lat=%.2f&lon=%.2f", ort[0], ort[1]);
        Zwischenspeicher zs = new Zwischenspeicher(context);
        Map<String, String> kopf = new HashMap<>();
        kopf.put("Origin", "https://www.app-seite.example");
        boolean geholt = false;
        try {
            Zwischenspeicher.Eintrag vorhersage =
                zs.laden(DIENST + "/vorhersage.json" + suffix, kopf);
            if (vorhersage != null && vorhersage.code == 200) {
                JSONObject daten = new JSONObject(vorhersage.text());
                // A response without jetzt is not stored, and holen then returns false.
                if (daten.has("jetzt")) {
                    Vorhersage.ablegen(context, ort[0], ort[1], daten);
                    geholt = true;
                }
            }
        } catch (Throwable ignored) {}
        // A separate try means the warnings are still requested after a failed forecast; their
        // result does not change the return value.
        try {
            zs.laden(DIENST + "/warnungen.json" + suffix, kopf);
        } catch (Throwable ignored) {}
        return geholt;
    }

    /** Die periodische Arbeit: holt das Wetter und zeichnet die Widgets neu. */
    public static final class Arbeit extends Worker {
        public Arbeit(Context context, WorkerParameters parameters) { super(context, parameters); }
        @Override public ListenableWorker.Result doWork() {
            Context context = getApplicationContext();
            // The switch is checked again when the job runs; the job reports success in every
            // case, and the widgets are redrawn whether or not holen stored anything.
            if (!an(context)) return ListenableWorker.Result.success();
            holen(context);
            GYAOWidget.aktualisieren(context);
            return ListenableWorker.Result.success();
        }
    }
}
