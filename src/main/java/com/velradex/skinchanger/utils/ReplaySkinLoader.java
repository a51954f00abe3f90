/*
 * Applies a player's skin from the on-disk skin cache, using the player's name taken from the
 * current connection's player list. tryLoad runs on the caller's thread and records the UUID so
 * each player is attempted once. It then hands the cache read to a single low-priority daemon
 * thread. The decoded skin is applied back on the client's own executor, and reset forgets every
 * attempt so players can be tried again.
 */
package com.velradex.skinchanger.utils;

import com.velradex.skinchanger.handlers.PacketHandler;
import com.velradex.skinchanger.net.SkinDiskCache;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReplaySkinLoader {
    private static final Logger LOGGER = LogManager.getLogger("ReplaySkinLoader");

    private static final String SKIN_HOST = PacketHandler.SKIN_HOST;

    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "replay-skin-loader");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * UUIDs already attempted. An entry is removed again when there was no connection or player
     * entry yet, so a later call retries.
     */
    private static final Set<UUID> tried = ConcurrentHashMap.newKeySet();

    private ReplaySkinLoader() {}

    public static void tryLoad(UUID uuid) {
        if (uuid == null) return;
        // add returns false for a UUID already present, which also stops a second concurrent call
        // for the same player.
        if (!tried.add(uuid)) return;

        final class_310 mc = class_310.method_1551();
        final class_634 cpl = mc.method_1562();
        if (cpl == null) {
            tried.remove(uuid);
            return;
        }
        final class_640 info = cpl.method_2871(uuid);
        if (info == null) {
            tried.remove(uuid);
            return;
        }
        final String name = info.method_2966().getName();
        // A missing or empty name leaves the UUID in tried, so that player is not retried until
        // reset.
        if (name == null || name.isEmpty()) return;

        IO.execute(() -> loadFromCache(uuid, name));
    }

    private static void loadFromCache(UUID uuid, String name) {
        // The cache is keyed by the skin host URL with the name appended. On a miss nothing is
        // applied and the UUID stays in tried.
        final String url = SKIN_HOST + name;
        final String key = SkinDiskCache.urlKey(url);

        Optional<byte[]> body = SkinDiskCache.getInstance().getBody(key);
        if (body.isEmpty()) {
            return;
        }
        final byte[] data = body.get();

        // The skin is applied on the client thread, and a failure there is logged, not thrown.
        class_310.method_1551().execute(() -> {
            PlayerModel pm = new PlayerModel(name, uuid.toString());
            try {
                SkinLoaderService.GetInstance().loadPlayerSkin(pm, data);
                LOGGER.info("Replay: applied cached skin for {} ({} bytes)", name, data.length);
            } catch (Throwable t) {
                LOGGER.warn("Replay: apply failed for {}: {}", name, t.toString());
            }
        });
    }

    public static void reset() {
        tried.clear();
    }
}
