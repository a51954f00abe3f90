package com.velradex.skinchanger.handlers;

import com.velradex.sgson.SGsonBase;
import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.animation.AnimatedSkinTransition;
import com.velradex.skinchanger.animation.PlayerVisibilityManager;
import com.velradex.skinchanger.animation.SkinTransitionManager;
import com.velradex.skinchanger.animation.TransitionGate;
import com.velradex.skinchanger.net.SkinFetchQueue;
import com.velradex.skinchanger.network.RawBytePayloads;
import com.velradex.skinchanger.packets.PlayerAlphaPacket;
import com.velradex.skinchanger.packets.PlayerVisibilityPacket;
import com.velradex.skinchanger.packets.SkinPlayerPacket;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.veldanor.skin_changer.client.api.ISkin;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;
import me.veldanor.skin_changer.fabric.SkinChangerFabric;
import me.veldanor.skin_changer.server.SkinProviderController;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

import org.apache.logging.log4j.Logger;

/**
 * Handles incoming skin packets from the server.
 * Uses Fabric's networking API.
 */
public final class PacketHandler {
    private static final Logger LOGGER = SkinChangerFabric.LOGGER;

    public static final class_2960 SKIN_CHANNEL = class_2960.method_60655("skinchanger", "channel");
    public static final class_2960 VISIBILITY_CHANNEL = class_2960.method_60655("skinchanger", "visibility");
    public static final class_2960 ALPHA_CHANNEL = class_2960.method_60655("skinchanger", "alpha");

    // Host of the stored skins; the system property skinchanger.skinHost points it elsewhere.
    public static final String SKIN_HOST =
            System.getProperty("skinchanger.skinHost", "https://skins.skinhost.example/SKIN/STORAGE/");

    // Active player UUID -> skin type mapping (for tracking)
    private static final Map<String, String> playersSkins = new ConcurrentHashMap<>();

    // Content-hash cache to detect whether new bytes differ from the last animated skin.
    private static final Map<String, Integer> lastAnimatedSkinHash = new ConcurrentHashMap<>();

    // Animation settings
    private static boolean enableAnimations = true;
    private static AnimatedSkinTransition.TransitionStyle defaultTransitionStyle =
            AnimatedSkinTransition.TransitionStyle.RADIAL;
    private static int defaultTransitionDuration = 20; // ticks

    /**
     * Registers all packet handlers.
     */
    public static void registerHandlers() {
        ClientPlayNetworking.registerGlobalReceiver(
                RawBytePayloads.SkinChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleSkinPacket(payload.bytes());
                    } catch (MalformedURLException e) {
                        LOGGER.error(e);
                        e.printStackTrace();
                    }
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                RawBytePayloads.VisibilityChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleVisibilityPacket(payload.bytes());
                    } catch (Exception e) {
                        LOGGER.error("Error handling visibility packet", e);
                        e.printStackTrace();
                    }
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                RawBytePayloads.AlphaChannelPayload.TYPE,
                (payload, context) -> {
                    try {
                        handleAlphaPacket(payload.bytes());
                    } catch (Exception e) {
                        LOGGER.error("Error handling alpha packet", e);
                        e.printStackTrace();
                    }
                }
        );
    }

    private static void handleSkinPacket(byte[] bytes) throws MalformedURLException {
        String packetData = new String(bytes, StandardCharsets.UTF_8);

        SkinPlayerPacket packet = SGsonBase.create().fromJsonToObject(packetData, new SkinPlayerPacket());

        final String uuid = packet.getUuid();
        final String name = packet.getName();
        final String skin = packet.getSkin();
        final String animation = packet.getAnimation();
        final int animationDuration = packet.getAnimationDuration() > 0 ? packet.getAnimationDuration() : 20;
        final boolean forceUpdate = packet.isUpdated();

        PlayerModel playerModel = new PlayerModel(name, uuid);

        // Versioned dedupe via SkinSubscriptionState: drop the packet if version is not newer.
        try {
            UUID targetUuid = UUID.fromString(uuid);
            if (!SkinSubscriptionState.tryUpdateVersion(targetUuid, packet.getVersion())) {
                LOGGER.info("Skipping stale/duplicate skin packet for {} (incoming v{}, cached v{})",
                        name, packet.getVersion(), SkinSubscriptionState.getVersion(targetUuid));
                return; // drop
            }
            // New version: forget the cached mapping and hash so the new skin gets applied.
            playersSkins.remove(uuid);
            lastAnimatedSkinHash.remove(uuid);
        } catch (IllegalArgumentException ignored) {
            // malformed uuid — proceed without versioning rather than dropping silently
        }

        // Get local skin service for caching
        SkinProviderController localSkinController = SkinProviderController.GetInstance();
        SkinLoaderService localSkinLoader = SkinLoaderService.GetInstance();

        // Determine if animation should be used. Empty or "none" → no animation (instant swap).
        final boolean hasAnimation = animation != null
                && !animation.isEmpty()
                && !animation.equalsIgnoreCase("none");

        if (forceUpdate && hasAnimation) {
            LOGGER.info("Force update flag set, clearing hash to allow animation");
            lastAnimatedSkinHash.remove(uuid);
        }

        // Apply animation style from packet if provided
        if (hasAnimation) {
            try {
                AnimatedSkinTransition.TransitionStyle style =
                        AnimatedSkinTransition.TransitionStyle.valueOf(animation.toUpperCase());
                setTransitionStyle(style);
                setTransitionDuration(animationDuration);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid animation style: {}, using default", animation);
            }
        }
        // Read now, since the fetch completes later and another packet may change the defaults.
        final AnimatedSkinTransition.TransitionStyle style = defaultTransitionStyle;
        final int duration = defaultTransitionDuration;

        try {
            if (skin.equalsIgnoreCase("default")) {
                // Reset to default skin.
                playersSkins.remove(uuid);
                localSkinController.clearPlayerSkin(name, uuid);
                localSkinLoader.loadPlayerSkin(playerModel, null);
                return;
            } else if (skin.equalsIgnoreCase("original") || skin.toLowerCase().startsWith("original:")) {
                // Load the stored skin from the skin host. Optional "original:Name" loads
                // another player's stored skin; by default the player's own is used.
                String originalFilename = name;
                if (skin.toLowerCase().startsWith("original:")) {
                    originalFilename = skin.substring(9);
                }
                loadOriginalSkin(playerModel, originalFilename, hasAnimation, style, duration, packet.getVersion());
                playersSkins.put(uuid, skin);
                return;
            } else if (skin.startsWith("lib:")) {
                // Legacy lib: skins are no longer supported; fall back to the default skin.
                LOGGER.warn("Received legacy lib: skin '{}' for {} — feature removed, falling back to default",
                        skin, name);
                playersSkins.remove(uuid);
                localSkinController.clearPlayerSkin(name, uuid);
                localSkinLoader.loadPlayerSkin(playerModel, null);
                // Invalidate the version just consumed so the next packet is accepted.
                try { SkinSubscriptionState.invalidateVersion(UUID.fromString(uuid)); }
                catch (IllegalArgumentException ignored) {}
                return;
            } else {
                // Anything else is treated as a skin URL.
                playersSkins.put(uuid, skin);
                loadUrlSkinWithAnimation(playerModel, skin, hasAnimation, style, duration);
            }
        } catch (Exception exception) {
            LOGGER.error("Error handling skin packet", exception);
            exception.printStackTrace();
            // Without invalidation we'd be stuck on the new version.
            try { SkinSubscriptionState.invalidateVersion(UUID.fromString(uuid)); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Load the player's stored skin from the skin host and apply it.
     * A positive version is appended as a query parameter.
     */
    private static void loadOriginalSkin(PlayerModel playerModel, String originalFilename, boolean useAnimation,
                                         AnimatedSkinTransition.TransitionStyle style, int duration, long version) {
        LOGGER.info("Loading original skin for player '{}' (target: {}, v={})",
                playerModel.getName(), originalFilename, version);

        String url = SKIN_HOST + originalFilename;
        if (version > 0) url = url + "?v=" + version;

        UUID targetUuid;
        try {
            targetUuid = UUID.fromString(playerModel.getId());
        } catch (IllegalArgumentException ex) {
            LOGGER.warn("loadOriginalSkin: bad UUID '{}' for player {}", playerModel.getId(), playerModel.getName());
            return;
        }

        SkinFetchQueue.get().enqueue(
                targetUuid, url,
                body -> {
                    if (useAnimation) {
                        LOGGER.info("Applying original skin for '{}' with animation ({} bytes)", originalFilename, body.length);
                        boolean applied = loadSkinWithAnimation(playerModel, body, style, duration);
                        if (!applied) {
                            SkinSubscriptionState.invalidateVersion(targetUuid);
                        }
                    } else {
                        LOGGER.info("Applying original skin for '{}' ({} bytes)", originalFilename, body.length);
                        SkinLoaderService.GetInstance().loadPlayerSkin(playerModel, body);
                    }
                },
                reason -> {
                    LOGGER.error("Failed to fetch original skin for '{}': {}", originalFilename, reason);
                    // Fetch failed — re-allow the next packet with this version.
                    SkinSubscriptionState.invalidateVersion(targetUuid);
                }
        );
    }

    /**
     * Load URL skin with animation support.
     */
    private static void loadUrlSkinWithAnimation(PlayerModel playerModel, String urlSkin, boolean useAnimation,
                                                 AnimatedSkinTransition.TransitionStyle style, int duration) {
        SkinLoaderService localSkinLoader = SkinLoaderService.GetInstance();

        UUID targetUuid;
        try { targetUuid = UUID.fromString(playerModel.getId()); }
        catch (IllegalArgumentException ex) {
            LOGGER.warn("loadUrlSkin: bad UUID for {}", playerModel.getName());
            return;
        }

        SkinFetchQueue.get().enqueue(
                targetUuid, urlSkin,
                body -> {
                    if (useAnimation) {
                        LOGGER.info("Applied URL skin for {} with animation ({} bytes)", playerModel.getName(), body.length);
                        boolean applied = loadSkinWithAnimation(playerModel, body, style, duration);
                        if (!applied) {
                            SkinSubscriptionState.invalidateVersion(targetUuid);
                        }
                    } else {
                        LOGGER.info("Applied URL skin for {} ({} bytes)", playerModel.getName(), body.length);
                        localSkinLoader.loadPlayerSkin(playerModel, body);
                    }
                },
                reason -> {
                    LOGGER.error("Failed to fetch URL skin for {}: {}", playerModel.getName(), reason);
                    SkinSubscriptionState.invalidateVersion(targetUuid);
                }
        );
    }

    /**
     * Load skin with animation transition effect.
     *
     * @return true if the skin was applied (animated or instant), false if blocked.
     */
    private static boolean loadSkinWithAnimation(PlayerModel playerModel, byte[] newSkinData,
                                                 AnimatedSkinTransition.TransitionStyle style, int duration) {
        SkinLoaderService localSkinLoader = SkinLoaderService.GetInstance();
        SkinTransitionManager transitionManager = SkinTransitionManager.getInstance();
        PlayerVisibilityManager visibilityManager = PlayerVisibilityManager.getInstance();

        // Skip if visibility animation is currently active
        if (visibilityManager.hasActiveTransition(playerModel)) {
            LOGGER.info("Skipping skin load - visibility animation active for {}", playerModel.getName());
            return false;
        }

        // If animations are disabled or the gate refuses a transition, just load instantly
        if (!enableAnimations || !TransitionGate.allow(playerModel, transitionManager.getActiveTransitionCount())) {
            localSkinLoader.loadPlayerSkin(playerModel, newSkinData);
            return true;
        }

        // Content hash to detect "same bytes as last animated skin".
        int newSkinHash = cheapContentHash(newSkinData);
        final String uuid = playerModel.getId();
        boolean sameAsLast = false;
        if (uuid != null && lastAnimatedSkinHash.containsKey(uuid)) {
            int last = lastAnimatedSkinHash.get(uuid);
            if (last == newSkinHash) {
                sameAsLast = true;
            } else {
                LOGGER.info("Detected skin change (hash {} -> {}), will animate", last, newSkinHash);
            }
        }

        // If a transition for this player is already running:
        //  - if the new skin matches the one currently animating → duplicate, ignore
        //  - otherwise cancel the old transition and start the new animation.
        if (transitionManager.hasActiveTransition(playerModel)) {
            if (sameAsLast) {
                return true;
            }
            LOGGER.info("Interrupting active transition for {} — new skin requested", playerModel.getName());
            transitionManager.stopTransition(playerModel);
            // Fall through to animate the new skin
        } else if (sameAsLast) {
            // No active transition + identical to last → duplicate; only make sure a skin is applied.
            if (localSkinLoader.getSkin(playerModel) == null) {
                localSkinLoader.loadPlayerSkin(playerModel, newSkinData);
            }
            return true;
        }

        // Get old skin data
        ISkin oldSkin = localSkinLoader.getSkin(playerModel);
        byte[] oldSkinData = null;
        if (oldSkin != null) {
            try {
                ByteBuffer data = oldSkin.getData();
                if (data != null) {
                    oldSkinData = new byte[data.remaining()];
                    data.duplicate().get(oldSkinData);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not get old skin data for animation", e);
            }
        }

        // Record hash BEFORE starting transition so a duplicate arriving mid-animation
        // is caught by the early-exit above.
        if (uuid != null) lastAnimatedSkinHash.put(uuid, newSkinHash);

        LOGGER.info("Starting {} skin transition for {} (duration: {} ticks)",
                style, playerModel.getName(), duration);
        transitionManager.startTransition(
                playerModel,
                oldSkinData,
                newSkinData,
                style,
                duration
        );
        return true;
    }

    /**
     * Enable or disable skin animations.
     */
    public static void setAnimationEnabled(boolean enabled) {
        enableAnimations = enabled;
        LOGGER.info("Skin animations {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Check if animations are enabled.
     */
    public static boolean isAnimationEnabled() {
        return enableAnimations;
    }

    /**
     * Toggle animation on/off.
     */
    public static void toggleAnimations() {
        setAnimationEnabled(!enableAnimations);
    }

    /**
     * Cheap content hash used only to detect that the incoming skin bytes differ from the
     * previously animated version. Samples the length plus the first and last 64 bytes
     * (or the full array if smaller).
     * Collisions degrade to "skip animation for this packet".
     */
    private static int cheapContentHash(byte[] data) {
        if (data == null) return 0;
        int len = data.length;
        int probe = Math.min(64, len);
        int h = len;
        for (int i = 0; i < probe; i++) h = h * 31 + data[i];
        for (int i = len - probe; i < len; i++) h = h * 31 + data[i];
        return h;
    }

    /**
     * Set the default transition style.
     */
    public static void setTransitionStyle(AnimatedSkinTransition.TransitionStyle style) {
        defaultTransitionStyle = style;
        LOGGER.info("Transition style set to: {}", style);
    }

    /**
     * Set the default transition duration in ticks.
     */
    public static void setTransitionDuration(int ticks) {
        defaultTransitionDuration = Math.max(1, ticks);
        LOGGER.info("Transition duration set to: {} ticks", defaultTransitionDuration);
    }

    /**
     * Handle visibility packet from server.
     */
    private static void handleVisibilityPacket(byte[] bytes) {
        String packetData = new String(bytes, StandardCharsets.UTF_8);
        LOGGER.info("Received visibility packet: {}", packetData);

        PlayerVisibilityPacket packet = SGsonBase.create().fromJsonToObject(packetData, new PlayerVisibilityPacket());

        final String uuid = packet.getUuid();
        final String name = packet.getName();
        final boolean hide = packet.isHide();
        final String hexColor = packet.getHexColor() != null ? packet.getHexColor() : "FF0000";
        final String mode = packet.getMode() != null ? packet.getMode() : "linear";
        final int duration = packet.getDuration() > 0 ? packet.getDuration() : 20;

        PlayerModel playerModel = new PlayerModel(name, uuid);
        PlayerVisibilityManager visibilityManager = PlayerVisibilityManager.getInstance();
        SkinLoaderService localSkinLoader = SkinLoaderService.GetInstance();

        LOGGER.info("Received visibility: hide={}, color=#{}, mode={}, duration={}", hide, hexColor, mode, duration);

        if (hide) {
            // Get current skin for the closing effect.
            ISkin currentSkin = localSkinLoader.getSkin(playerModel);
            if (currentSkin != null) {
                try {
                    ByteBuffer data = currentSkin.getData();
                    if (data != null) {
                        byte[] skinBytes = new byte[data.remaining()];
                        data.duplicate().get(skinBytes);
                        visibilityManager.hidePlayer(playerModel, skinBytes, hexColor, mode, duration);
                        LOGGER.info("Started hide animation for {}", name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error starting hide animation", e);
                }
            } else {
                LOGGER.info("No custom skin for {}, fetching from skin-host to hide...", name);
                fetchSkinForEffect(playerModel, "vis-hide", body -> {
                    visibilityManager.hidePlayer(playerModel, body, hexColor, mode, duration);
                    LOGGER.info("Started hide animation for {}", name);
                }, () -> LOGGER.error("Cannot hide player {}, skin fetch failed", name));
            }
        } else {
            // Get skin to use in the animation.
            ISkin currentSkin = localSkinLoader.getSkin(playerModel);
            if (currentSkin != null) {
                try {
                    ByteBuffer data = currentSkin.getData();
                    if (data != null) {
                        byte[] skinBytes = new byte[data.remaining()];
                        data.duplicate().get(skinBytes);
                        visibilityManager.showPlayer(playerModel, skinBytes, hexColor, mode, duration);
                        LOGGER.info("Started show animation for {}", name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error starting show animation", e);
                }
            } else {
                LOGGER.info("No skin for {}, fetching for show animation...", name);
                fetchSkinForEffect(playerModel, "vis-show", body -> {
                    visibilityManager.showPlayer(playerModel, body, hexColor, mode, duration);
                    LOGGER.info("Started show animation for {} (fetched)", name);
                }, () -> LOGGER.warn("Show animation skipped — skin fetch failed for {}", name));
            }
        }
    }

    /**
     * Shared helper: fetch a player's skin from the skin host before running a cosmetic
     * effect (visibility hide/show, alpha) so the effect has bytes to draw.
     * Tagged with an effect prefix so its dedup key doesn't clash with a regular skin
     * fetch for the same player in SkinFetchQueue.
     */
    private static void fetchSkinForEffect(PlayerModel playerModel, String tag,
                                            Consumer<byte[]> onBytes, Runnable onFail) {
        if (playerModel.getId() == null || playerModel.getName() == null) {
            if (onFail != null) onFail.run();
            return;
        }
        UUID dedupKey;
        try {
            dedupKey = UUID.nameUUIDFromBytes(
                    (tag + ":" + playerModel.getId()).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            if (onFail != null) onFail.run();
            return;
        }
        String fetchUrl = SKIN_HOST + playerModel.getName();
        SkinFetchQueue.get().enqueue(
                dedupKey, fetchUrl,
                body -> {
                    if (body == null || body.length == 0) {
                        if (onFail != null) onFail.run();
                        return;
                    }
                    try { onBytes.accept(body); }
                    catch (Throwable t) { LOGGER.error("effect-skin callback failed", t); }
                },
                reason -> {
                    LOGGER.warn("effect-skin fetch failed for {} ({}): {}", playerModel.getName(), tag, reason);
                    if (onFail != null) onFail.run();
                }
        );
    }

    /**
     * Handle alpha packet from server.
     */
    private static void handleAlphaPacket(byte[] bytes) {
        String packetData = new String(bytes, StandardCharsets.UTF_8);
        LOGGER.info("Received alpha packet: {}", packetData);

        PlayerAlphaPacket packet = SGsonBase.create().fromJsonToObject(packetData, new PlayerAlphaPacket());

        final String uuid = packet.getUuid();
        final String name = packet.getName();
        final int alpha = packet.getAlpha();
        final boolean reset = packet.isReset();

        PlayerModel playerModel = new PlayerModel(name, uuid);
        PlayerAlphaManager alphaManager = PlayerAlphaManager.getInstance();
        SkinLoaderService localSkinLoader = SkinLoaderService.GetInstance();

        if (reset) {
            alphaManager.resetPlayer(playerModel);
            LOGGER.info("Reset alpha for {}", name);
        } else {
            ISkin currentSkin = localSkinLoader.getSkin(playerModel);
            if (currentSkin != null) {
                try {
                    ByteBuffer data = currentSkin.getData();
                    if (data != null) {
                        byte[] skinBytes = new byte[data.remaining()];
                        data.duplicate().get(skinBytes);
                        alphaManager.setPlayerAlpha(playerModel, skinBytes, alpha);
                        LOGGER.info("Set alpha {} for {}", alpha, name);
                    }
                } catch (Exception e) {
                    LOGGER.error("Error setting alpha", e);
                }
            } else {
                LOGGER.info("No skin for {}, fetching for alpha...", name);
                fetchSkinForEffect(playerModel, "alpha", body -> {
                    alphaManager.setPlayerAlpha(playerModel, body, alpha);
                    LOGGER.info("Set alpha {} for {} (fetched)", alpha, name);
                }, () -> LOGGER.warn("Alpha skipped — skin fetch failed for {}", name));
            }
        }
    }

    /**
     * Clears the skin cache and resets all player skin states.
     */
    public static void clearCache() {
        LOGGER.info("Clearing {} player skin mappings", playersSkins.size());
        playersSkins.clear();
        lastAnimatedSkinHash.clear();
        SkinLoaderService.GetInstance().clear();
        SkinTransitionManager.getInstance().clearAll();
        PlayerVisibilityManager.getInstance().clearAll();
        PlayerAlphaManager.getInstance().clearAll();
    }
}
