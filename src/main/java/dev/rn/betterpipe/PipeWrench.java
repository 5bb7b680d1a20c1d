/*
 * Changes the connection of one pipe side on the server, taking the side from where the pipe was
 * hit rather than only from the clicked face. Sneak-use toggles a side between extract and normal.
 * Plain use toggles a side between blocked and its default connection, and mirrors the change on a
 * neighbouring pipe. Each change is written with setBlock, reported to
 * PipeNetworks.topologyChanged and followed by refreshScheduling on any extractor entity at that
 * position. The client returns SUCCESS without changing anything.
 */
package dev.rn.betterpipe;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class PipeWrench extends Item {
    public PipeWrench(Properties properties) { super(properties); }

    /**
     * Measures the hit point from the block centre and returns the direction of the axis with the
     * largest offset, with ties going to x, then y. Hits within 0.25001 of the centre on every
     * axis fall back to the clicked face. Example: offset (0.3, 0.1, -0.2) gives ax 0.3 as
     * largest, so EAST.
     */
    static Direction selectedSide(BlockPos pos, Vec3 hit, Direction fallback) {
        Vec3 v = hit.subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (Math.max(ax, Math.max(ay, az)) <= 0.25001) return fallback;
        if (ax >= ay && ax >= az) return v.x < 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return v.y < 0 ? Direction.DOWN : Direction.UP;
        return v.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        var level = context.getLevel();
        var pos = context.getClickedPos();
        if (!(level.getBlockState(pos).getBlock() instanceof PipeBlock)) return InteractionResult.PASS;
        // Without a player there are no permissions to check and nobody to message, so the use
        // passes.
        if (player == null) return InteractionResult.PASS;
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return InteractionResult.FAIL;
        // The client stops here; every state change below runs on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        var state = level.getBlockState(pos);
        Direction side = selectedSide(pos, context.getClickLocation(), context.getClickedFace());
        boolean extract = PipeBlock.extracts(state, side);
        var target = pos.relative(side);

        if (player.isShiftKeyDown()) {
            if (!extract) {
                // Switching a side to extract needs a loaded neighbour that is not a pipe and has
                // a transfer capability on the facing side; otherwise a message is shown and
                // nothing changes.
                if (!server.hasChunkAt(target)
                        || level.getBlockState(target).getBlock() instanceof PipeBlock
                        || !PipeBlock.hasTransferCapability(level, target, side.getOpposite())) {
                    player.displayClientMessage(Component.translatable("message.rn_better_pipe.no_inventory"), true);
                    return InteractionResult.CONSUME;
                }
            }
            // migrateLegacyUpgrade runs before the state change, and only when the side is turning
            // into extract mode.
            if (!extract && level.getBlockEntity(pos) instanceof ExtractorEntity extractor) extractor.migrateLegacyUpgrade(side);
            // An extracting side becomes NORMAL; any other side becomes EXTRACT.
            level.setBlock(pos, state.setValue(PipeBlock.connection(side),
                    extract ? PipeConnection.NORMAL : PipeConnection.EXTRACT), Block.UPDATE_ALL);
            // Reported after setBlock, so the new connection is already in the world when the
            // network is told and the extractor reschedules.
            PipeNetworks.topologyChanged(server, pos);
            if (level.getBlockEntity(pos) instanceof ExtractorEntity extractor) extractor.refreshScheduling();
            player.displayClientMessage(Component.translatable(
                    extract ? "message.rn_better_pipe.normal" : "message.rn_better_pipe.extract",
                    Component.translatable("direction.rn_better_pipe." + side.getName())), true);
            return InteractionResult.CONSUME;
        }

        // The neighbour is only read when its chunk is loaded; an unloaded neighbour counts as
        // neither a pipe nor an inventory.
        boolean loaded = server.hasChunkAt(target);
        var neighbor = loaded ? level.getBlockState(target) : null;
        boolean neighborPipe = neighbor != null && neighbor.getBlock() instanceof PipeBlock;
        // Changing a neighbouring pipe also requires permission at that position.
        if (neighborPipe && !level.mayInteract(player, target)) return InteractionResult.FAIL;
        // The side counts as blocked if either this side or the neighbour's facing side is
        // blocked, so one click reconnects both ends.
        boolean blocked = PipeBlock.blocked(state, side)
                || (neighborPipe && PipeBlock.blocked(neighbor, side.getOpposite()));
        // Reconnect target: PIPE toward a pipe, NORMAL toward a loaded block with a transfer
        // capability, otherwise NONE.
        PipeConnection defaultConnection = neighborPipe ? PipeConnection.PIPE
                : neighbor != null && PipeBlock.hasTransferCapability(level, target, side.getOpposite())
                ? PipeConnection.NORMAL : PipeConnection.NONE;
        level.setBlock(pos, state.setValue(PipeBlock.connection(side),
                blocked ? defaultConnection : PipeConnection.BLOCKED), Block.UPDATE_ALL);
        if (neighborPipe) {
            // Read again after the first setBlock, because its updates may have changed the
            // neighbour's state.
            var peerState = level.getBlockState(target);
            // The neighbour's facing side is set to match, PIPE on reconnect or BLOCKED on
            // disconnect, so both ends agree.
            level.setBlock(target, peerState.setValue(PipeBlock.connection(side.getOpposite()),
                    blocked ? PipeConnection.PIPE : PipeConnection.BLOCKED), Block.UPDATE_ALL);
            PipeNetworks.topologyChanged(server, target);
            if (level.getBlockEntity(target) instanceof ExtractorEntity peer) peer.refreshScheduling();
        }
        // Reported for this position in both the pipe and non-pipe cases, after any neighbour
        // update.
        PipeNetworks.topologyChanged(server, pos);
        if (level.getBlockEntity(pos) instanceof ExtractorEntity extractor) extractor.refreshScheduling();
        player.displayClientMessage(Component.translatable(
                blocked ? "message.rn_better_pipe.reconnected" : "message.rn_better_pipe.disconnected",
                Component.translatable("direction.rn_better_pipe." + side.getName())), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("message.rn_better_pipe.wrench_hint"));
    }
}
