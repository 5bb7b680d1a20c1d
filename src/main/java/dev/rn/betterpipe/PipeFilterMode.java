package dev.rn.betterpipe;

public enum PipeFilterMode {
    OFF,
    WHITELIST,
    BLACKLIST;

    /**
     * Cycles OFF, WHITELIST, BLACKLIST, then back to OFF.
     */
    public PipeFilterMode next() { return values()[(ordinal() + 1) % values().length]; }
}
