/*
 * Builds one NeoForge config spec holding the scheduler, route and interval limits. The static
 * block defines every value with its default and allowed range, then freezes the spec with
 * build(), so all fields are assigned once when the class loads. Callers read current values
 * through get(); for example, PipeTier.interval consults ACTIVE_INTERVAL.
 */
package dev.rn.betterpipe;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Shared server scheduling limits. Each dimension independently receives this budget. */
public final class PipeConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.IntValue WORK_PER_TICK;
    public static final ModConfigSpec.IntValue JOBS_PER_TICK;
    public static final ModConfigSpec.IntValue WORK_PER_JOB;
    public static final ModConfigSpec.IntValue TIME_BUDGET_MICROS;
    public static final ModConfigSpec.IntValue MAX_ROUTE_NODES;
    public static final ModConfigSpec.IntValue ACTIVE_INTERVAL;
    public static final ModConfigSpec.IntValue MAX_IDLE_INTERVAL;

    static {
        var b = new ModConfigSpec.Builder();
        WORK_PER_TICK = b.comment("Work units per dimension per tick. Units visit pipes or examine one item slot/fluid tank; external capability cost varies.").defineInRange("workPerTick", 256, 1, 65_536);
        JOBS_PER_TICK = b.comment("Maximum extractor jobs serviced per dimension per tick.").defineInRange("jobsPerTick", 64, 1, 4_096);
        WORK_PER_JOB = b.comment("Maximum work units consumed by one extractor job before it yields to the scheduler.").defineInRange("workPerJob", 16, 1, 256);
        TIME_BUDGET_MICROS = b.comment("Soft upper time budget for this mod's scheduler per dimension per tick, in microseconds. One external capability call may exceed it.").defineInRange("timeBudgetMicros", 2_000, 250, 50_000);
        MAX_ROUTE_NODES = b.comment("Maximum pipes per extractor route. Oversized routes pause transfers until topology changes.").defineInRange("maxRouteNodes", 4_096, 16, 65_536);
        // Example: with the default 4, a basic tier's 20-tick interval stays 20, while setting
        // this to 30 makes all three tiers run every 30 ticks.
        ACTIVE_INTERVAL = b.comment("Minimum interval for every tier. Actual interval is max(this value, tier interval: 20/10/4 ticks).").defineInRange("activeIntervalTicks", 4, 1, 1_200);
        MAX_IDLE_INTERVAL = b.comment("Maximum retry interval after empty/blocked scans, in ticks.").defineInRange("maxIdleIntervalTicks", 80, 1, 12_000);
        // build() must come after every define call, so that each value above belongs to SPEC.
        SPEC = b.build();
    }

    private PipeConfig() {}
}
