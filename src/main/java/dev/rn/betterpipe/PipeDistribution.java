/*
 * Four constants that next() steps through in declaration order, wrapping from RANDOM back to
 * ROUND_ROBIN.
 */
package dev.rn.betterpipe;

public enum PipeDistribution {
    ROUND_ROBIN,
    NEAREST,
    FURTHEST,
    RANDOM;

    public PipeDistribution next() { return values()[(ordinal() + 1) % values().length]; }
}
