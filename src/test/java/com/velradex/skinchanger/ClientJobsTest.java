/*
 * Exercises the client end to end through Harness: commands that simulate joins, entity loads,
 * unloads, renders and disconnects, served HTTP skins, injected packets and tick loops. Each test
 * uses random UUIDs, which keeps its players apart from other tests in the one joined session.
 * Outgoing subscribe messages are checked by slicing the sent log from a mark taken just before
 * the action.
 */
package com.velradex.skinchanger;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.animation.SkinTransitionManager;
import com.velradex.skinchanger.handlers.PacketHandler;
import com.velradex.skinchanger.network.RawBytePayloads;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;
import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.client.EmbeddedHeadSkinLoader;
import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class ClientJobsTest {
    @BeforeAll
    static void world() {
        // joined runs once for the whole class. Tests that disconnect join again before they end,
        // so the tests after them still find a session.
        joined();
    }

    /**
     * Turns one logged outgoing payload, kept as hex, into a stream that can be read with
     * DataInput's modified-UTF and long formats.
     */
    private static DataInputStream sent(String hex) {
        return new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
    }

    /**
     * A subscribe_player message here is exactly a command string, the target UUID string and a
     * long equal to 0; available() being 0 shows nothing follows.
     */
    private static void assertSubscribePlayer(String hex, UUID target) throws IOException {
        DataInputStream in = sent(hex);
        assertEquals("subscribe_player", in.readUTF());
        assertEquals(target.toString(), in.readUTF());
        assertEquals(0L, in.readLong());
        assertEquals(0, in.available());
    }

    /**
     * Leaves the caller with a player already showing a custom skin: it serves a one-colour PNG,
     * loads the entity, sends a version-1 channel packet and ticks until the loader holds the
     * skin.
     */
    private static PlayerModel skinnedPlayer(String name) {
        UUID id = UUID.randomUUID();
        serve("/" + name + ".png", png(0xFF123456));
        player(id, name, 1, 0, 1);
        packet("channel", json("uuid", id.toString(), "name", name, "skin", url("/" + name + ".png"), "version", 1));
        PlayerModel model = new PlayerModel(name, id.toString());
        tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
        return model;
    }

    @Test
    void startRegistersThePayloadTypesAndTheirReceivers() {
        assertNotNull(PayloadTypeRegistry.playC2S().get(RawBytePayloads.SubscribeChannelPayload.TYPE.id()));
        // registerGlobalReceiver returns false when a receiver for the type already exists, so
        // each false shows the client registered that channel during start.
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(RawBytePayloads.SkinChannelPayload.TYPE, (p, c) -> {}));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(RawBytePayloads.VisibilityChannelPayload.TYPE, (p, c) -> {}));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(RawBytePayloads.AlphaChannelPayload.TYPE, (p, c) -> {}));
    }

    @Test
    void joinSubscribesTheLocalPlayerThenAllOnline() throws IOException {
        // Disconnecting first makes the join below a fresh one. The sent log must then hold
        // exactly the player's own subscription followed by subscribe_all_online, in that order.
        cmd("disconnect");
        UUID me = UUID.randomUUID();
        int mark = mark();
        cmd("join " + me + " Joiner");
        List<String> sent = sentSince(mark);
        assertEquals(2, sent.size(), sent.toString());
        assertSubscribePlayer(sent.get(0), me);
        DataInputStream all = sent(sent.get(1));
        assertEquals("subscribe_all_online", all.readUTF());
        assertEquals(0, all.available());
    }

    @Test
    void anotherPlayersEntityLoadSubscribesOnce() throws IOException {
        UUID other = UUID.randomUUID();
        int mark = mark();
        player(other, "Loaded", 5, 0, 5);
        // The second load of the same entity must not send another subscription.
        player(other, "Loaded", 5, 0, 5);
        List<String> sent = sentSince(mark);
        assertEquals(1, sent.size(), sent.toString());
        assertSubscribePlayer(sent.get(0), other);
    }

    @Test
    void unloadReleasesTheSkinAndEffectsAndForgetsTheSubscription() {
        PlayerModel model = skinnedPlayer("Leaver");
        // Alpha 40 adds a visibility frame, so the unload below has both a skin and effect state
        // to drop.
        packet("alpha", json("uuid", model.getId(), "name", "Leaver", "alpha", 40));
        tickUntil(() -> VisibilityTextureManager.getInstance().hasTexture(model));
        var skin = SkinLoaderService.GetInstance().getTextureLocation(model);

        cmd("unload " + model.getId());
        ticks(1);
        assertNull(SkinLoaderService.GetInstance().getSkin(model));
        // A null from the texture manager shows the skin's location was unregistered, not just
        // removed from the loader's map.
        assertNull(class_310.method_1551().method_1531().method_4619(skin));
        assertFalse(PlayerAlphaManager.getInstance().hasAlpha(model));
        assertFalse(VisibilityTextureManager.getInstance().hasTexture(model));
        int mark = mark();
        // Loading the entity again sends one new subscription, so the unload also forgot the
        // earlier one.
        player(UUID.fromString(model.getId()), "Leaver", 1, 0, 1);
        assertEquals(1, sentSince(mark).size());
    }

    @Test
    void disconnectResetsVersionsSubscriptionsAndSkins() {
        PlayerModel model = skinnedPlayer("Dropped");
        cmd("disconnect");
        assertNull(SkinLoaderService.GetInstance().getSkin(model));
        // After a disconnect the stored version for the player reads 0 again.
        assertEquals(0, SkinSubscriptionState.getVersion(UUID.fromString(model.getId())));
        joined();
        int mark = mark();
        player(UUID.fromString(model.getId()), "Dropped", 1, 0, 1);
        assertEquals(1, sentSince(mark).size());
    }

    @Test
    void renderAsksForTheSkinThenDrawsItThenItsAlphaFrame() {
        UUID id = UUID.randomUUID();
        serve("/Painted.png", png(0xFF654321));
        serve("/SKIN/STORAGE/Painted", png(0xFF654321));
        cmd("player " + id + " Painted");
        int mark = mark();
        cmd("render " + id);
        // Before any channel packet the render shows the default skin at full alpha. The skin
        // requester sends nothing because the entity load already subscribed.
        assertTrue(outputSince(mark).contains("render Painted: texture=minecraft:textures/entity/player/wide/steve.png alpha=1.0"));
        assertEquals(0, sentSince(mark).size(), "subscribed on load already");

        packet("channel", json("uuid", id.toString(), "name", "Painted", "skin", url("/Painted.png"), "version", 1));
        PlayerModel model = new PlayerModel("Painted", id.toString());
        tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
        mark = mark();
        cmd("render " + id);
        assertTrue(outputSince(mark).contains("texture=skin_changer:skins/" + id + " alpha=1.0"));

        // Alpha 128 becomes 128 / 255 = 0.5019608. The render then switches to a visibility frame
        // whose location starts with the player's id and an underscore.
        packet("alpha", json("uuid", id.toString(), "name", "Painted", "alpha", 128));
        tickUntil(() -> VisibilityTextureManager.getInstance().hasTexture(model));
        mark = mark();
        cmd("render " + id);
        assertTrue(outputSince(mark).contains("texture=skin_changer:visibility/" + id + "_"));
        assertTrue(outputSince(mark).contains("alpha=0.5019608"));
    }

    @Test
    void renderOfAPlayerWithoutSkinRequestsItOverTheSubscription() throws IOException {
        UUID id = UUID.randomUUID();
        // The subscription record for the fresh id is cleared, so getSkinTexture's null path has
        // to send a subscribe_player for it.
        SkinSubscriptionState.forgetSubscription(id);
        int mark = mark();
        // With no frame and no loaded skin, getSkinTexture returns null and calls the requester
        // once.
        assertNull(ClientController.getSkinTexture(new PlayerModel("Unseen", id.toString())));
        List<String> sent = sentSince(mark);
        assertEquals(1, sent.size());
        assertSubscribePlayer(sent.get(0), id);
    }

    @Test
    void animationSettingsAndClearCache() {
        UUID id = UUID.randomUUID();
        byte[] skin = png(0xFF00AAAA);
        serve("/Settled.png", skin);
        player(id, "Settled", 1, 0, 1);
        PlayerModel model = new PlayerModel("Settled", id.toString());
        endQuietWindow();
        // Animations start disabled. The first toggle enables them and the second disables them
        // again, so the packet below arrives with animations off.
        PacketHandler.setAnimationEnabled(false);
        try {
            PacketHandler.toggleAnimations();
            assertTrue(PacketHandler.isAnimationEnabled());
            PacketHandler.toggleAnimations();
            packet("channel", json("uuid", id.toString(), "name", "Settled", "skin", url("/Settled.png"),
                    "animation", "glitch", "version", 1));
            tickUntil(() -> SkinLoaderService.GetInstance().getSkin(model) != null);
            // With animations off, the glitch animation is skipped: the final bytes are loaded
            // directly and no transition is active.
            assertArrayEquals(skin, bytes(SkinLoaderService.GetInstance().getSkin(model)));
            assertFalse(SkinTransitionManager.getInstance().hasActiveTransition(model));
        } finally {
            // Restoring animations in finally keeps a failed assertion from leaving them off for
            // later tests.
            PacketHandler.setAnimationEnabled(true);
        }
        // clearCache also drops the skins the loader shows.
        PacketHandler.clearCache();
        assertNull(SkinLoaderService.GetInstance().getSkin(model));
    }

    @Test
    void embeddedHeadSkinLoaderRegistersTheProfilesSkinFromAllowedHostsOnly() {
        serve("/head.png", png(0xFF00FF00));
        serve("/elsewhere.png", png(0xFF00FF00));
        GameProfile profile = headProfile(url("/head.png"));
        GameProfile elsewhere = headProfile(url("/elsewhere.png").replace("127.0.0.1", "localhost"));
        assertNull(EmbeddedHeadSkinLoader.getOrLoad(elsewhere));
        // The first call for the allowed host returns null and starts the load; later ticks find
        // the registered texture.
        assertNull(EmbeddedHeadSkinLoader.getOrLoad(profile));
        tickUntil(() -> EmbeddedHeadSkinLoader.getOrLoad(profile) != null);
        assertEquals(0xFF00FF00, uploaded(EmbeddedHeadSkinLoader.getOrLoad(profile), 0, 0));
        // Twenty more ticks would give a load of the other profile time to finish, had one
        // started; the request count then shows its URL was never fetched.
        ticks(20);
        assertNull(EmbeddedHeadSkinLoader.getOrLoad(elsewhere));
        assertEquals(0, requestsTo("/elsewhere.png"));
    }

    private static GameProfile headProfile(String skinUrl) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Head");
        // The profile's textures property carries only a SKIN url and no signature.
        String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl + "\"}}}";
        profile.getProperties().put("textures", new Property("textures",
                Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)), null));
        return profile;
    }
}
