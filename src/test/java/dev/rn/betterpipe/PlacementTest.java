/*
 * Checks how pipe faces are chosen from neighbours as blocks are placed and removed, that a pipe's
 * shape grows with its connected faces, and that a face blocked with the wrench keeps a pipe
 * placed later from linking.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PlacementTest {
    @Test
    void facesFollowNeighboursAndShapesFollowFaces() {
        try (var host = new Harness()) {
            // Layout: a chest at x 0 west of pipe a, pipe b east of a, and the block above a empty
            // until a chest is put there.
            BlockPos a = new BlockPos(1, 64, 0), b = new BlockPos(2, 64, 0), above = a.relative(Direction.UP);
            host.chest(new BlockPos(0, 64, 0));
            host.pipes(a, b);
            assertEquals(PipeConnection.NORMAL, host.face(a, Direction.WEST));
            assertEquals(PipeConnection.PIPE, host.face(a, Direction.EAST));
            assertEquals(PipeConnection.PIPE, host.face(b, Direction.WEST));
            assertEquals(PipeConnection.NONE, host.face(a, Direction.NORTH));
            // Core plus two arms, plus one tip on the NORMAL face.
            assertEquals(4, host.level.getBlockState(a).getShape(host.level, a).toAabbs().size());

            // Placing and then clearing the chest above makes the UP face follow through neighbour
            // updates, NORMAL and then back to NONE.
            host.chest(above);
            assertEquals(PipeConnection.NORMAL, host.face(a, Direction.UP));
            host.level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(PipeConnection.NONE, host.face(a, Direction.UP));
        }
    }

    @Test
    void pipeBesideABlockedFaceStaysUnlinked() {
        try (var host = new Harness()) {
            BlockPos b = new BlockPos(2, 64, 0), c = new BlockPos(3, 64, 0);
            host.pipes(b);
            host.wrench(b, Direction.EAST, false);
            host.pipes(c);
            assertEquals(PipeConnection.BLOCKED, host.face(b, Direction.EAST));
            assertEquals(PipeConnection.NONE, host.face(c, Direction.WEST));
        }
    }
}
