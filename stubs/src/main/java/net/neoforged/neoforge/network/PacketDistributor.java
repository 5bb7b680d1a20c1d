// Stand-in for NeoForge's PacketDistributor: a client payload is encoded, decoded and handled for the server player.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void sendToServer(T payload) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buf, payload);
        T received = registration.codec().decode(buf.flip());
        Player sender = Minecraft.getInstance().getServerPlayer();
        // The handler runs at once on this thread and enqueueWork runs its task inline; NeoForge
        // sends the payload over the network and queues work on the main thread.
        registration.handler().accept(received, new IPayloadContext() {
            @Override public Player player() { return sender; }
            @Override public void enqueueWork(Runnable work) { work.run(); }
        });
    }

    private PacketDistributor() {}
}
