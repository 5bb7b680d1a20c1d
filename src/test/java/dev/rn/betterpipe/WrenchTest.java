/*
 * Checks the pipe wrench: a plain click blocks or relinks a pipe-to-pipe face on both pipes, a
 * sneak click toggles extraction only toward an inventory, adventure mode refuses both, and
 * selectedSide picks the side from where the hit lands on the block. Chat replies are checked
 * through the player's recorded messages.
 */
package dev.rn.betterpipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WrenchTest {
    private final BlockPos a = new BlockPos(1, 64, 0), b = new BlockPos(2, 64, 0);

    @Test
    void plainClickBlocksBothEndsAndRelinks() {
        try (var host = new Harness()) {
            host.pipes(a, b);
            // Blocking from a's side also sets b's matching face, and clicking b's blocked face
            // relinks both.
            host.wrench(a, Direction.EAST, false);
            assertEquals(PipeConnection.BLOCKED, host.face(a, Direction.EAST));
            assertEquals(PipeConnection.BLOCKED, host.face(b, Direction.WEST));
            host.wrench(b, Direction.WEST, false);
            assertEquals(PipeConnection.PIPE, host.face(a, Direction.EAST));
            assertEquals(PipeConnection.PIPE, host.face(b, Direction.WEST));
            assertEquals(List.of("Disconnected east side", "Reconnected west side"), host.player.messages);
        }
    }

    @Test
    void sneakClickTogglesExtractionOnlyTowardAnInventory() {
        try (var host = new Harness()) {
            host.chest(new BlockPos(0, 64, 0));
            host.pipes(a);
            host.wrench(a, Direction.WEST, true);
            assertEquals(PipeConnection.EXTRACT, host.face(a, Direction.WEST));
            // North of a holds no inventory, so the click leaves the face NONE and only sends a
            // message.
            host.wrench(a, Direction.NORTH, true);
            assertEquals(PipeConnection.NONE, host.face(a, Direction.NORTH));
            host.wrench(a, Direction.WEST, true);
            assertEquals(PipeConnection.NORMAL, host.face(a, Direction.WEST));
            assertEquals(List.of("Extracting from west side", "No inventory or tank on that side", "Stopped extracting from west side"), host.player.messages);
        }
    }

    @Test
    void adventureModeChangesNothing() {
        try (var host = new Harness()) {
            host.chest(new BlockPos(0, 64, 0));
            host.pipes(a, b);
            host.player.setGameMode(GameType.ADVENTURE);
            // Both clicks return FAIL and leave the faces as placement set them.
            assertEquals(InteractionResult.FAIL, host.wrench(a, Direction.WEST, true));
            assertEquals(InteractionResult.FAIL, host.wrench(a, Direction.EAST, false));
            assertEquals(PipeConnection.NORMAL, host.face(a, Direction.WEST));
            assertEquals(PipeConnection.PIPE, host.face(a, Direction.EAST));
        }
    }

    @Test
    void selectedSideUsesTheDominantAxisOfTheHit() {
        BlockPos pos = new BlockPos(0, 0, 0);
        // Every offset from the centre is 0.1 here, and the expected side is the clicked face, UP.
        assertEquals(Direction.UP, PipeWrench.selectedSide(pos, new Vec3(0.6, 0.6, 0.4), Direction.UP));
        // x lies 0.4 from the centre against 0.1 and 0.2, so x wins and its positive sign gives
        // EAST.
        assertEquals(Direction.EAST, PipeWrench.selectedSide(pos, new Vec3(0.9, 0.6, 0.3), Direction.UP));
        // y at 0.4 below the centre beats z at 0.3, giving DOWN whatever face was clicked.
        assertEquals(Direction.DOWN, PipeWrench.selectedSide(pos, new Vec3(0.5, 0.1, 0.8), Direction.NORTH));
        // Ties favour x, then y.
        assertEquals(Direction.WEST, PipeWrench.selectedSide(pos, new Vec3(0.1, 0.9, 0.5), Direction.NORTH));
        assertEquals(Direction.UP, PipeWrench.selectedSide(pos, new Vec3(0.5, 0.9, 0.1), Direction.NORTH));
    }
}
