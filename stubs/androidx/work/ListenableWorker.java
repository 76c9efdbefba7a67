/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context kontext;
    volatile boolean gestoppt;

    ListenableWorker(Context kontext, WorkerParameters parameter) { this.kontext = kontext; }

    public final Context getApplicationContext() { return kontext; }

    /** True once the work was cancelled while this run was going. */
    public final boolean isStopped() { return gestoppt; }

    abstract Result ausfuehren();

    public static final class Result {
        private static final Result ERFOLG = new Result(), NOCHMAL = new Result();

        private Result() {}

        public static Result success() { return ERFOLG; }

        public static Result retry() { return NOCHMAL; }

        boolean nochmal() { return this == NOCHMAL; }
    }
}
