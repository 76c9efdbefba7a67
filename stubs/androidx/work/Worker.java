/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import android.content.Context;

/** Work that runs synchronously in doWork, on one of WorkManager's background threads. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context kontext, WorkerParameters parameter) { super(kontext, parameter); }

    public abstract Result doWork();

    @Override
    final Result ausfuehren() { return doWork(); }
}
