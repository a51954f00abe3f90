package com.velradex.skinchanger.animation;

import com.velradex.skinchanger.handlers.PacketHandler;
import com.velradex.skinchanger.net.SkinFetchQueue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages active skin transitions for players
 */
public class SkinTransitionManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static SkinTransitionManager instance;

    /**
     * One transition per player; startAnimationInternal stops any running one before putting the
     * new one.
     */
    private final Map<PlayerModel, AnimatedSkinTransition> activeTransitions = new ConcurrentHashMap<>();
    /**
     * The new skin of each start still waiting for its old skin; a later start replaces or drops
     * the entry, so the late fetch callback of an outdated start does nothing.
     */
    private final Map<PlayerModel, byte[]> pendingOldSkinFetches = new ConcurrentHashMap<>();
    private final SkinLoaderService skinLoader;

    // Server URL for fetching skins
    private static final String SKIN_SERVER_URL = PacketHandler.SKIN_HOST;

    /**
     * Registering in the constructor ties the tick handler to the single instance made by
     * getInstance.
     */
    private SkinTransitionManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    public static synchronized SkinTransitionManager getInstance() {
        if (instance == null) {
            instance = new SkinTransitionManager();
        }
        return instance;
    }

    /**
     * Starts a skin transition for a player
     */
    public void startTransition(
            PlayerModel playerModel,
            byte[] oldSkinData,
            byte[] newSkinData,
            AnimatedSkinTransition.TransitionStyle style,
            int durationTicks) {

        pendingOldSkinFetches.remove(playerModel);
        // A missing old skin sends the start down an asynchronous path; the animation then begins
        // from a fetch callback, not before this method returns.
        if (oldSkinData == null) {
            // No previous skin - need to fetch current skin from server first
            LOGGER.info("No previous custom skin for {}, downloading from server...", playerModel.getName());

            // The animation starts once the old skin is loaded
            loadCurrentSkinAndAnimate(playerModel, newSkinData, style, durationTicks);
            return;
        }

        startAnimationInternal(playerModel, oldSkinData, newSkinData, style, durationTicks);
    }

    /**
     * Internal method to start the animation with both skins ready
     */
    private void startAnimationInternal(
            PlayerModel playerModel,
            byte[] oldSkinData,
            byte[] newSkinData,
            AnimatedSkinTransition.TransitionStyle style,
            int durationTicks) {

        LOGGER.info("Starting {} skin transition for {} (duration: {} ticks)",
            style, playerModel.getName(), durationTicks);

        AnimatedSkinTransition transition = new AnimatedSkinTransition(
            oldSkinData,
            newSkinData,
            style,
            durationTicks
        );

        // Stop existing transition if any
        stopTransition(playerModel);

        // Start new transition
        activeTransitions.put(playerModel, transition);
    }

    /**
     * Downloads current player's skin from server to use as "old" skin for animation
     * Uses SkinFetchQueue for the download
     */
    private void loadCurrentSkinAndAnimate(
            PlayerModel playerModel,
            byte[] newSkinData,
            AnimatedSkinTransition.TransitionStyle style,
            int durationTicks) {

        // If no player ID or name, just darken
        if (playerModel.getId() == null || playerModel.getName() == null) {
            // Without both an id and a name there is no key to deduplicate on and no URL to fetch,
            // so the darkened new skin stands in for the old one.
            startAnimationWithDarkenFallback(playerModel, newSkinData, style, durationTicks);
            return;
        }

        // Create a unique UUID for deduplication
        UUID dedupKey;
        try {
            // nameUUIDFromBytes gives the same UUID for the same id every time, so repeated starts
            // for one player share one queue key.
            dedupKey = UUID.nameUUIDFromBytes(
                ("anim:" + playerModel.getId()).getBytes(StandardCharsets.UTF_8)
            );
        } catch (Throwable t) {
            startAnimationWithDarkenFallback(playerModel, newSkinData, style, durationTicks);
            return;
        }

        // The player name is appended raw to the base URL.
        String skinUrl = SKIN_SERVER_URL + playerModel.getName();

        LOGGER.info("Pre-fetching old skin for animation: {}", skinUrl);
        pendingOldSkinFetches.put(playerModel, newSkinData);

        // Queue the pre-skin download through SkinFetchQueue
        SkinFetchQueue.get().enqueue(
            dedupKey,
            skinUrl,
            // onSuccess
            (currentSkin) -> {
                if (!pendingOldSkinFetches.remove(playerModel, newSkinData)) return;
                // An empty or null body counts as failure and takes the same darken path as
                // onError.
                if (currentSkin != null && currentSkin.length > 0) {
                    LOGGER.info("Got pre-skin ({} bytes), starting animation", currentSkin.length);
                    startAnimationInternal(playerModel, currentSkin, newSkinData, style, durationTicks);
                } else {
                    startAnimationWithDarkenFallback(playerModel, newSkinData, style, durationTicks);
                }
            },
            // onError
            (reason) -> {
                if (!pendingOldSkinFetches.remove(playerModel, newSkinData)) return;
                LOGGER.warn("Pre-fetch failed ({}), falling back to darken", reason);
                startAnimationWithDarkenFallback(playerModel, newSkinData, style, durationTicks);
            }
        );
    }

    /**
     * Fallback when pre-load fails - use darkened version as old skin
     */
    private void startAnimationWithDarkenFallback(
            PlayerModel playerModel,
            byte[] newSkinData,
            AnimatedSkinTransition.TransitionStyle style,
            int durationTicks) {

        byte[] darkened = createDarkenedSkin(newSkinData);
        if (darkened != null) {
            startAnimationInternal(playerModel, darkened, newSkinData, style, durationTicks);
        } else {
            // Truly last resort - just load the skin directly without animation
            LOGGER.warn("Darken fallback failed, loading skin without animation");
            // Without an old image no animation is possible, so the new skin is applied directly.
            skinLoader.loadPlayerSkin(playerModel, newSkinData);
        }
    }

    /**
     * Creates a darkened version of the skin for fallback transitions
     */
    private byte[] createDarkenedSkin(byte[] skinData) {
        try {
            // Both images are closed by try-with-resources even when encoding fails, and any
            // exception yields null to the caller.
            try (class_1011 originalImage = class_1011.method_4309(new ByteArrayInputStream(skinData));
                 class_1011 darkenedImage = new class_1011(originalImage.method_4307(), originalImage.method_4323(), true)) {

                int width = originalImage.method_4307();
                int height = originalImage.method_4323();

                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        int rgba = originalImage.method_4315(x, y);

                        // Pixels from method_4315 are read with red in the low byte and alpha in
                        // the high byte, the same layout used for writing below.
                        int r = (rgba >> 0) & 0xFF;
                        int g = (rgba >> 8) & 0xFF;
                        int b = (rgba >> 16) & 0xFF;
                        int a = (rgba >> 24) & 0xFF;

                        // Darken to 30% brightness
                        r = (int) (r * 0.3);
                        g = (int) (g * 0.3);
                        b = (int) (b * 0.3);

                        int darkened = (a << 24) | (b << 16) | (g << 8) | r;
                        darkenedImage.method_4305(x, y, darkened);
                    }
                }

                // Convert to PNG bytes
                BufferedImage bufferedImage =
                    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int rgba = darkenedImage.method_4315(x, y);
                        int a = (rgba >> 24) & 0xFF;
                        int b = (rgba >> 16) & 0xFF;
                        int g = (rgba >> 8) & 0xFF;
                        int r = (rgba >> 0) & 0xFF;
                        // BufferedImage wants ARGB, so red and blue swap places compared to the
                        // image layout read above.
                        int argb = (a << 24) | (r << 16) | (g << 8) | b;
                        bufferedImage.setRGB(x, y, argb);
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage, "PNG", baos);
                return baos.toByteArray();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create darkened skin", e);
            return null;
        }
    }

    /**
     * Stops an active transition for a player
     */
    public void stopTransition(PlayerModel playerModel) {
        activeTransitions.remove(playerModel);
    }

    /**
     * Checks if a player has an active transition
     */
    public boolean hasActiveTransition(PlayerModel playerModel) {
        return activeTransitions.containsKey(playerModel);
    }

    public int getActiveTransitionCount() {
        return activeTransitions.size();
    }

    /**
     * Clears all active transitions
     */
    public void clearAll() {
        activeTransitions.clear();
        LOGGER.info("Cleared all active skin transitions");
    }

    // Transitions are advanced only every UPDATE_INTERVAL client ticks
    private int tickCounter = 0;
    /**
     * Transitions advance once every UPDATE_INTERVAL client ticks, so a transition of N ticks
     * takes about 2N client ticks to play.
     */
    private static final int UPDATE_INTERVAL = 2; // Update every 2 ticks instead of 1

    private void registerTickHandler() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (activeTransitions.isEmpty()) {
                return;
            }

            // The counter only moves while transitions exist, so the first update after an idle
            // period waits a full interval.
            tickCounter++;
            if (tickCounter < UPDATE_INTERVAL) {
                return;
            }
            tickCounter = 0;

            activeTransitions.entrySet().removeIf(entry -> {
                PlayerModel playerModel = entry.getKey();
                AnimatedSkinTransition transition = entry.getValue();

                try {
                    // Get the new skin frame
                    byte[] frameData = transition.tick();

                    // Apply the frame to the player using skin loader service
                    skinLoader.updatePlayerSkinFrame(playerModel, frameData);

                    if (transition.isCompleted()) {
                        LOGGER.info("Completed skin transition for {}", playerModel.getName());
                        return true; // Remove completed transition
                    }

                    return false; // Keep active transition
                } catch (Exception e) {
                    LOGGER.error("Error updating skin transition for {}", playerModel.getName(), e);
                    return true; // Remove failed transition
                }
            });
        });
    }
}
