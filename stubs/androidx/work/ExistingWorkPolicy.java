/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

/** APPEND_OR_REPLACE: work under a unique name that is still queued or running is followed by the new request. */
public enum ExistingWorkPolicy { APPEND_OR_REPLACE }
