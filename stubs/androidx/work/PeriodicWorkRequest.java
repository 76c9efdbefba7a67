/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    private PeriodicWorkRequest(Builder b) { super(b.klasse, b.auflagen, b.abstand, RUECKZUG_STANDARD); }

    public static final class Builder {
        private final Class<? extends ListenableWorker> klasse;
        private final long abstand;
        private Constraints auflagen = Constraints.KEINE;

        public Builder(Class<? extends ListenableWorker> klasse, long dauer, TimeUnit einheit) {
            this.klasse = klasse;
            this.abstand = einheit.toMillis(dauer);
        }

        public Builder setConstraints(Constraints c) { auflagen = c; return this; }

        public PeriodicWorkRequest build() { return new PeriodicWorkRequest(this); }
    }
}
