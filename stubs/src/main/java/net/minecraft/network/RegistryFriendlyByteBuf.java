// Stand-in for Minecraft's RegistryFriendlyByteBuf: bytes written by one side and read back by the other.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.core.BlockPos;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * Reads work only after flip and see only the bytes written before that flip, while a Netty
     * buffer reads what was written without one.
     */
    private DataInputStream in;

    /** Everything written so far, to be read from the start. */
    public RegistryFriendlyByteBuf flip() {
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return this;
    }

    private interface Write { void run() throws IOException; }
    private interface Read<T> { T run() throws IOException; }

    private RegistryFriendlyByteBuf write(Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    private <T> T read(Read<T> read) {
        try {
            return read.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public RegistryFriendlyByteBuf writeByte(int value) { return write(() -> out.writeByte(value)); }
    public RegistryFriendlyByteBuf writeInt(int value) { return write(() -> out.writeInt(value)); }
    public RegistryFriendlyByteBuf writeBoolean(boolean value) { return write(() -> out.writeBoolean(value)); }
    public RegistryFriendlyByteBuf writeUtf(String value) { return write(() -> out.writeUTF(value)); }
    /**
     * Writes three ints here, where Minecraft writes a block position as one packed long.
     */
    public RegistryFriendlyByteBuf writeBlockPos(BlockPos pos) { return writeInt(pos.getX()).writeInt(pos.getY()).writeInt(pos.getZ()); }

    public byte readByte() { return read(in::readByte); }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public int readInt() { return read(in::readInt); }
    public boolean readBoolean() { return read(in::readBoolean); }
    public String readUtf() { return read(in::readUTF); }
    public BlockPos readBlockPos() { return new BlockPos(readInt(), readInt(), readInt()); }
}
