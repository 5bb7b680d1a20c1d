/*
 * Fixes each tier's item batch, fluid batch and interval in ticks. interval() raises the tier
 * interval to the configured minimum, while nominalInterval() returns it unchanged for display.
 */
package dev.rn.betterpipe;

import net.minecraft.util.StringRepresentable;

public enum PipeTier implements StringRepresentable {
    BASIC("basic", 4, 1_000, 20),
    IMPROVED("improved", 16, 4_000, 10),
    ADVANCED("advanced", 64, 16_000, 4);

    private final String name;
    private final int batch;
    private final int fluidBatch;
    private final int interval;
    PipeTier(String name, int batch, int fluidBatch, int interval) {
        this.name = name;
        this.batch = batch;
        this.fluidBatch = fluidBatch;
        this.interval = interval;
    }
    @Override public String getSerializedName() { return name; }
    public int batch() { return batch; }
    public int fluidBatch() { return fluidBatch; }
    public int nominalInterval() { return interval; }
    /**
     * Example: ADVANCED with activeIntervalTicks 4 gives max(4, 4) = 4; set to 10, it gives 10.
     */
    public int interval() { return Math.max(interval, PipeConfig.ACTIVE_INTERVAL.get()); }
}
