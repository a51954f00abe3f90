/*
 * Client-side record of which player UUIDs have been requested and the highest skin version
 * accepted for each, plus the senders for subscribe requests on the subscribe payload channel.
 * subscribe and subscribeViaSender use the subscribed set so that a UUID is requested only once
 * until reset or forgetSubscription removes it. subscribeAllOnlineViaSender sends a single command
 * and does not touch the set. tryUpdateVersion lets an update through only when its version is
 * strictly higher than the cached one. reset clears both collections and advances epoch, so a
 * caller holding an earlier currentEpoch() value can tell that a reset happened.
 */
package com.velradex.skinchanger.subscription;

import com.velradex.skinchanger.network.RawBytePayloads;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

/**
 * Client-side skin subscription bookkeeping: which players have been subscribed to and the
 * last accepted skin version per player.
 */
public final class SkinSubscriptionState {
    /**
     * A concurrent set, so when threads race to subscribe the same UUID, add returns true for only
     * one of them.
     */
    private static final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> versions = new ConcurrentHashMap<>();
    /**
     * Changed only by reset; currentEpoch values taken before and after a reset always differ.
     */
    private static final AtomicLong epoch = new AtomicLong();

    private SkinSubscriptionState() {}

    public static long currentEpoch() {
        return epoch.get();
    }

    public static void subscribe(final UUID targetUuid) {
        // add returns false for a UUID that is already subscribed, so repeat calls send nothing.
        // The known version is sent as 0, which is the same default that getVersion reports.
        if (subscribed.add(targetUuid)) {
            sendSubscribe(targetUuid, 0L);
        }
    }

    /**
     * Subscribe via the given {@code PacketSender}. Failures are silently ignored.
     */
    public static void subscribeViaSender(final PacketSender sender, final UUID targetUuid) {
        // The UUID is marked as subscribed before the send and stays marked if sendPacket throws,
        // so a later call does not retry a failed send.
        if (!subscribed.add(targetUuid)) {
            return;
        }
        try {
            sender.sendPacket(new RawBytePayloads.SubscribeChannelPayload(buildSubscribeBytes(targetUuid, 0L)));
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Ask the server to push all online players using the given {@code PacketSender}.
     * Failures are silently ignored.
     */
    public static void subscribeAllOnlineViaSender(final PacketSender sender) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The payload is only the command string in DataOutputStream's modified UTF-8 form: a
            // two-byte length followed by the encoded characters.
            out.writeUTF("subscribe_all_online");
            sender.sendPacket(new RawBytePayloads.SubscribeChannelPayload(bytes.toByteArray()));
        } catch (final Throwable ignored) {
        }
    }

    public static long getVersion(final UUID uuid) {
        return versions.getOrDefault(uuid, 0L);
    }

    /**
     * Atomic compare-and-set against the current cached version. Returns true if {@code incoming}
     * was strictly newer (the caller should apply it). Stale or duplicate updates return false.
     */
    public static boolean tryUpdateVersion(final UUID uuid, final long incoming) {
        // A one-element array lets the compute lambda report its decision, because a local
        // variable captured by a lambda must be effectively final.
        final boolean[] accepted = {false};
        versions.compute(uuid, (k, cached) -> {
            // Example: with 5 cached, incoming 7 stores 7 and returns true, while incoming 5 or 3
            // keeps 5 and returns false. With no entry cached, any value is accepted, including 0
            // or a negative value.
            if (cached == null || incoming > cached) {
                accepted[0] = true;
                return incoming;
            }
            return cached;
        });
        return accepted[0];
    }

    public static void reset() {
        subscribed.clear();
        versions.clear();
        epoch.incrementAndGet();
    }

    public static void invalidateVersion(final UUID uuid) {
        // Dropping the cached version means the next tryUpdateVersion for this UUID accepts any
        // value; the subscription mark is left in place.
        versions.remove(uuid);
    }

    public static void forgetSubscription(final UUID uuid) {
        versions.remove(uuid);
        subscribed.remove(uuid);
    }

    private static void sendSubscribe(final UUID targetUuid, final long knownVersion) {
        try {
            ClientPlayNetworking.send(new RawBytePayloads.SubscribeChannelPayload(buildSubscribeBytes(targetUuid, knownVersion)));
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Byte layout: the UTF command "subscribe_player", then the UUID's UTF string (36 characters
     * in canonical form), then the known version as an 8-byte big-endian long.
     */
    private static byte[] buildSubscribeBytes(final UUID targetUuid, final long knownVersion) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("subscribe_player");
        out.writeUTF(targetUuid.toString());
        out.writeLong(knownVersion);
        return bytes.toByteArray();
    }
}
