/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

public enum BackoffPolicy { EXPONENTIAL }
