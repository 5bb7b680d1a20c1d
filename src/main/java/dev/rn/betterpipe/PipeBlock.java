/*
 * Defines the pipe block, whose state records a tier and a connection kind for each of the six
 * faces, indexed by direction ordinal. Plain faces are derived from the neighbour: another pipe, a
 * block exposing an item or fluid handler, or nothing. The derivation always leaves blocked and
 * extracting faces as they are. Outline shapes are built from the connection pattern and cached,
 * every pipe carries an ExtractorEntity, and placement, removal and network-relevant state changes
 * notify PipeNetworks.
 */
package dev.rn.betterpipe;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

public final class PipeBlock extends Block implements EntityBlock {
    /**
     * Central 4 by 4 by 4 pixel cube that every shape contains.
     */
    private static final VoxelShape CORE_SHAPE = Block.box(6, 6, 6, 10, 10, 10);
    public static final EnumProperty<PipeTier> TIER = EnumProperty.create("tier", PipeTier.class);
    /**
     * One property per face, built from Direction.values(), so the list index equals the direction
     * ordinal; connection(side) and the shape masks rely on this.
     */
    public static final List<EnumProperty<PipeConnection>> CONNECTIONS = Arrays.stream(Direction.values())
            .map(direction -> EnumProperty.<PipeConnection>create(direction.getName(), PipeConnection.class))
            .toList();
    /**
     * Core plus arms for each of the 64 combinations of connected faces, with bit i standing for
     * direction ordinal i.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];
    /**
     * Full shapes with couplings and tips, keyed by the three packed masks and filled on first
     * use. The concurrent map lets shape lookups from different threads add entries.
     */
    private static final Map<Integer, VoxelShape> COMPOSITE_SHAPES = new ConcurrentHashMap<>();
    private final PipeTier tier;

    static {
        // The arms are ordered DOWN, UP, NORTH, SOUTH, WEST, EAST to match the direction ordinals.
        VoxelShape[] arms = {
                Block.box(6, 0, 6, 10, 6, 10),
                Block.box(6, 10, 6, 10, 16, 10),
                Block.box(6, 6, 0, 10, 10, 6),
                Block.box(6, 6, 10, 10, 10, 16),
                Block.box(0, 6, 6, 6, 10, 10),
                Block.box(10, 6, 6, 16, 10, 10)};
        // Example: mask 3 sets bits 0 and 1, which gives the core with down and up arms, a
        // vertical pipe.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = CORE_SHAPE;
            for (int i = 0; i < 6; i++) if ((mask & (1 << i)) != 0) shape = Shapes.or(shape, arms[i]);
            SHAPES[mask] = shape;
        }
    }

    public PipeBlock(PipeTier tier) {
        super(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion());
        this.tier = tier;
        // TIER is shared by all pipe blocks, so each block's default state fixes its own tier, and
        // every face starts unconnected.
        BlockState state = this.stateDefinition.any().setValue(TIER, tier);
        for (EnumProperty<PipeConnection> connection : CONNECTIONS) {
            state = state.setValue(connection, PipeConnection.NONE);
        }
        registerDefaultState(state);
    }

    public PipeTier tier() { return tier; }
    public static PipeTier tier(BlockState state) { return state.getValue(TIER); }
    public static EnumProperty<PipeConnection> connection(Direction side) { return CONNECTIONS.get(side.ordinal()); }
    public static boolean extracts(BlockState state, Direction side) { return state.getValue(connection(side)) == PipeConnection.EXTRACT; }
    public static boolean blocked(BlockState state, Direction side) { return state.getValue(connection(side)) == PipeConnection.BLOCKED; }
    public static boolean hasExtraction(BlockState state) {
        for (Direction side : Direction.values()) if (extracts(state, side)) return true;
        return false;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIER);
        for (EnumProperty<PipeConnection> connection : CONNECTIONS) builder.add(connection);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = context.getClickedPos().relative(direction);
            // Placement derives only pipe, normal or no connections; extracting and blocked faces
            // never arise here.
            state = state.setValue(connection(direction),
                    connectionTo(context.getLevel(), neighborPos,
                            context.getLevel().getBlockState(neighborPos), direction));
        }
        return state;
    }

    static PipeConnection connectionTo(LevelAccessor level,
                                       BlockPos neighborPos,
                                       BlockState neighbor,
                                       Direction side) {
        // A neighbouring pipe connects unless its own face toward this one is blocked; an
        // extracting face on it still counts as connected.
        if (neighbor.getBlock() instanceof PipeBlock) {
            return blocked(neighbor, side.getOpposite()) ? PipeConnection.NONE : PipeConnection.PIPE;
        }
        // Other blocks are queried on the face pointing back at this pipe; an eastern neighbour,
        // for example, is asked on its WEST face.
        return hasTransferCapability(level, neighborPos, side.getOpposite())
                ? PipeConnection.NORMAL
                : PipeConnection.NONE;
    }

    static boolean hasTransferCapability(LevelAccessor level, BlockPos pos, Direction face) {
        // Outside a full Level no capability lookup is made, so the face stays unconnected.
        return level instanceof Level world
                && (world.getCapability(Capabilities.ItemHandler.BLOCK, pos, face) != null
                || world.getCapability(Capabilities.FluidHandler.BLOCK, pos, face) != null);
    }

    /// Re-derives the ordinary face connections of a loaded pipe, leaving blocked and
    /// extracting faces alone, and reconnects neighbouring pipes' faces toward it.
    static void normalizeConnectionsOnLoad(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PipeBlock)) return;
        for (Direction side : Direction.values()) {
            BlockPos neighborPos = pos.relative(side);
            // Faces whose neighbour chunk is not loaded are skipped, so loading a pipe at a chunk
            // edge neither loads that chunk nor drops the connection.
            if (!level.hasChunkAt(neighborPos)) continue;
            BlockState neighbor = level.getBlockState(neighborPos);
            PipeConnection current = state.getValue(connection(side));
            if (current != PipeConnection.BLOCKED && current != PipeConnection.EXTRACT) {
                PipeConnection desired = connectionTo(level, neighborPos, neighbor, side);
                // The block is rewritten at once for each changed face. Because state accumulates
                // the earlier changes, later writes keep them.
                if (current != desired) {
                    state = state.setValue(connection(side), desired);
                    level.setBlock(pos, state, Block.UPDATE_ALL);
                }
            }
            if (neighbor.getBlock() instanceof PipeBlock) {
                PipeConnection opposite = neighbor.getValue(connection(side.getOpposite()));
                // A neighbouring pipe's face toward this one becomes PIPE unless it is blocked,
                // extracting or already PIPE, or unless this pipe blocks that side.
                if (opposite != PipeConnection.BLOCKED && opposite != PipeConnection.EXTRACT
                        && opposite != PipeConnection.PIPE && !blocked(state, side)) {
                    neighbor = neighbor.setValue(connection(side.getOpposite()), PipeConnection.PIPE);
                    level.setBlock(neighborPos, neighbor, Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    protected BlockState updateShape(BlockState state,
                                     Direction direction,
                                     BlockState neighbor,
                                     LevelAccessor level,
                                     BlockPos pos,
                                     BlockPos neighborPos) {
        // Client copies keep their state unchanged; only the server derives connections.
        if (level instanceof Level world && world.isClientSide) return state;
        // Blocked and extracting faces are never re-derived from neighbours.
        if (extracts(state, direction) || blocked(state, direction)) return state;
        return state.setValue(connection(direction),
                connectionTo(level, neighborPos, neighbor, direction));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int mask = 0;
        int extractMask = 0;
        int tipMask = 0;
        for (int i = 0; i < 6; i++) {
            PipeConnection mode = state.getValue(CONNECTIONS.get(i));
            // PIPE faces get only an arm and NORMAL faces an arm and a tip. EXTRACT faces get an
            // arm, a tip and a coupling plate.
            if (mode == PipeConnection.NORMAL || mode == PipeConnection.PIPE || mode == PipeConnection.EXTRACT) mask |= 1 << i;
            if (mode == PipeConnection.EXTRACT) { extractMask |= 1 << i; tipMask |= 1 << i; }
            else if (mode == PipeConnection.NORMAL) tipMask |= 1 << i;
        }
        return cachedShape(mask, extractMask, tipMask);
    }

    private static VoxelShape cachedShape(int mask, int extractMask, int tipMask) {
        // Each mask uses 6 bits, so the three fit into 18 bits without overlap. Example:
        // extracting north (bit 2) with a pipe to the south (bit 3) gives mask 12, extractMask 4
        // and tipMask 4, so the key is 12 + 256 + 16384 = 16652.
        int key = mask | (extractMask << 6) | (tipMask << 12);
        return COMPOSITE_SHAPES.computeIfAbsent(key, ignored -> buildShape(mask, extractMask, tipMask));
    }

    private static VoxelShape buildShape(int mask, int extractMask, int tipMask) {
        VoxelShape shape = SHAPES[mask];
        for (Direction side : Direction.values()) {
            if ((extractMask & (1 << side.ordinal())) == 0) continue;
            // Couplings are 8 by 8 pixel plates that reach 0.8 pixel past the face and 1.8 pixel
            // into the block.
            VoxelShape coupling = switch (side) {
                case NORTH -> Block.box(4, 4, -0.8, 12, 12, 1.8);
                case SOUTH -> Block.box(4, 4, 14.2, 12, 12, 16.8);
                case WEST -> Block.box(-0.8, 4, 4, 1.8, 12, 12);
                case EAST -> Block.box(14.2, 4, 4, 16.8, 12, 12);
                case DOWN -> Block.box(4, -0.8, 4, 12, 1.8, 12);
                case UP -> Block.box(4, 14.2, 4, 12, 16.8, 12);
            };
            shape = Shapes.joinUnoptimized(shape, coupling, BooleanOp.OR);
        }
        for (Direction side : Direction.values()) {
            if ((tipMask & (1 << side.ordinal())) == 0) continue;
            // Tips are 4 by 4 pixel stubs lying one pixel outside the block, so the outline
            // extends past faces that meet a non-pipe block or extract.
            VoxelShape tip = switch (side) {
                case NORTH -> Block.box(6, 6, -1, 10, 10, 0);
                case SOUTH -> Block.box(6, 6, 16, 10, 10, 17);
                case WEST -> Block.box(-1, 6, 6, 0, 10, 10);
                case EAST -> Block.box(16, 6, 6, 17, 10, 10);
                case DOWN -> Block.box(6, -1, 6, 10, 0, 10);
                case UP -> Block.box(6, 16, 6, 10, 17, 10);
            };
            shape = Shapes.joinUnoptimized(shape, tip, BooleanOp.OR);
        }
        // Parts are joined unoptimized and optimized only once at the end, rather than after every
        // join.
        return shape.optimize();
    }

    /**
     * Every pipe gets an ExtractorEntity, whether or not any of its faces extracts.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ExtractorEntity(pos, state); }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // Colouring happens only when the loot context carries an ExtractorEntity with a recorded
        // colour, and only pipe items among the drops are changed.
        List<ItemStack> drops = super.getDrops(state, builder);
        // Re-apply the pipe's recorded dye colour to the dropped pipe items.
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof ExtractorEntity entity
                && entity.dyeColor() != null) {
            for (ItemStack stack : drops) if (stack.getItem() instanceof PipeItem) {
                stack.set(DataComponents.BASE_COLOR, entity.dyeColor());
            }
        }
        return drops;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only the server tracks networks. In the test below the block comparison comes first, so
        // tier(oldState) is read only when the old state is this same block and has the property;
        // after that the tier and each of the six faces are compared.
        if (!(level instanceof ServerLevel server)) return;
        // Only changes that can alter the network graph rebuild it.
        boolean graphChanged = state.getBlock() != oldState.getBlock()
                || tier(state) != tier(oldState)
                || java.util.stream.IntStream.range(0, 6).anyMatch(index ->
                        state.getValue(CONNECTIONS.get(index)) != oldState.getValue(CONNECTIONS.get(index)));
        if (graphChanged) {
            PipeNetworks.topologyChanged(server, pos);
            // After the network is notified, the block entity at this position also refreshes its
            // scheduling.
            if (level.getBlockEntity(pos) instanceof ExtractorEntity entity) entity.refreshScheduling();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change of block counts; a state change within the same block, such as a
        // connection update, keeps the entity and its contents.
        if (state.getBlock() != newState.getBlock()) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof ExtractorEntity entity) {
                // Contents are dropped before super.onRemove runs, while the block entity can
                // still be read at this position.
                entity.dropContents(level, pos);
            }
            if (level instanceof ServerLevel server) PipeNetworks.topologyChanged(server, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
