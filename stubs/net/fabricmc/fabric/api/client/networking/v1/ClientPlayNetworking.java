/*
 * Stand-in for Fabric API's client play networking. Incoming bytes are decoded with the codec
 * registered for their channel and handed to its receiver on the client thread; outgoing payloads
 * are encoded with theirs and printed as "-> channel hex".
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        if (class_310.method_1551().method_1562() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        class_2960 channel = payload.method_56479().id();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().get(channel);
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + channel);
        class_9129 buf = new class_9129(new byte[0]);
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        System.out.println("-> " + channel + " " + HexFormat.of().formatHex(bytes));
    }

    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    /**
     * The server's bytes on a channel: false when no codec is registered for it; a codec that
     * refuses the bytes throws, which drops the connection in the game.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_2960 channel, byte[] bytes) {
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().get(channel);
        if (codec == null) return false;
        class_8710 payload = codec.decode(new class_9129(bytes));
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (handler != null) {
            class_310 client = class_310.method_1551();
            client.execute(() -> handler.receive(payload, () -> client));
        }
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
