/*
 * Checks single rules of the mod directly, mostly without the skin server: ordering of
 * subscription versions, the transition gate's refusals, the payload size cap, widening of legacy
 * 64x32 skins, and which files the legacy vanilla skin cache cleaner deletes.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.animation.TransitionGate;
import com.velradex.skinchanger.network.RawBytePayloads;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import me.veldanor.skin_changer.client.ImageUtils;
import me.veldanor.skin_changer.client.LegacyVanillaSkinCache;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class RulesTest {
    /**
     * Only a version above the last accepted one passes: 5 passes, 5 and 4 fail, 6 passes; after
     * invalidateVersion the same 6 passes again.
     */
    @Test
    void subscriptionVersionsAcceptOnlyNewerUntilInvalidated() {
        UUID id = UUID.randomUUID();
        assertTrue(SkinSubscriptionState.tryUpdateVersion(id, 5));
        assertFalse(SkinSubscriptionState.tryUpdateVersion(id, 5));
        assertFalse(SkinSubscriptionState.tryUpdateVersion(id, 4));
        assertTrue(SkinSubscriptionState.tryUpdateVersion(id, 6));
        SkinSubscriptionState.invalidateVersion(id);
        assertTrue(SkinSubscriptionState.tryUpdateVersion(id, 6));
    }

    @Test
    void transitionGateRefusesAfterJoinAtTheCapAndForUnknownFarOrBadPlayers() {
        // Leaving and rejoining restarts the gate's quiet window, so the first allow fails even
        // for a present player.
        cmd("disconnect");
        cmd("join " + LOCAL + " Tester");
        UUID near = UUID.randomUUID();
        UUID far = UUID.randomUUID();
        player(near, "Near", 30, 0, 30);
        player(far, "Far", 40, 0, 40);
        PlayerModel nearModel = new PlayerModel("Near", near.toString());
        assertFalse(TransitionGate.allow(nearModel, 0), "quiet after join");
        endQuietWindow();
        // With the window ended, a second argument of 3 passes and 4 fails, while Far, an id with
        // no player and a malformed id fail even at 0.
        assertTrue(TransitionGate.allow(nearModel, 3));
        assertFalse(TransitionGate.allow(nearModel, 4));
        assertFalse(TransitionGate.allow(new PlayerModel("Far", far.toString()), 0));
        assertFalse(TransitionGate.allow(new PlayerModel("Gone", UUID.randomUUID().toString()), 0));
        assertFalse(TransitionGate.allow(new PlayerModel("Bad", "not-a-uuid"), 0));
    }

    @Test
    void oversizedPayloadIsRefusedBeforeAnyHandlerRuns() {
        int mark = mark();
        // One byte over 256 KiB (262145 bytes); receive must throw, and a tick later no handler
        // error may be logged.
        byte[] huge = new byte[256 * 1024 + 1];
        assertThrows(IllegalArgumentException.class,
                () -> ClientPlayNetworking.receive(RawBytePayloads.SkinChannelPayload.TYPE.id(), huge));
        ticks(1);
        assertFalse(outputSince(mark).contains("Error handling skin packet"));
    }

    @Test
    void legacySkinIsWidenedWithMirroredLeftLimbsAndOtherImagesStayAsTheyAre() throws IOException {
        BufferedImage legacy = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        // After widening, these two pixels must reappear mirrored at (23,52) and (39,52) of the
        // 64x64 image.
        legacy.setRGB(4, 20, 0xFFABCDEF);
        legacy.setRGB(44, 20, 0xFF123456);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(legacy, "PNG", out);

        BufferedImage wide = ImageIO.read(new ByteArrayInputStream(ImageUtils.applyLegacyFilterToBytes(out.toByteArray())));
        assertEquals(64, wide.getHeight());
        assertEquals(0xFFABCDEF, wide.getRGB(23, 52), "right leg front to left leg front, mirrored");
        assertEquals(0xFF123456, wide.getRGB(39, 52), "right arm front to left arm front, mirrored");

        byte[] modern = png(0xFF112233);
        // An image that is not 64x32 comes back as the same array, and bytes that are no image
        // raise IOException.
        assertSame(modern, ImageUtils.applyLegacyFilterToBytes(modern));
        assertThrows(IOException.class, () -> ImageUtils.applyLegacyFilterToBytes(new byte[]{1, 2, 3}));
    }

    @Test
    void legacyVanillaCacheKeepsEverythingNotShapedLikeIt(@TempDir Path dir) throws IOException {
        byte[] image = png(0xFF000000);
        Path skins = Files.createDirectories(dir.resolve("skins"));
        // A 40-character lowercase name whose first two characters match its folder and whose
        // content is PNG; only this file is removed, while wrong content, folder, case or length
        // keep the others.
        String hash = "ab" + "0".repeat(38);
        Path legacy = Files.write(Files.createDirectories(skins.resolve("ab")).resolve(hash), image);
        Path notPng = Files.write(skins.resolve("ab").resolve("ab" + "1".repeat(38)), new byte[]{1, 2, 3});
        Path wrongBucket = Files.write(Files.createDirectories(skins.resolve("cd")).resolve(hash), image);
        Path upperCase = Files.write(Files.createDirectories(skins.resolve("AB")).resolve("AB" + "0".repeat(38)), image);
        Path shortName = Files.write(skins.resolve("ab").resolve("ab12"), image);

        // One file and its byte count are reported, with 0 as the third field.
        assertEquals(new LegacyVanillaSkinCache.Result(1, image.length, 0), LegacyVanillaSkinCache.clean(skins));
        assertFalse(Files.exists(legacy));
        for (Path kept : new Path[]{notPng, wrongBucket, upperCase, shortName}) assertTrue(Files.exists(kept), kept.toString());

        // The same shaped file under a folder other than skins is left and nothing is counted.
        Path other = Files.createDirectories(dir.resolve("textures").resolve("ab"));
        Files.write(other.resolve(hash), image);
        assertEquals(new LegacyVanillaSkinCache.Result(0, 0, 0), LegacyVanillaSkinCache.clean(other.getParent()));
        assertTrue(Files.exists(other.resolve(hash)));
    }
}
