// Stand-in for the RuStore SDK, which no registry here serves: only what the app calls.
package ru.rustore.sdk.core.feature.model;

import ru.rustore.sdk.core.exception.RuStoreException;

/** Итог проверки доступности возможности RuStore. */
public abstract class FeatureAvailabilityResult {

    private FeatureAvailabilityResult() {
    }

    public static final class Available extends FeatureAvailabilityResult {
        public static final Available INSTANCE = new Available();

        private Available() {
        }
    }

    public static final class Unavailable extends FeatureAvailabilityResult {
        private final RuStoreException cause;

        public Unavailable(RuStoreException cause) {
            this.cause = cause;
        }

        public RuStoreException getCause() {
            return cause;
        }
    }
}
