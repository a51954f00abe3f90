package com.velradex.skinchanger.textures;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages GPU textures for visibility data
 */
public class VisibilityTextureManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static VisibilityTextureManager instance;

    /**
     * Keyed by PlayerModel, so PlayerModel equality decides whether a new frame replaces an
     * existing texture.
     */
    private final Map<PlayerModel, StrongSkinTexture> activeTextures = new ConcurrentHashMap<>();
    private final Map<PlayerModel, class_2960> textureLocations = new ConcurrentHashMap<>();

    private VisibilityTextureManager() {
    }

    public static synchronized VisibilityTextureManager getInstance() {
        if (instance == null) {
            instance = new VisibilityTextureManager();
        }
        return instance;
    }

    /**
     * Upload one decoded visibility frame to the GPU.
     * The byte[] is copied into a fresh DirectByteBuffer which is then handed to StrongSkinTexture.
     */
    public class_2960 loadVisibilityFrame(final PlayerModel playerModel, final byte[] frameData) {
        try {
            // Direct buffer in native byte order holding an exact copy of the frame; rewind resets
            // position to 0 so decoding starts at the first byte.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(frameData.length)
                    .order(ByteOrder.nativeOrder());
            buffer.put(frameData);
            buffer.rewind();

            // Location is created once per player from its id (or name fallback) plus a random suffix.
            final String key = playerModel.getId() != null
                    ? playerModel.getId().toLowerCase()
                    : playerModel.getName() != null ? playerModel.getName().toLowerCase() : "anon";

            // The location is fixed after the first frame for a player; later frames register a
            // new texture under the same location. The random suffix keeps players that share a
            // key apart.
            final class_2960 location = textureLocations.computeIfAbsent(playerModel,
                    p -> class_2960.method_60655("skin_changer",
                            "visibility/" + key + "_" + UUID.randomUUID()));

            // Create our strong texture
            final StrongSkinTexture texture = new StrongSkinTexture(location, buffer);

            // Store it keyed by the player model
            final StrongSkinTexture previous = activeTextures.put(playerModel, texture);
            // The old texture is released on the client thread; the new one is registered at the
            // same location in a separately queued task.
            if (previous != null) {
                // Release GL resources on the client thread
                class_310.method_1551().execute(previous::release);
            }

            // Register the texture at its location on the client thread
            class_310.method_1551().execute(() -> {
                class_310.method_1551().method_1531().method_4616(location, texture);
            });

            return location;

        } catch (final Exception e) {
            LOGGER.error("Failed to load visibility frame", e);
            // null signals failure; a null playerModel or frameData also ends here via the caught
            // exception.
            return null;
        }
    }

    /**
     * Get texture location for rendering
     */
    public class_2960 getTextureLocation(final PlayerModel playerModel) {
        return textureLocations.get(playerModel);
    }

    /**
     * Check if player has visibility texture
     */
    public boolean hasTexture(final PlayerModel playerModel) {
        return activeTextures.containsKey(playerModel);
    }

    /**
     * Clear texture for specific player
     */
    public void clearTexture(final PlayerModel playerModel) {
        final StrongSkinTexture texture = activeTextures.remove(playerModel);
        // Both maps are emptied immediately, while GL release and unregistering happen later on
        // the client thread.
        final class_2960 location = textureLocations.remove(playerModel);

        class_310.method_1551().execute(() -> {
            if (texture != null) {
                texture.release();
            }
            if (location != null) {
                class_310.method_1551().method_1531().method_4615(location);
            }
        });

        LOGGER.info("Cleared visibility texture for {}", playerModel.getName());
    }

    /**
     * Clear all textures
     */
    public void clearAll() {
        // Copies the keys first, because clearTexture removes entries from this same map while
        // iterating.
        final PlayerModel[] snapshot = activeTextures.keySet().toArray(new PlayerModel[0]);
        for (final PlayerModel player : snapshot) {
            clearTexture(player);
        }
        LOGGER.info("Cleared all visibility textures");
    }
}
