/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    final UUID id;
    final int versuch;

    WorkerParameters(UUID id, int versuch) { this.id = id; this.versuch = versuch; }
}
