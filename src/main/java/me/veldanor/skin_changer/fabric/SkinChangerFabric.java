/*
 * Registers the wire types of the skin changer's custom packets with Fabric's payload registry
 * when the mod initializes: three server-to-client channels and one client-to-server subscribe
 * channel. Fabric needs a payload type registered before any receiver is set up for it or any
 * packet of it is sent.
 */
package me.veldanor.skin_changer.fabric;

import com.velradex.skinchanger.network.RawBytePayloads;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkinChangerFabric implements ModInitializer {
    public static final Logger LOGGER = LogManager.getLogger("SkinChanger");

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.SkinChannelPayload.TYPE, RawBytePayloads.SkinChannelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.VisibilityChannelPayload.TYPE, RawBytePayloads.VisibilityChannelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawBytePayloads.AlphaChannelPayload.TYPE, RawBytePayloads.AlphaChannelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RawBytePayloads.SubscribeChannelPayload.TYPE, RawBytePayloads.SubscribeChannelPayload.CODEC);
        // This logs once per start, after all four types are in the registry.
        LOGGER.info("Registered skin changer payload types");
    }
}
