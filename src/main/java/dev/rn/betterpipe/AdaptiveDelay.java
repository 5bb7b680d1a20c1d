package dev.rn.betterpipe;

/**
 * Exponential idle backoff. Each consecutive idle call doubles the delay starting from {@code min},
 * capped at the larger of {@code min} and {@code cap}; {@link #reset()} clears the streak.
 */
final class AdaptiveDelay {
    /** Upper bound on the shift so the long shift below cannot overflow. */
    private static final int MAX_SHIFT = 30;

    private int failures;

    /** Counts this miss, then returns the idle delay for the resulting streak. */
    int idle(int min, int cap) {
        failures = Math.min(failures + 1, MAX_SHIFT);
        long grown = (long) min << failures;
        // With min 5 and cap 100, successive calls return 10, 20, 40, 80, then 100 until reset.
        return (int) Math.min(Math.max(min, cap), grown);
    }

    void reset() {
        failures = 0;
    }
}
