/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

/** KEEP: a unique name that is still queued or running keeps its work; the new request is dropped. */
public enum ExistingWorkPolicy { KEEP }
