/*
 * Carries a filter sample from client to server for one of the nine filter slots of an open
 * ItemFilterMenu. The client builds it with forItem or forFluid, which trim the sample to one
 * unit, and sends it with send. register must run during payload registration so the codec and
 * handler are known. On the server the handler forwards the sample only when the player's open
 * menu matches the position and face and the slot is between 0 and 8.
 */
package dev.rn.betterpipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record FilterSamplePayload(
    BlockPos pos,
    Direction side,
    int slot,
    boolean fluids,
    ItemStack item,
    FluidStack fluid
) implements CustomPacketPayload {
    public static final Type<FilterSamplePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("rn_better_pipe", "filter_sample")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FilterSamplePayload> STREAM_CODEC = StreamCodec.ofMember(
        FilterSamplePayload::encode,
        FilterSamplePayload::new
    );

    /**
     * Reads fields in the same order encode writes them. The side travels as its 3D data value,
     * and the slot as one unsigned byte.
     */
    private FilterSamplePayload(RegistryFriendlyByteBuf buf) {
        this(
            buf.readBlockPos(),
            Direction.from3DDataValue(buf.readUnsignedByte()),
            buf.readUnsignedByte(),
            buf.readBoolean(),
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
            FluidStack.OPTIONAL_STREAM_CODEC.decode(buf)
        );
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeByte(side.get3DDataValue());
        // The slot is sent as a single byte; the handler's range check decides whether it is used.
        buf.writeByte(slot);
        buf.writeBoolean(fluids);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, item);
        FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, fluid);
    }

    public static FilterSamplePayload forItem(BlockPos pos, Direction side, int slot, ItemStack sample) {
        return new FilterSamplePayload(pos, side, slot, false, sample.copyWithCount(1), FluidStack.EMPTY);
    }

    public static FilterSamplePayload forFluid(BlockPos pos, Direction side, int slot, FluidStack sample) {
        return new FilterSamplePayload(pos, side, slot, true, ItemStack.EMPTY, sample.copyWithAmount(1));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under payload version "1" as a client-to-server payload only.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(TYPE, STREAM_CODEC, FilterSamplePayload::handle);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void send(FilterSamplePayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private static void handle(FilterSamplePayload payload, IPayloadContext context) {
        // enqueueWork runs the check and the update on the main thread. A sample whose menu no
        // longer matches is dropped, for example after the player closes the menu or opens one for
        // another face.
        context.enqueueWork(() -> {
            if (!(context.player().containerMenu instanceof ItemFilterMenu menu)
                || !menu.pipePos().equals(payload.pos())
                || menu.side() != payload.side()
                || !menu.stillValid(context.player())
                || payload.slot() < 0
                || payload.slot() >= 9) {
                return;
            }
            if (payload.fluids()) {
                menu.acceptJeiFluidSample(payload.slot(), payload.fluid());
            } else {
                menu.acceptJeiItemSample(payload.slot(), payload.item());
            }
        });
    }
}
