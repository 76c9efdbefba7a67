/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs unique work on background threads while the process lives: a request starts at once,
 * periodic work repeats at its interval, one-time work that asks for a retry runs again after a
 * doubling backoff, and unmet constraints put a run off by a minute.
 */
public final class WorkManager {
    private static WorkManager einzige;
    static final long WARTEN_AUF_AUFLAGEN = TimeUnit.MINUTES.toMillis(1);

    private final Context app;
    private final ScheduledExecutorService laeufer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Auftrag> namen = new HashMap<>();

    private WorkManager(Context app) { this.app = app; }

    public static synchronized WorkManager getInstance(Context c) {
        Context app = c.getApplicationContext();
        if (einzige == null || einzige.app != app) {
            if (einzige != null) einzige.laeufer.shutdownNow();
            einzige = new WorkManager(app);
        }
        return einzige;
    }

    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy politik,
            PeriodicWorkRequest anfrage) {
        einreihen(name, anfrage, false);
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy politik, OneTimeWorkRequest anfrage) {
        einreihen(name, anfrage, true);
    }

    /** Stops further runs under this name; a running worker sees isStopped. */
    public synchronized void cancelUniqueWork(String name) {
        Auftrag a = namen.remove(name);
        if (a != null) a.abbrechen();
    }

    /**
     * KEEP (periodic work): live work under the name stays, the new request goes. APPEND_OR_REPLACE
     * (one-time work, anhaengen): the new request runs once the live work under the name has ended.
     */
    private synchronized void einreihen(String name, WorkRequest anfrage, boolean anhaengen) {
        Auftrag da = namen.get(name);
        if (da != null) {
            if (anhaengen) da.danach.add(anfrage);
            return;
        }
        Auftrag a = new Auftrag(name, anfrage);
        namen.put(name, a);
        a.planen(0);
    }

    private final class Auftrag implements Runnable {
        final String name;
        WorkRequest anfrage;
        final ArrayDeque<WorkRequest> danach = new ArrayDeque<>();
        int versuch;
        volatile boolean abgebrochen;
        volatile ListenableWorker aktuell;
        ScheduledFuture<?> naechster;

        Auftrag(String name, WorkRequest anfrage) { this.name = name; this.anfrage = anfrage; }

        synchronized void planen(long verzug) {
            if (!abgebrochen) naechster = laeufer.schedule(this, verzug, TimeUnit.MILLISECONDS);
        }

        synchronized void abbrechen() {
            abgebrochen = true;
            if (naechster != null) naechster.cancel(false);
            ListenableWorker w = aktuell;
            if (w != null) w.gestoppt = true;
        }

        @Override
        public void run() {
            if (abgebrochen) return;
            if (!anfrage.auflagen.erfuellt(app)) { planen(WARTEN_AUF_AUFLAGEN); return; }
            boolean nochmal;
            try {
                ListenableWorker w = anfrage.klasse.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(app, new WorkerParameters());
                aktuell = w;
                nochmal = w.ausfuehren().nochmal();
            } catch (Throwable t) {
                // A worker that throws has failed: no retry, as with WorkManager.
                Log.w("WorkManager", name + ": " + t);
                nochmal = false;
            } finally {
                aktuell = null;
            }
            if (nochmal) {
                planen(anfrage.rueckzug << Math.min(versuch++, 20));
            } else if (anfrage.abstand > 0) {
                versuch = 0;
                planen(anfrage.abstand);
            } else {
                synchronized (WorkManager.this) {
                    WorkRequest folgt = danach.poll();
                    if (folgt == null) namen.remove(name, this);
                    else { anfrage = folgt; versuch = 0; planen(0); }
                }
            }
        }
    }
}
