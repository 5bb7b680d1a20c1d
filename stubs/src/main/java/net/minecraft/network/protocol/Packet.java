// Stand-in for Minecraft's Packet: a packet for one listener kind.
package net.minecraft.network.protocol;

public interface Packet<T> {}
