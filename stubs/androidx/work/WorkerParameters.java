/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

/** Handed to each worker's constructor; the app's workers read nothing from it. */
public final class WorkerParameters {
    WorkerParameters() {}
}
