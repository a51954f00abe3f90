package com.velradex.skinchanger.animation;

import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages player visibility animations (hide/show)
 */
public class PlayerVisibilityManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static PlayerVisibilityManager instance;

    /**
     * Holds at most one transition per player; starting a new hide or show replaces the previous
     * one, which is then no longer ticked.
     */
    private final Map<PlayerModel, DemonVisibilityTransition> activeTransitions = new ConcurrentHashMap<>();
    /**
     * Filled by hidePlayer and by showPlayer when skin data is given, so a later showPlayer
     * without data can restore the skin that was hidden. Entries stay until clearPlayer or
     * clearAll.
     */
    private final Map<PlayerModel, byte[]> originalSkins = new ConcurrentHashMap<>();

    // Hard references to the current frame data of each animated player
    private final Map<PlayerModel, byte[]> currentFrameRefs = new ConcurrentHashMap<>();

    private final SkinLoaderService skinLoader;

    private PlayerVisibilityManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    /**
     * Synchronized so the tick handler is registered exactly once; a second instance would
     * register a second handler that ticks its own map.
     */
    public static synchronized PlayerVisibilityManager getInstance() {
        if (instance == null) {
            instance = new PlayerVisibilityManager();
        }
        return instance;
    }

    /**
     * Hides a player with demon animation
     * @param playerModel The player model
     * @param skinData Original skin data
     * @param hexColor Hex color without # (e.g. "ff3300")
     * @param mode "random" for particle fire, anything else for burning gradient
     * @param durationTicks Animation duration in ticks
     */
    public void hidePlayer(PlayerModel playerModel, byte[] skinData, String hexColor, String mode, int durationTicks) {
        LOGGER.info("Starting hide animation for {} (color: #{}, mode: {}, duration: {} ticks)",
            playerModel.getName(), hexColor, mode, durationTicks);

        // Stored before the transition is built, so the original is kept even if the constructor
        // throws on a bad hex color.
        originalSkins.put(playerModel, skinData);

        DemonVisibilityTransition transition = new DemonVisibilityTransition(
            skinData,
            true,  // hiding
            hexColor,
            mode,
            durationTicks
        );

        activeTransitions.put(playerModel, transition);
    }

    /**
     * Shows a player with demon animation, using the stored original skin
     * @param playerModel The player model
     * @param hexColor Hex color without # (e.g. "ff3300")
     * @param mode "random" for particle fire, anything else for burning gradient
     * @param durationTicks Animation duration in ticks
     */
    public void showPlayer(PlayerModel playerModel, String hexColor, String mode, int durationTicks) {
        showPlayer(playerModel, null, hexColor, mode, durationTicks);
    }

    /**
     * Shows a player with demon animation (with explicit skin data)
     * @param playerModel The player model
     * @param skinData Original skin data, or null to use the stored original
     * @param hexColor Hex color without # (e.g. "ff3300")
     * @param mode "random" for particle fire, anything else for burning gradient
     * @param durationTicks Animation duration in ticks
     */
    public void showPlayer(PlayerModel playerModel, byte[] skinData, String hexColor, String mode, int durationTicks) {
        // Use provided skinData or fallback to stored original
        if (skinData != null) {
            originalSkins.put(playerModel, skinData);
        } else {
            // Null data with no earlier hide or explicit show for this player leaves skinData
            // null, and the method returns without starting anything.
            skinData = originalSkins.get(playerModel);
        }

        if (skinData == null) {
            LOGGER.warn("No original skin data for {}, cannot show", playerModel.getName());
            return;
        }

        LOGGER.info("Starting show animation for {} (color: #{}, mode: {}, duration: {} ticks)",
            playerModel.getName(), hexColor, mode, durationTicks);

        DemonVisibilityTransition transition = new DemonVisibilityTransition(
            skinData,
            false,  // showing
            hexColor,
            mode,
            durationTicks
        );

        activeTransitions.put(playerModel, transition);
    }

    /**
     * Checks if a player has an active transition
     */
    public boolean hasActiveTransition(PlayerModel playerModel) {
        return activeTransitions.containsKey(playerModel);
    }

    public void clearAll() {
        activeTransitions.clear();
        originalSkins.clear();
        currentFrameRefs.clear();

        // Also clear visibility textures
        VisibilityTextureManager.getInstance().clearAll();

        LOGGER.info("Cleared all visibility transitions");
    }

    public void clearPlayer(PlayerModel playerModel) {
        activeTransitions.remove(playerModel);
        originalSkins.remove(playerModel);
        currentFrameRefs.remove(playerModel);

        // Also clear visibility texture
        VisibilityTextureManager.getInstance().clearTexture(playerModel);
    }

    private void registerTickHandler() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (activeTransitions.isEmpty()) {
                return;
            }

            // removeIf on a ConcurrentHashMap view lets hide and show calls from other threads add
            // entries while this pass runs; returning true drops the entry.
            activeTransitions.entrySet().removeIf(entry -> {
                PlayerModel playerModel = entry.getKey();
                DemonVisibilityTransition transition = entry.getValue();

                try {
                    byte[] frameData = transition.tick();

                    // Never apply a null frame; drop the transition instead
                    if (frameData == null) {
                        // tick falls back to the original skin, so null is only seen if that
                        // original was itself null.
                        LOGGER.error("Frame data is NULL for {}! This causes flashing!", playerModel.getName());
                        return true;
                    }

                    // Keep a hard reference to the current frame
                    currentFrameRefs.put(playerModel, frameData);

                    // Use the dedicated visibility texture system
                    // A null location is logged but the transition keeps running, so the next tick
                    // retries the load.
                    class_2960 texLocation = VisibilityTextureManager.getInstance().loadVisibilityFrame(playerModel, frameData);

                    if (texLocation == null) {
                        LOGGER.error("Failed to load visibility texture for {}!", playerModel.getName());
                    }

                    // Checked after loading the frame so the final frame is still shown once
                    // before the entry is removed.
                    if (transition.isCompleted()) {
                        LOGGER.info("Completed demon visibility animation for {}", playerModel.getName());

                        // Schedule cleanup on the client thread after a 500ms delay
                        class_310.method_1551().execute(() -> {
                            // The texture is cleared 500 ms after completion, then back on the
                            // client thread, so the last frame stays on screen for that time
                            // before the texture goes away.
                            CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS)
                                .execute(() -> {
                                    class_310.method_1551().execute(() -> {
                                        // A hide or show started since then keeps its frames.
                                        if (activeTransitions.containsKey(playerModel)) return;
                                        currentFrameRefs.remove(playerModel);
                                        VisibilityTextureManager.getInstance().clearTexture(playerModel);
                                    });
                                });
                        });

                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    LOGGER.error("Error updating visibility transition for {}", playerModel.getName(), e);
                    // Always clear on exception
                    currentFrameRefs.remove(playerModel);
                    // The texture clear is posted to the client thread, while the frame reference
                    // is dropped at once.
                    class_310.method_1551().execute(() -> {
                        VisibilityTextureManager.getInstance().clearTexture(playerModel);
                    });
                    return true;
                }
            });
        });
    }
}
