/*
 * Wires the skin features into the client when it starts. It installs three callbacks on
 * ClientController: a visibility texture lookup, an alpha lookup and a skin requester. It then
 * registers packet handlers, hooks connection and entity events, and finally cleans the legacy
 * skin cache folder. Loaded class_742 entities other than the local one are subscribed through
 * SkinSubscriptionState, and the join hook also subscribes. Unloading releases an entity's skin
 * and clears its alpha, texture and visibility state, while disconnecting resets subscriptions,
 * the fetch queue, the packet cache and the replay loader. While ReplayDetector reports a replay,
 * the join, load and unload hooks skip their subscription and release work.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.animation.PlayerVisibilityManager;
import com.velradex.skinchanger.animation.TransitionGate;
import com.velradex.skinchanger.handlers.PacketHandler;
import com.velradex.skinchanger.net.SkinFetchQueue;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;
import com.velradex.skinchanger.textures.VisibilityTextureManager;
import com.velradex.skinchanger.utils.PlayerVisibilityHelper;
import com.velradex.skinchanger.utils.ReplayDetector;
import com.velradex.skinchanger.utils.ReplaySkinLoader;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.client.LegacyVanillaSkinCache;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkinChangerClient implements ClientModInitializer {
    private static final Logger LOGGER = LogManager.getLogger("SkinChangerClient");

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing SkinChanger client features...");

        // The lambda calls VisibilityTextureManager.getInstance() each time it is invoked rather
        // than once here.
        ClientController.setVisibilityProvider(
                model -> VisibilityTextureManager.getInstance().getTextureLocation(model)
        );

        ClientController.setAlphaProvider(PlayerVisibilityHelper::getPlayerAlpha);

        // In a replay, skin requests go to ReplaySkinLoader instead of a server subscription.
        ClientController.setSkinRequester(uuid -> {
            if (ReplayDetector.isInReplay()) ReplaySkinLoader.tryLoad(uuid);
            else SkinSubscriptionState.subscribe(uuid);
        });

        PacketHandler.registerHandlers();

        registerSubscriptionHooks();

        // Runs after every hook is registered, and any exception is caught inside, so a failed
        // clean-up cannot stop initialization.
        cleanLegacySkinCache();

        LOGGER.info("SkinChanger client initialized successfully!");
    }

    private void cleanLegacySkinCache() {
        try {
            // Targets the game directory's assets/skins folder; the Result counts are only logged.
            LegacyVanillaSkinCache.Result result = LegacyVanillaSkinCache.clean(
                    FabricLoader.getInstance().getGameDir().resolve("assets").resolve("skins"));
            LOGGER.info("Legacy skin cache clean-up: {} deleted ({} bytes), {} failures",
                    result.deleted(), result.bytes(), result.failures());
        } catch (Exception e) {
            LOGGER.warn("Legacy skin cache clean-up failed: {}", e.toString());
        }
    }

    private void registerSubscriptionHooks() {
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    // onJoin runs before the replay check, so it fires on every join, replays
                    // included.
                    TransitionGate.onJoin();
                    if (ReplayDetector.isInReplay()) return;

                    // Both subscriptions need client.field_1724; if it is still null at join,
                    // neither is sent.
                    if (client.field_1724 != null) {
                        SkinSubscriptionState.subscribeViaSender(sender, client.field_1724.method_5667());

                        SkinSubscriptionState.subscribeAllOnlineViaSender(sender);
                    }
                }
        );

        ClientEntityEvents.ENTITY_LOAD.register(
                (entity, world) -> {
                    if (ReplayDetector.isInReplay()) return;
                    if (entity instanceof class_742) {
                        var mc = class_310.method_1551();
                        if (mc.field_1724 == null) return;
                        // The local entity is skipped here because the join hook already
                        // subscribes its method_5667 value.
                        if (!entity.method_5667().equals(mc.field_1724.method_5667())) {
                            SkinSubscriptionState.subscribe(entity.method_5667());
                        }
                    }
                }
        );

        ClientEntityEvents.ENTITY_UNLOAD.register(
                (entity, world) -> {
                    if (!(entity instanceof class_742)) return;

                    var mc = class_310.method_1551();
                    // If field_1724 is null, the entity is not treated as local and cleanup goes
                    // on; unlike load, this check comes before the replay check.
                    if (mc.field_1724 != null && entity.method_5667().equals(mc.field_1724.method_5667())) return;

                    if (ReplayDetector.isInReplay()) return;

                    // Any Throwable is logged and swallowed so one entity cannot break the event
                    // callback; a failure part-way leaves the later steps undone.
                    try {
                        // Every cleanup step below keys off this PlayerModel, built fresh from the
                        // entity's method_7334 value.
                        var pm = new PlayerModel(
                                ((class_742) entity).method_7334()
                        );

                        SkinLoaderService.GetInstance().releasePlayer(pm);

                        SkinSubscriptionState.forgetSubscription(entity.method_5667());

                        PlayerAlphaManager.getInstance().resetPlayer(pm);
                        VisibilityTextureManager.getInstance().clearTexture(pm);
                        PlayerVisibilityManager.getInstance().clearPlayer(pm);
                    } catch (Throwable t) {
                        LOGGER.warn("ENTITY_UNLOAD release failed for {}: {}", entity.method_5667(), t.toString());
                    }
                }
        );

        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> {
                    LOGGER.info("Disconnected — running skin cleanup pipeline");

                    // There is no replay check here, so these resets run on every disconnect.
                    SkinSubscriptionState.reset();

                    SkinFetchQueue.get().reset();

                    PacketHandler.clearCache();

                    ReplaySkinLoader.reset();
                }
        );
    }
}
