/* Replacement for androidx.work (WorkManager), which the registries here do not serve: only the members this app calls. */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest extends WorkRequest {
    private OneTimeWorkRequest(Builder b) { super(b.klasse, b.auflagen, 0, b.rueckzug); }

    public static final class Builder {
        private final Class<? extends ListenableWorker> klasse;
        private Constraints auflagen = Constraints.KEINE;
        private long rueckzug = RUECKZUG_STANDARD;

        public Builder(Class<? extends ListenableWorker> klasse) { this.klasse = klasse; }

        public Builder setConstraints(Constraints c) { auflagen = c; return this; }

        public Builder setBackoffCriteria(BackoffPolicy politik, long dauer, TimeUnit einheit) {
            // The duration is kept as given; WorkManager clamps backoff to between 10 seconds and
            // 5 hours.
            rueckzug = einheit.toMillis(dauer);
            return this;
        }

        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
    }
}
