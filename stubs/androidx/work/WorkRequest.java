/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import java.util.concurrent.TimeUnit;

/** What OneTimeWorkRequest and PeriodicWorkRequest share: the worker class, its constraints and timing. */
public abstract class WorkRequest {
    final Class<? extends ListenableWorker> klasse;
    final Constraints auflagen;
    /** Repeat interval in milliseconds; 0 for one-time work. */
    final long abstand;
    /** First retry delay in milliseconds, doubled with each further retry. */
    final long rueckzug;

    WorkRequest(Class<? extends ListenableWorker> klasse, Constraints auflagen, long abstand, long rueckzug) {
        this.klasse = klasse;
        this.auflagen = auflagen;
        this.abstand = abstand;
        this.rueckzug = rueckzug;
    }

    static final long RUECKZUG_STANDARD = TimeUnit.SECONDS.toMillis(30);
}
