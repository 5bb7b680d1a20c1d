// Stand-in for Minecraft's UseOnContext: an item used on one face of a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockPos pos;
    private final Direction face;
    private final Vec3 hit;

    /**
     * Unlike Minecraft's, no hand or hit result is kept, so the face and point are passed in
     * separately.
     */
    public UseOnContext(Level level, Player player, ItemStack stack, BlockPos pos, Direction face, Vec3 hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.pos = pos;
        this.face = face;
        this.hit = hit;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return stack; }
    public BlockPos getClickedPos() { return pos; }
    public Direction getClickedFace() { return face; }
    public Vec3 getClickLocation() { return hit; }
}
