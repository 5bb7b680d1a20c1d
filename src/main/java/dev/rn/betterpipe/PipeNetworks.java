/*
 * Schedules and runs item and fluid transfers for extractor pipe faces, with one instance per
 * server level. An extractor face that extracts or holds buffered items gets a Job in a queue
 * ordered by due time. On each level tick, due jobs are stepped until a work, job-count or time
 * budget runs out. A job first walks its pipe network breadth-first, one pipe per step, and
 * publishes the result as a RouteSnapshot that other jobs starting inside those pipes adopt
 * instead of rescanning. Chunk events, topology calls and capability caches mark jobs dirty so
 * they rediscover before moving more items or fluids.
 */
package dev.rn.betterpipe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Static event handlers route level, chunk, server and command events to the per-level instance
 * held in LEVELS.
 */
public final class PipeNetworks {
    /**
     * Keyed by identity. get creates entries on demand; they are dropped when a tick or
     * removeIfPresent finds no jobs left, on level unload, and all at once when the server stops.
     */
    private static final Map<ServerLevel, PipeNetworks> LEVELS = new IdentityHashMap<>();

    private final ServerLevel level;

    /**
     * Key for one job per extractor face, so a new Port with the same entity and side finds the
     * existing job.
     */
    private record Port(ExtractorEntity entity, Direction side) {}
    private final Map<Port, Job> jobs = new HashMap<>();
    /**
     * Packed chunk position to the jobs watching that chunk; releaseObservations drops an entry
     * once its last watcher leaves.
     */
    private final Map<Long, ChunkStamp> chunks = new HashMap<>();
    /**
     * Holds only valid snapshots; both invalidation paths and the last user detaching take a
     * snapshot out.
     */
    private final Set<RouteSnapshot> routeSnapshots = new HashSet<>();
    /**
     * Pipe position to the job currently scanning it, so two jobs on one network do not walk it at
     * the same time. When claims clash, the lower id wins.
     */
    private final Map<BlockPos, Job> scanOwners = new HashMap<>();
    /**
     * The id tie-break keeps two jobs with the same due tick from comparing equal, which would
     * make the TreeSet treat them as one. The set looks jobs up by this order, so due may only
     * change while the job is out of the set, as schedule does.
     */
    private final NavigableSet<Job> queue = new TreeSet<>(Comparator.<Job>comparingLong(job -> job.due)
            .thenComparingLong(job -> job.id));

    /**
     * Source of job ids; a lower id means an earlier add and priority for scan claims.
     */
    private long sequence;
    /**
     * Sum of per-tick work since this instance was created.
     */
    private long totalWork;
    private long moved;
    private long fluidMoved;
    private long rebuilds;
    /**
     * Longest tick in nanoseconds since this instance was created.
     */
    private long maxNanos;
    /**
     * Work units and jobs serviced during the most recent tick; tick resets both at its start.
     */
    private int lastWork;
    private int lastJobs;
    private long lastNanos;

    record Metrics(int extractors, int work, int serviced, long totalWork, long items, long fluids, long rebuilds) {}

    /**
     * Reports extractor faces with jobs, last-tick work and job counts, and the running totals.
     */
    Metrics metrics() {
        return new Metrics(jobs.size(), lastWork, lastJobs, totalWork, moved, fluidMoved, rebuilds);
    }

    /**
     * Adds up the full-scan counts of every face job of one extractor. It compares entities by
     * reference and walks all jobs.
     */
    long routeBuilds(ExtractorEntity entity) {
        return jobs.entrySet().stream()
                .filter(entry -> entry.getKey().entity() == entity)
                .mapToLong(entry -> entry.getValue().builds)
                .sum();
    }

    /**
     * True if any face of the entity has a job, found by a linear scan of the job keys.
     */
    boolean isScheduled(ExtractorEntity entity) {
        return jobs.keySet().stream().anyMatch(port -> port.entity() == entity);
    }

    /**
     * Watch list for one chunk; invalidate marks every job in it dirty.
     */
    private static final class ChunkStamp {
        final Set<Job> watchers = new HashSet<>();
    }

    private record Observation(long chunk, ChunkStamp stamp) {}

    private record Face(BlockPos pos, Direction side) {}

    /**
     * Result of one finished scan, shared by every job that adopts it. Its sets are the publishing
     * job's own sets, not copies. It stops being valid when an observed chunk changes, a target
     * capability changes, or its last user detaches.
     */
    private static final class RouteSnapshot {
        final Set<BlockPos> pipes, sources;
        final Set<Face> faces;
        final Set<Long> observedChunks;
        final Set<Job> users = new HashSet<>();
        boolean valid = true;

        RouteSnapshot(Set<BlockPos> pipes, Set<BlockPos> sources, Set<Face> faces, Set<Long> observedChunks) {
            this.pipes = pipes;
            this.sources = sources;
            this.faces = faces;
            this.observedChunks = observedChunks;
        }
    }

    private PipeNetworks(ServerLevel level) {
        this.level = level;
    }

    /**
     * Creates the level's instance on first use; the static refresh and the stats command reach it
     * through here.
     */
    public static PipeNetworks get(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, PipeNetworks::new);
    }

    /**
     * Invalidates only the chunk holding pos, and does nothing for a level with no instance.
     */
    public static void topologyChanged(ServerLevel level, BlockPos pos) {
        PipeNetworks network = LEVELS.get(level);
        if (network != null) network.invalidate(ChunkPos.asLong(pos));
    }

    /**
     * Marks the chunk's watchers dirty and resets their backoff, then invalidates every snapshot
     * that observed the chunk. Each user of such a snapshot must rescan or adopt another one.
     */
    private void invalidate(long chunk) {
        ChunkStamp stamp = chunks.get(chunk);
        if (stamp != null) {
            for (Job job : List.copyOf(stamp.watchers)) {
                job.dirty = true;
                job.delay.reset();
            }
        }
        // Copied because invalidate(snapshot) removes from routeSnapshots, which would break
        // iteration of the live set.
        for (RouteSnapshot snapshot : List.copyOf(routeSnapshots)) {
            if (snapshot.valid && snapshot.observedChunks.contains(chunk)) invalidate(snapshot);
        }
    }

    /**
     * Idempotent: a second call on an invalid snapshot returns at once, so overlapping triggers do
     * no double work.
     */
    private void invalidate(RouteSnapshot snapshot) {
        if (!snapshot.valid) return;
        snapshot.valid = false;
        routeSnapshots.remove(snapshot);
        for (Job user : List.copyOf(snapshot.users)) {
            user.snapshot = null;
            user.dirty = true;
            user.delay.reset();
        }
        snapshot.users.clear();
    }

    /**
     * Linear search returning the first valid snapshot whose pipes include pos. Pipes holds the
     * scan's starting extractor position too.
     */
    private RouteSnapshot findSnapshot(BlockPos pos) {
        for (RouteSnapshot snapshot : routeSnapshots) {
            if (snapshot.valid && snapshot.pipes.contains(pos)) return snapshot;
        }
        return null;
    }

    /**
     * Once the last user leaves, the snapshot is marked invalid and dropped, so no later job
     * adopts a route nobody keeps current.
     */
    private void detachSnapshot(Job job) {
        RouteSnapshot snapshot = job.snapshot;
        if (snapshot == null) return;
        job.snapshot = null;
        snapshot.users.remove(job);
        if (snapshot.users.isEmpty()) {
            snapshot.valid = false;
            routeSnapshots.remove(snapshot);
        }
    }

    /**
     * The two-argument remove keeps claims that another job has since taken on the same positions.
     */
    private void releaseScanClaims(Job job) {
        if (job.visited == null) return;
        for (BlockPos pos : job.visited) scanOwners.remove(pos, job);
    }

    private void attachSnapshot(Job job, RouteSnapshot snapshot) {
        job.snapshot = snapshot;
        snapshot.users.add(job);
    }

    /**
     * Called when an extractor's settings or buffers change. An extractor with nothing to extract
     * and empty buffers loses its jobs and creates no instance; otherwise every face is rebuilt.
     */
    static void refresh(ServerLevel level, ExtractorEntity entity) {
        PipeNetworks network = LEVELS.get(level);
        if (!needsWork(entity)) {
            if (network != null) removeIfPresent(level, entity);
            return;
        }
        if (network == null) network = get(level);
        network.refresh(entity);
    }

    /**
     * True when any face extracts or any face buffer still holds items that must be delivered.
     */
    private static boolean needsWork(ExtractorEntity entity) {
        if (PipeBlock.hasExtraction(entity.getBlockState())) return true;
        for (Direction side : Direction.values()) {
            if (!entity.buffer(side).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Also drops the level's instance once its last job is gone.
     */
    static void removeIfPresent(ServerLevel level, ExtractorEntity entity) {
        PipeNetworks network = LEVELS.get(level);
        if (network != null) {
            network.remove(entity);
            if (network.jobs.isEmpty()) LEVELS.remove(level, network);
        }
    }

    /**
     * Does nothing for a level without an instance, since a single face change cannot start a
     * network on its own.
     */
    static void refreshPort(ServerLevel level, ExtractorEntity entity, Direction side) {
        PipeNetworks network = LEVELS.get(level);
        if (network != null) network.refreshPort(entity, side);
    }

    /**
     * Replaces every face job with a fresh one. The new jobs get new, higher ids and rescan or
     * adopt a snapshot from scratch.
     */
    private void refresh(ExtractorEntity entity) {
        remove(entity);
        for (Direction side : Direction.values()) {
            if (PipeBlock.extracts(entity.getBlockState(), side) || !entity.buffer(side).isEmpty()) add(entity, side);
        }
    }

    private void refreshPort(ExtractorEntity entity, Direction side) {
        remove(entity, side);
        if (PipeBlock.extracts(entity.getBlockState(), side) || !entity.buffer(side).isEmpty()) add(entity, side);
    }

    /**
     * The new job is dirty, so its first step, one game tick later, builds its route.
     */
    private void add(ExtractorEntity entity, Direction side) {
        Port port = new Port(entity, side);
        Job job = new Job(entity, side, sequence++);
        jobs.put(port, job);
        schedule(job, level.getGameTime() + 1L);
    }

    public void remove(ExtractorEntity entity) {
        for (Direction side : Direction.values()) remove(entity, side);
    }

    /**
     * Fully retires a face job: it leaves the queue, frees its waiters, drops its snapshot and
     * releases its scan claims and chunk watches.
     */
    private void remove(ExtractorEntity entity, Direction side) {
        Job job = jobs.remove(new Port(entity, side));
        if (job == null) return;
        queue.remove(job);
        // Jobs waiting for this one to publish would otherwise wait forever, so they rescan on
        // their next step.
        for (Job waiter : jobs.values()) {
            if (waiter.waitingOn == job) {
                waiter.waitingOn = null;
                waiter.dirty = true;
            }
        }
        // The bump makes the validity check of this job's existing capability caches return false.
        job.generation++;
        job.detachSnapshot();
        releaseScanClaims(job);
        job.releaseObservations();
    }

    /**
     * Removes before changing due, because the queue's order depends on it.
     */
    private void schedule(Job job, long time) {
        queue.remove(job);
        job.due = time;
        queue.add(job);
    }

    /**
     * Services due jobs in due-then-id order. Each serviced job runs steps until it reports a wait
     * or uses its slice, then is requeued or dropped.
     */
    private void tick() {
        long start = System.nanoTime();
        long now = level.getGameTime();
        int budget = PipeConfig.WORK_PER_TICK.get();
        // The configured microseconds become nanoseconds; for example 500 gives 500_000.
        long timeBudgetNanos = PipeConfig.TIME_BUDGET_MICROS.get() * 1_000L;

        lastJobs = 0;
        lastWork = 0;
        // The loop ends as soon as any budget runs out or the earliest job is not yet due, so
        // later jobs simply wait in the queue.
        while (lastWork < budget
                && lastJobs < PipeConfig.JOBS_PER_TICK.get()
                && System.nanoTime() - start < timeBudgetNanos
                && !queue.isEmpty()
                && queue.first().due <= now) {
            Job job = queue.pollFirst();

            // A removed extractor or an unloaded extractor chunk retires the job; this still costs
            // one job and one work unit, so mass cleanup stays within the budgets.
            if (job.entity.isRemoved() || !level.hasChunkAt(job.entity.getBlockPos())) {
                remove(job.entity, job.side);
                lastJobs++;
                lastWork++;
                continue;
            }

            lastJobs++;
            int interval = 1;
            // For example, with a per-job cap of 8, a tick budget of 100 and 96 already used, the
            // slice is 4.
            int slice = Math.min(PipeConfig.WORK_PER_JOB.get(), budget - lastWork);
            int used = 0;
            // A step returning 0 has more to do right away, so it repeats. allowFluidWork is true
            // only while at least two units are left, because a step doing both items and fluids
            // costs 2.
            do {
                interval = job.step(used + 1 < slice);
                used += job.workUnits;
            } while (interval == 0
                    && used < slice
                    && System.nanoTime() - start < timeBudgetNanos);
            lastWork += used;

            // Checked after stepping because the step may have emptied the face buffer on a face
            // that no longer extracts.
            if (!PipeBlock.extracts(job.entity.getBlockState(), job.side)
                    && job.entity.buffer(job.side).isEmpty()) {
                remove(job.entity, job.side);
                continue;
            }

            // A returned 0 means "continue", which becomes the next tick; max keeps the job from
            // being due in the current tick again.
            schedule(job, now + Math.max(1, interval));
        }

        totalWork += lastWork;
        lastNanos = System.nanoTime() - start;
        maxNanos = Math.max(maxNanos, lastNanos);

        // A level whose jobs were all removed during this tick loses its instance.
        if (jobs.isEmpty()) LEVELS.remove(level, this);
    }

    @SubscribeEvent
    public static void tickLevel(LevelTickEvent.Post event) {
        // Only server levels that already have an instance are ticked; no instance is created
        // here.
        if (event.getLevel() instanceof ServerLevel server) {
            PipeNetworks network = LEVELS.get(server);
            if (network != null) network.tick();
        }
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel server && LEVELS.containsKey(server)) {
            LEVELS.get(server).invalidate(event.getChunk().getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel server && LEVELS.containsKey(server)) {
            LEVELS.get(server).invalidate(event.getChunk().getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Drops the level's jobs with the level, without running any per-job cleanup.
        if (event.getLevel() instanceof ServerLevel server) LEVELS.remove(server);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LEVELS.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Operator-level command printing the stats of the sender's level, with times in
        // milliseconds.
        var stats = event.getDispatcher().register(Commands.literal("nerdpipes")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("stats").executes(context -> {
                    // get creates an empty instance for a level without jobs; that level's next
                    // tick drops it again.
                    PipeNetworks n = get(context.getSource().getLevel());
                    context.getSource().sendSuccess(() -> Component.literal(String.format(
                            java.util.Locale.ROOT,
                            "Nerd Pipes | activePipes=%d work=%d/%d jobs=%d totalWork=%d items=%d fluids=%d mB rebuilds=%d tick=%.3fms max=%.3fms budget=%.3fms",
                            n.jobs.size(), n.lastWork, PipeConfig.WORK_PER_TICK.get(), n.lastJobs,
                            n.totalWork, n.moved, n.fluidMoved, n.rebuilds,
                            n.lastNanos / 1_000_000.0, n.maxNanos / 1_000_000.0,
                            PipeConfig.TIME_BUDGET_MICROS.get() / 1_000.0
                    )), false);
                    return 1;
                })));
        // The alias redirects to the same command node for its subcommands. A redirect skips the
        // target's own requirement, so the alias repeats the permission check.
        event.getDispatcher().register(Commands.literal("rnbetterpipe")
                .requires(source -> source.hasPermission(2)).redirect(stats));
    }

    /**
     * One inventory face a job talks to, with item and fluid capability caches for it.
     */
    private final class Endpoint {
        final Face face;
        final BlockCapabilityCache<IItemHandler, Direction> itemCache;
        final BlockCapabilityCache<IFluidHandler, Direction> fluidCache;

        Endpoint(Job owner, BlockPos pos, Direction side, long generation) {
            face = new Face(pos.immutable(), side);
            // A capability change at this face marks the owner dirty and invalidates its shared
            // snapshot, so every job using that route rescans instead of only the owner.
            Runnable invalidated = () -> {
                owner.dirty = true;
                owner.delay.reset();
                if (owner.snapshot != null) invalidate(owner.snapshot);
            };
            // The caches stop counting as valid once the extractor is removed or the owner's
            // generation has moved past the one they were built for.
            itemCache = BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, level, face.pos,
                    side, () -> !owner.entity.isRemoved() && owner.generation == generation, invalidated);
            fluidCache = BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK, level, face.pos,
                    side, () -> !owner.entity.isRemoved() && owner.generation == generation, invalidated);
        }

        /**
         * Returns null while the face's chunk is not loaded, so an unloaded neighbour counts as
         * having no handler.
         */
        IItemHandler handler() {
            return level.hasChunkAt(face.pos) ? itemCache.getCapability() : null;
        }

        IFluidHandler fluidHandler() {
            return level.hasChunkAt(face.pos) ? fluidCache.getCapability() : null;
        }
    }

    /**
     * Scan state, route and transfer cursors for one extractor face. It is owned by the enclosing
     * instance and only runs from tick.
     */
    private final class Job {
        final ExtractorEntity entity;
        final Direction side;
        final long id;
        final AdaptiveDelay delay = new AdaptiveDelay();
        /**
         * Game tick at which the queue releases the job; change it only through schedule.
         */
        long due;
        /**
         * Bumped on every rebuild, adopt and removal, which ends the validity of all endpoints
         * built under the old value.
         */
        long generation;
        /**
         * Full scans this job started; adopting a snapshot does not count.
         */
        long builds;
        /**
         * Makes the next step rebuild; set by chunk watches, capability callbacks, snapshot
         * invalidation and removed scan owners.
         */
        boolean dirty = true;
        /**
         * Set form of the chunks in observations, so observeChunk can skip repeats cheaply.
         */
        final Set<Long> observedChunks = new HashSet<>();
        final List<Observation> observations = new ArrayList<>();

        /**
         * Pipes still to expand; a non-empty frontier means discovery is not finished and no
         * transfers run.
         */
        Deque<BlockPos> frontier;
        Set<BlockPos> visited;
        /**
         * Positions next to extracting pipe faces. They are skipped as destinations so nothing is
         * pushed back into an inventory being pulled from.
         */
        Set<BlockPos> sources;
        Set<Face> faces;
        /**
         * observed holds every face's endpoint, including faces that had no handler when found, so
         * their caches and invalidation callbacks stay reachable.
         */
        List<Endpoint> targets = List.of(), fluidTargets = List.of(), observed = List.of();
        /**
         * Destination orders cached per distribution mode and cleared on every rebuild and adopt.
         */
        final EnumMap<PipeDistribution, List<Endpoint>> targetOrders =
                new EnumMap<>(PipeDistribution.class);
        final EnumMap<PipeDistribution, List<Endpoint>> fluidTargetOrders =
                new EnumMap<>(PipeDistribution.class);
        /**
         * The block this face extracts from, queried through the face pointing back at the pipe.
         */
        Endpoint source;
        RouteSnapshot snapshot;
        /**
         * Job whose scan covers this job's start; this job waits for its snapshot instead of
         * walking the same pipes.
         */
        Job waitingOn;

        PipeTier tier;
        /**
         * Set when the scan passes the configured node limit; the job then only idles at the
         * maximum interval until rebuilt.
         */
        boolean oversized;
        int sourceSlot;
        int sourceScanned;
        int targetIndex;
        int targetSlot;
        int targetsScanned;
        int randomStride = 1;
        int roundRobinCursor;
        /**
         * Simulated stack chosen for the next move; empty means a new one must be picked.
         */
        ItemStack candidate = ItemStack.EMPTY;
        FluidStack fluidCandidate = FluidStack.EMPTY;
        int fluidSourceTank, fluidTanksScanned, fluidTargetIndex, fluidTargetsScanned;
        int fluidRoundRobinCursor;
        /**
         * Work units used by the last step: 1, or 2 when it handled items and fluids.
         */
        int workUnits = 1;
        /**
         * Earliest game tick for the next fluid move, so fluids keep the tier interval even while
         * items step more often.
         */
        long fluidDue;
        /**
         * Alternates item and fluid turns when only one work unit is left in a slice.
         */
        boolean fluidTurn = true;

        Job(ExtractorEntity entity, Direction side, long id) {
            this.entity = entity;
            this.side = side;
            this.id = id;
            // Read once here and again at every rebuild, so a tier change takes effect only after
            // the job is rebuilt.
            tier = entity.settings(side).tier();
        }

        private IItemHandler origin() {
            return source == null ? null : source.handler();
        }

        private IFluidHandler fluidOrigin() {
            return source == null ? null : source.fluidHandler();
        }

        private void observe(BlockPos pos) {
            observeChunk(ChunkPos.asLong(pos));
        }

        /**
         * Registers this job with the chunk's watchers only the first time the chunk is seen, and
         * records the stamp so it can be released later.
         */
        private void observeChunk(long chunk) {
            if (observedChunks.add(chunk)) {
                ChunkStamp stamp = chunks.computeIfAbsent(chunk, ignored -> new ChunkStamp());
                stamp.watchers.add(this);
                observations.add(new Observation(chunk, stamp));
            }
        }

        /**
         * Drops the chunk map entry only if it is still the same stamp and has no watchers left.
         */
        private void releaseObservations() {
            for (Observation observation : observations) {
                observation.stamp.watchers.remove(this);
                if (observation.stamp.watchers.isEmpty()) chunks.remove(observation.chunk, observation.stamp);
            }
            observations.clear();
            observedChunks.clear();
        }

        private void detachSnapshot() { PipeNetworks.this.detachSnapshot(this); }

        /**
         * Takes over a finished route without scanning. Old claims, watches and snapshot are
         * released, and the generation is bumped so the old endpoint caches go quiet. The job then
         * re-watches the route's chunks and builds fresh endpoints it owns for each face. The
         * empty frontier lets the next step go straight to transfers.
         */
        private void adoptSnapshot(RouteSnapshot graph) {
            releaseScanClaims(this);
            waitingOn = null;
            detachSnapshot();
            releaseObservations();
            generation++;
            dirty = false;
            attachSnapshot(this, graph);
            frontier = new ArrayDeque<>();
            visited = graph.pipes;
            sources = graph.sources;
            faces = graph.faces;
            targets = new ArrayList<>();
            fluidTargets = new ArrayList<>();
            observed = new ArrayList<>();
            targetOrders.clear();
            fluidTargetOrders.clear();
            for (long chunk : graph.observedChunks) observeChunk(chunk);
            source = new Endpoint(this, entity.getBlockPos().relative(side),
                    side.getOpposite(), generation);
            for (Face face : faces) {
                Endpoint endpoint = new Endpoint(this, face.pos, face.side, generation);
                observed.add(endpoint);
                // Faces are sorted into item and fluid targets by what they expose right now; a
                // handler showing up later arrives through the cache callback and a rebuild.
                if (endpoint.handler() != null) targets.add(endpoint);
                if (endpoint.fluidHandler() != null) fluidTargets.add(endpoint);
            }
            candidate = ItemStack.EMPTY;
            fluidCandidate = FluidStack.EMPTY;
            targetsScanned = 0;
            targetSlot = 0;
            targetIndex = 0;
            sourceScanned = 0;
            sourceSlot = 0;
            fluidRoundRobinCursor = 0; fluidTargetsScanned = 0; fluidTargetIndex = 0;
            fluidSourceTank = 0; fluidTanksScanned = 0; fluidDue = 0; fluidTurn = true;
            oversized = false;
            delay.reset();
        }

        /**
         * Adopts a valid snapshot that already covers this extractor. Otherwise it starts a new
         * breadth-first scan seeded with the extractor's position and the neighbours of its
         * extracting or buffered faces as sources.
         */
        private void rebuild() {
            // Looked up before detaching, since detaching the last user would invalidate the
            // snapshot this job could otherwise reuse.
            RouteSnapshot shared = findSnapshot(entity.getBlockPos());
            releaseScanClaims(this);
            detachSnapshot();
            releaseObservations();
            waitingOn = null;
            tier = entity.settings(side).tier();
            dirty = false;
            if (shared != null && shared.valid) {
                adoptSnapshot(shared);
                return;
            }

            generation++;
            frontier = new ArrayDeque<>();
            visited = new HashSet<>();
            sources = new HashSet<>();
            faces = new HashSet<>();
            targets = new ArrayList<>();
            fluidTargets = new ArrayList<>();
            observed = new ArrayList<>();
            targetOrders.clear();
            fluidTargetOrders.clear();
            frontier.add(entity.getBlockPos());
            visited.add(entity.getBlockPos());
            // Only an earlier job's claim makes this one wait; otherwise this job takes the start
            // position, replacing any later job's claim.
            Job claimed = scanOwners.get(entity.getBlockPos());
            if (claimed != null && claimed != this && claimed.id < id) {
                waitingOn = claimed;
            } else {
                scanOwners.put(entity.getBlockPos(), this);
            }
            observe(entity.getBlockPos());
            source = new Endpoint(this, entity.getBlockPos().relative(side), side.getOpposite(), generation);
            for (Direction sourceSide : Direction.values()) {
                if (PipeBlock.extracts(entity.getBlockState(), sourceSide) || !entity.buffer(sourceSide).isEmpty()) {
                    sources.add(entity.getBlockPos().relative(sourceSide));
                }
            }
            candidate = ItemStack.EMPTY;
            fluidCandidate = FluidStack.EMPTY;
            targetsScanned = 0;
            targetSlot = 0;
            targetIndex = 0;
            sourceScanned = 0;
            sourceSlot = 0;
            fluidRoundRobinCursor = 0; fluidTargetsScanned = 0; fluidTargetIndex = 0;
            fluidSourceTank = 0; fluidTanksScanned = 0; fluidDue = 0; fluidTurn = true;
            oversized = false;
            delay.reset();
            rebuilds++;
            builds++;
        }

        /**
         * Returns the ticks to wait before the next step: 0 means "step again now". The job
         * rebuilds if dirty, resolves any wait on another scanner, expands one pipe while
         * discovering, publishes the route once discovery ends, then moves items, fluids or both.
         */
        int step(boolean allowFluidWork) {
            workUnits = 1;
            if (dirty) rebuild();
            if (waitingOn != null) {
                // A scanner that went dirty or oversized will not publish, so this job gives up
                // waiting and scans for itself.
                if (waitingOn.dirty || waitingOn.oversized) {
                    waitingOn = null;
                    dirty = true;
                    rebuild();
                } else {
                    RouteSnapshot published = findSnapshot(entity.getBlockPos());
                    // No snapshot yet; look again next tick.
                    if (published == null) return 1;
                    adoptSnapshot(published);
                }
            }
            if (oversized) return PipeConfig.MAX_IDLE_INTERVAL.get();
            if (!frontier.isEmpty()) {
                // Another job may have finished the same network while this one was mid-scan, so
                // the finished route replaces the partial one.
                RouteSnapshot published = findSnapshot(entity.getBlockPos());
                if (published != null && published != snapshot) {
                    adoptSnapshot(published);
                    return 0;
                }
                return discover();
            }
            if (snapshot == null) publishSnapshot();

            boolean hasItems = !targets.isEmpty();
            boolean hasFluids = !fluidTargets.isEmpty();
            // Without fluid targets or a fluid source, only items are handled.
            if (!hasFluids) return stepItems();
            IFluidHandler fluidSource = fluidOrigin();
            if (fluidSource == null) return stepItems();
            boolean fluidDueNow = level.getGameTime() >= fluidDue;
            if (!hasItems) {
                // Integer.MAX_VALUE from tryFluidTransfer means nothing could move, which becomes
                // an idle backoff.
                int fluid = fluidDueNow ? tryFluidTransfer(fluidSource) : tier.interval();
                return fluid == Integer.MAX_VALUE ? idle() : fluid;
            }
            // With one unit left, fluids get every other turn and only when due; a turn with no
            // fluid moved returns 1 instead of backing off.
            if (!allowFluidWork) {
                boolean chooseFluid = fluidTurn && fluidDueNow;
                fluidTurn = !fluidTurn;
                if (!chooseFluid) return stepItems();
                int fluid = tryFluidTransfer(fluidSource);
                return fluid == Integer.MAX_VALUE ? 1 : fluid;
            }
            int fluid = Integer.MAX_VALUE;
            if (fluidDueNow) {
                workUnits++;
                fluid = tryFluidTransfer(fluidSource);
            }
            // Both ran, so the job returns at the sooner of the two waits.
            return Math.min(stepItems(), fluid);
        }

        /**
         * Chooses the candidate from the face buffer first, otherwise by simulating an extract
         * from the current source slot, then tries targets in distribution order.
         */
        private int stepItems() {
            if (targets.isEmpty()) return idle();
            if (!entity.buffer(side).isEmpty()) {
                if (candidate.isEmpty()) {
                    // The buffer stays untouched here; tryTarget takes items from it only once a
                    // destination accepts them.
                    candidate = entity.buffer(side).copyWithCount(Math.min(tier.batch(), entity.buffer(side).getCount()));
                    beginTargetOrder();
                }
            } else if (candidate.isEmpty()) {
                if (!PipeBlock.extracts(entity.getBlockState(), side)) return idle();
                IItemHandler inventory = origin();
                if (inventory == null || inventory.getSlots() == 0) return idle();
                // Wraps the cursor in case the source inventory has shrunk since the last step.
                sourceSlot %= inventory.getSlots();
                candidate = inventory.extractItem(sourceSlot, tier.batch(), true);
                sourceScanned++;
                // Empty or filtered slots advance the cursor and return 0 until every slot has
                // been tried once.
                if (candidate.isEmpty()) return nextSource(inventory.getSlots());
                if (!entity.settings(side).accepts(candidate)) {
                    candidate = ItemStack.EMPTY;
                    return nextSource(inventory.getSlots());
                }
                beginTargetOrder();
            }
            return tryTarget();
        }

        /**
         * Expands one pipe from the frontier. Pipe neighbours open on the facing side are queued,
         * and other neighbours become candidate target faces.
         */
        private int discover() {
            BlockPos pos = frontier.removeFirst();
            // Unloaded or no longer a pipe: the node is skipped and the next step carries on.
            if (!level.hasChunkAt(pos)) return 0;
            var state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof PipeBlock)) return 0;

            for (Direction side : Direction.values()) {
                if (PipeBlock.extracts(state, side)) sources.add(pos.relative(side));
            }

            for (Direction direction : Direction.values()) {
                if (PipeBlock.blocked(state, direction)) continue;
                BlockPos adjacent = pos.relative(direction);
                // Watched before the load check, so a chunk that loads later marks this job dirty
                // and the route is rescanned to include it.
                observe(adjacent);
                if (!level.hasChunkAt(adjacent)) continue;

                if (level.getBlockState(adjacent).getBlock() instanceof PipeBlock) {
                    // Both faces must be open for pipes to connect; visited.add also keeps each
                    // pipe from being queued twice.
                    if (!PipeBlock.blocked(level.getBlockState(adjacent), direction.getOpposite())
                            && visited.add(adjacent)) {
                        Job claimed = scanOwners.get(adjacent);
                        // An earlier job already scanning this pipe will cover the same network,
                        // so this job stops, drops its claims and waits for that snapshot.
                        if (claimed != null && claimed != this && claimed.id < id) {
                            waitingOn = claimed;
                            releaseScanClaims(this);
                            return 0;
                        }
                        scanOwners.putIfAbsent(adjacent, this);
                        // Over the node limit, the scan is abandoned. For example, with a limit of
                        // 4096 the 4097th pipe reached marks the job oversized.
                        if (visited.size() > PipeConfig.MAX_ROUTE_NODES.get()) {
                            oversized = true;
                            frontier.clear();
                            targets.clear();
                            fluidTargets.clear();
                            releaseScanClaims(this);
                            return PipeConfig.MAX_IDLE_INTERVAL.get();
                        }
                        frontier.addLast(adjacent);
                    }
                } else {
                    // The face is the neighbour's side that points back into the pipe, which is
                    // the side its handlers are queried from.
                    Face face = new Face(adjacent, direction.getOpposite());
                    if (faces.add(face)) {
                        Endpoint endpoint = new Endpoint(this, adjacent, direction.getOpposite(), generation);
                        observed.add(endpoint);
                        if (endpoint.handler() != null) targets.add(endpoint);
                        if (endpoint.fluidHandler() != null) fluidTargets.add(endpoint);
                    }
                }
            }
            return 0;
        }

        /**
         * Shares the finished scan. If another job published a route covering this extractor
         * first, that one is adopted instead, so one network never holds two live snapshots from
         * this path.
         */
        private void publishSnapshot() {
            RouteSnapshot shared = findSnapshot(entity.getBlockPos());
            if (shared != null) {
                adoptSnapshot(shared);
                return;
            }
            // The sets are handed over without copying; only the observed chunk set is copied.
            RouteSnapshot created = new RouteSnapshot(visited, sources, faces, Set.copyOf(observedChunks));
            routeSnapshots.add(created);
            attachSnapshot(this, created);
            // The scan is over, so its pipe claims no longer hold back other jobs.
            releaseScanClaims(this);
        }

        /**
         * Works in two phases. Without a candidate it checks one source tank per call,
         * round-robin. Otherwise it tries one target per call, and a successful move sets the
         * fluid wait to the tier interval. Integer.MAX_VALUE means a full pass found nothing.
         */
        private int tryFluidTransfer(IFluidHandler origin) {
            int tanks = origin.getTanks();
            if (tanks <= 0) return Integer.MAX_VALUE;
            if (fluidCandidate.isEmpty()) {
                if (fluidTanksScanned >= tanks) {
                    fluidTanksScanned = 0;
                    return Integer.MAX_VALUE;
                }
                int tank = Math.floorMod(fluidSourceTank, tanks);
                fluidSourceTank = (tank + 1) % tanks;
                fluidTanksScanned++;
                FluidStack inTank = origin.getFluidInTank(tank);
                // With 3 tanks all empty, the calls return 0, 0, then MAX_VALUE as the scan
                // counter reaches 3 and resets.
                if (inTank.isEmpty() || !entity.settings(side).accepts(inTank)) {
                    if (fluidTanksScanned >= tanks) fluidTanksScanned = 0;
                    return fluidTanksScanned == 0 ? Integer.MAX_VALUE : 0;
                }
                fluidCandidate = inTank.copyWithAmount(Math.min(tier.fluidBatch(), inTank.getAmount()));
                fluidTanksScanned = 0;
                beginFluidTargetOrder();
                return 0;
            }

            List<Endpoint> order = fluidTargetOrder();
            if (order.isEmpty()) {
                fluidCandidate = FluidStack.EMPTY;
                return Integer.MAX_VALUE;
            }
            fluidTargetIndex = Math.floorMod(fluidTargetIndex, order.size());
            Endpoint endpoint = order.get(fluidTargetIndex);
            // Source-adjacent positions and the source handler itself are skipped so fluid is not
            // sent back where it came from.
            IFluidHandler destination = sources.contains(endpoint.face.pos) ? null : endpoint.fluidHandler();
            if (destination == null || destination == origin) return nextFluidTarget(order);
            // Executes the move at once (the last argument), capped by the tier's fluid batch.
            FluidStack transferred = FluidUtil.tryFluidTransfer(destination, origin,
                    fluidCandidate.copyWithAmount(Math.min(tier.fluidBatch(), fluidCandidate.getAmount())), true);
            if (transferred.isEmpty()) return nextFluidTarget(order);
            fluidMoved += transferred.getAmount();
            fluidCandidate = FluidStack.EMPTY;
            fluidTargetsScanned = 0;
            // Round-robin resumes after the target that just took fluid.
            fluidRoundRobinCursor = (fluidTargetIndex + 1) % order.size();
            fluidDue = level.getGameTime() + tier.interval();
            delay.reset();
            return tier.interval();
        }

        /**
         * After every target has refused the candidate, it is dropped so the next call rescans
         * tanks.
         */
        private int nextFluidTarget(List<Endpoint> order) {
            fluidTargetIndex = (fluidTargetIndex + 1) % order.size();
            if (++fluidTargetsScanned >= order.size()) {
                fluidTargetsScanned = 0;
                fluidCandidate = FluidStack.EMPTY;
                return Integer.MAX_VALUE;
            }
            return 0;
        }

        /**
         * Fluid order is cached per mode. NEAREST and FURTHEST sort by squared distance, so a face
         * at (3,4,0) from an extractor at the origin scores 25; ties and all other modes sort by
         * packed position.
         */
        private List<Endpoint> fluidTargetOrder() {
            PipeDistribution distribution = entity.settings(side).distribution();
            return fluidTargetOrders.computeIfAbsent(distribution, mode -> {
                List<Endpoint> order = new ArrayList<>(fluidTargets);
                if (mode == PipeDistribution.NEAREST || mode == PipeDistribution.FURTHEST) {
                    Comparator<Endpoint> comparator = Comparator.comparingDouble(endpoint ->
                            entity.getBlockPos().distSqr(endpoint.face.pos));
                    if (mode == PipeDistribution.FURTHEST) comparator = comparator.reversed();
                    order.sort(comparator.thenComparingLong(endpoint -> endpoint.face.pos.asLong()));
                } else {
                    order.sort(Comparator.comparingLong(endpoint -> endpoint.face.pos.asLong()));
                }
                return order;
            });
        }

        /**
         * RANDOM only picks a random start here; nextFluidTarget then steps by one.
         */
        private void beginFluidTargetOrder() {
            List<Endpoint> order = fluidTargetOrder();
            if (order.isEmpty()) return;
            fluidTargetsScanned = 0;
            switch (entity.settings(side).distribution()) {
                case ROUND_ROBIN -> fluidTargetIndex = Math.floorMod(fluidRoundRobinCursor, order.size());
                case NEAREST, FURTHEST -> fluidTargetIndex = 0;
                case RANDOM -> fluidTargetIndex = ThreadLocalRandom.current().nextInt(order.size());
            }
        }

        /**
         * Offers the candidate to one slot of the current target per call. A refused slot returns
         * 0 so the next call tries the next slot. An accepted amount is moved for real from the
         * face buffer or the source slot.
         */
        private int tryTarget() {
            List<Endpoint> order = targetOrder();
            targetIndex = Math.floorMod(targetIndex, order.size());
            Endpoint endpoint = order.get(targetIndex);
            IItemHandler destination = sources.contains(endpoint.face.pos) ? null : endpoint.handler();
            IItemHandler origin = origin();
            if (destination == null || destination == origin || destination.getSlots() == 0) return nextTarget();
            if (targetSlot >= destination.getSlots()) {
                targetSlot = 0;
                return nextTarget();
            }

            int slot = targetSlot++;
            // A simulated insert of a copy measures how much the slot would take without changing
            // either side.
            ItemStack remainder = destination.insertItem(slot, candidate.copy(), true);
            int accepted = candidate.getCount() - remainder.getCount();
            if (accepted <= 0) return 0;
            int inserted;
            if (!entity.buffer(side).isEmpty()) {
                ItemStack held = entity.buffer(side);
                int offered = Math.min(accepted, Math.min(tier.batch(), held.getCount()));
                ItemStack rejected = destination.insertItem(slot, held.copyWithCount(offered), false);
                inserted = offered - rejected.getCount();
                entity.setBuffer(side, held.copyWithCount(held.getCount() - inserted));
            } else {
                // The source may have changed since the candidate was simulated, so it is checked
                // again and the move is abandoned if the slot no longer holds the same item and
                // components.
                if (origin == null || sourceSlot >= origin.getSlots()) return abortCandidate();
                ItemStack available = origin.extractItem(sourceSlot, accepted, true);
                if (available.isEmpty() || !ItemStack.isSameItemSameComponents(available, candidate)) return abortCandidate();
                ItemStack extracted = origin.extractItem(sourceSlot, Math.min(accepted, available.getCount()), false);
                if (extracted.isEmpty()) return abortCandidate();
                if (!ItemStack.isSameItemSameComponents(extracted, candidate)) {
                    restoreSource(origin, extracted);
                    return abortCandidate();
                }
                ItemStack rejected = destination.insertItem(slot, extracted, false);
                inserted = extracted.getCount() - rejected.getCount();
                // Whatever the destination refused goes back into the source.
                if (!rejected.isEmpty()) restoreSource(origin, rejected);
            }
            if (inserted <= 0) return abortCandidate();
            moved += inserted;
            candidate = ItemStack.EMPTY;
            targetsScanned = 0;
            sourceScanned = 0;
            targetSlot = 0;
            // Round-robin continues after the target that just received items.
            roundRobinCursor = (targetIndex + 1) % order.size();
            delay.reset();
            return tier.interval();
        }

        /**
         * Tries source slots in order from 0 until the stack is fully placed.
         */
        private void restoreSource(IItemHandler origin, ItemStack stack) {
            ItemStack remainder = stack;
            for (int i = 0; i < origin.getSlots() && !remainder.isEmpty(); i++) {
                remainder = origin.insertItem(i, remainder, false);
            }
        }

        /**
         * Returns 1 so the next tick picks a fresh candidate from the same source slot.
         */
        private int abortCandidate() {
            candidate = ItemStack.EMPTY;
            targetsScanned = 0;
            return 1;
        }

        /**
         * Moves to the next target; after all targets have refused, it drops the candidate and
         * moves to the next source slot, or idles when working from the face buffer.
         */
        private int nextTarget() {
            List<Endpoint> order = targetOrder();
            PipeDistribution distribution = entity.settings(side).distribution();
            // A RANDOM stride coprime with the target count still reaches every target once per
            // pass.
            targetIndex = (targetIndex + (distribution == PipeDistribution.RANDOM ? randomStride : 1)) % order.size();
            targetSlot = 0;
            if (++targetsScanned < order.size()) return 0;
            targetsScanned = 0;
            candidate = ItemStack.EMPTY;
            if (!entity.buffer(side).isEmpty()) return idle();
            IItemHandler inventory = origin();
            return inventory == null ? idle() : nextSource(inventory.getSlots());
        }

        /**
         * ROUND_ROBIN keeps discovery order; RANDOM sorts by packed position so its stride walks a
         * stable list.
         */
        private List<Endpoint> targetOrder() {
            PipeDistribution distribution = entity.settings(side).distribution();
            return targetOrders.computeIfAbsent(distribution, mode -> {
                List<Endpoint> order = new ArrayList<>(targets);
                if (mode == PipeDistribution.NEAREST || mode == PipeDistribution.FURTHEST) {
                    Comparator<Endpoint> comparator = Comparator.comparingDouble(endpoint ->
                            entity.getBlockPos().distSqr(endpoint.face.pos));
                    if (mode == PipeDistribution.FURTHEST) comparator = comparator.reversed();
                    order.sort(comparator.thenComparingLong(endpoint -> endpoint.face.pos.asLong()));
                } else if (mode == PipeDistribution.RANDOM) {
                    order.sort(Comparator.comparingLong(endpoint -> endpoint.face.pos.asLong()));
                }
                return order;
            });
        }

        /**
         * Sets where the pass over targets starts for the new candidate, according to the current
         * distribution mode.
         */
        private void beginTargetOrder() {
            List<Endpoint> order = targetOrder();
            if (order.isEmpty()) return;
            targetSlot = 0;
            targetsScanned = 0;
            switch (entity.settings(side).distribution()) {
                case ROUND_ROBIN -> targetIndex = Math.floorMod(roundRobinCursor, order.size());
                case NEAREST, FURTHEST -> targetIndex = 0;
                case RANDOM -> {
                    targetIndex = ThreadLocalRandom.current().nextInt(order.size());
                    // For 6 targets the stride is 1 or 5. Starting at 2 with stride 5 visits 2, 1,
                    // 0, 5, 4, 3.
                    randomStride = randomCoprimeStride(order.size());
                }
            }
        }

        /**
         * Redraws from 1 to size-1 until the draw shares no factor with size; one target gets
         * stride 1.
         */
        private int randomCoprimeStride(int size) {
            if (size <= 1) return 1;
            int stride;
            do {
                stride = ThreadLocalRandom.current().nextInt(1, size);
            } while (gcd(stride, size) != 1);
            return stride;
        }

        /**
         * Euclid's algorithm. For example, gcd(4, 6) goes 6→4, 4→2, 2→0 and returns 2.
         */
        private int gcd(int a, int b) {
            while (b != 0) {
                int remainder = a % b;
                a = b;
                b = remainder;
            }
            return a;
        }

        /**
         * With 4 slots, four fruitless calls in a row return 0, 0, 0 and then the idle wait.
         */
        private int nextSource(int slots) {
            sourceSlot++;
            if (sourceScanned >= slots) {
                sourceScanned = 0;
                return idle();
            }
            return 0;
        }

        /**
         * The wait comes from the job's AdaptiveDelay, given the tier interval and the configured
         * maximum. Successful moves and invalidations reset it through delay.reset().
         */
        private int idle() {
            return delay.idle(tier.interval(), PipeConfig.MAX_IDLE_INTERVAL.get());
        }

    }
}
