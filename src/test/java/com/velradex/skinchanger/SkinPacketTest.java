/*
 * Sends skin packets for new players into the shared game and checks what the skin loader holds,
 * what texture was uploaded and which requests reached the skin server. Each test makes its own
 * player with a fresh UUID and its own served paths, but all share one world, one server and the
 * transition gate's state.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.animation.SkinTransitionManager;
import com.velradex.skinchanger.animation.TransitionGate;
import com.velradex.skinchanger.subscription.SkinSubscriptionState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class SkinPacketTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final SkinLoaderService SKINS = SkinLoaderService.GetInstance();

    @BeforeAll
    static void world() {
        joined();
    }

    /**
     * Places the player at x = distance, y = z = 0.
     */
    private static PlayerModel newPlayer(String name, double distance) {
        UUID id = UUID.randomUUID();
        player(id, name, distance, 0, 0);
        return new PlayerModel(name, id.toString());
    }

    /**
     * The four fixed fields come first, then any extra pairs: skinPacket(m, url, 2, "animation",
     * "wave") sends {"uuid":…, "name":…, "skin":…, "version":2, "animation":"wave"}.
     */
    private static void skinPacket(PlayerModel model, Object skin, long version, Object... extra) {
        Object[] fields = {"uuid", model.getId(), "name", model.getName(), "skin", skin, "version", version};
        Object[] all = new Object[fields.length + extra.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        packet("channel", json(all));
    }

    /**
     * Returns as soon as any skin is held, so with an older skin already loaded it returns that
     * one at once.
     */
    private static byte[] shownBytes(PlayerModel model) {
        tickUntil(() -> SKINS.getSkin(model) != null);
        return bytes(SKINS.getSkin(model));
    }

    @Test
    void urlSkinIsFetchedRegisteredAndUploaded() {
        PlayerModel model = newPlayer("UrlSkin", 2);
        byte[] red = png(RED);
        serve("/url-skin.png", red);
        skinPacket(model, url("/url-skin.png"), 1);
        assertArrayEquals(red, shownBytes(model));
        assertEquals("skin_changer:skins/" + model.getId(), SKINS.getTextureLocation(model).toString());
        assertEquals(RED, uploaded(SKINS.getTextureLocation(model), 5, 5));
    }

    @Test
    void animatedSkinBlendsFromTheLoadedSkinToTheNewOne() {
        PlayerModel model = newPlayer("AnimLoaded", 3);
        serve("/anim-red.png", png(RED));
        byte[] blue = png(BLUE);
        serve("/anim-blue.png", blue);
        skinPacket(model, url("/anim-red.png"), 1);
        shownBytes(model);
        endQuietWindow();
        // Pixel (0,0) is sampled every tick until blue shows; some sample must be neither red nor
        // blue, and the final skin and upload must be blue.
        skinPacket(model, url("/anim-blue.png"), 2, "animation", "wave", "animationDuration", 4);
        Set<Integer> seen = new HashSet<>();
        tickUntil(() -> {
            seen.add(argb(bytes(SKINS.getSkin(model)), 0, 0));
            return seen.contains(BLUE);
        });
        assertTrue(seen.stream().anyMatch(c -> c != RED && c != BLUE), "an in-between frame: " + seen);
        tickUntil(() -> !SkinTransitionManager.getInstance().hasActiveTransition(model));
        assertArrayEquals(blue, bytes(SKINS.getSkin(model)));
        assertEquals(BLUE, uploaded(SKINS.getTextureLocation(model), 0, 20));
    }

    @Test
    void animatedSkinWithoutOldSkinAsksTheSkinHostThenDarkensTheNewSkin() {
        PlayerModel model = newPlayer("AnimDark", 3);
        serve("/dark-blue.png", png(BLUE));
        endQuietWindow();
        // AnimDark has no loaded skin and no route, so the one old-skin request gets a 404; a
        // sample with a blue byte under 0xFF shows a darkened frame of the new skin.
        skinPacket(model, url("/dark-blue.png"), 1, "animation", "radial", "animationDuration", 4);
        Set<Integer> seen = new HashSet<>();
        tickUntil(() -> {
            if (SKINS.getSkin(model) != null) seen.add(argb(bytes(SKINS.getSkin(model)), 32, 32));
            return seen.contains(BLUE);
        });
        assertEquals(1, requestsTo("/SKIN/STORAGE/AnimDark"));
        assertTrue(seen.stream().anyMatch(c -> c != BLUE && (c & 0xFF) < 0xFF), "a darkened frame: " + seen);
    }

    @Test
    void aLaterTransitionIsNotReplacedWhenTheEarlierOnesOldSkinArrives() {
        PlayerModel model = newPlayer("LateOld", 3);
        // The old-skin lookup answers 404 only after 600 ms, so the first transition still waits
        // on it when versions 2 and 3 arrive; ticks(100) allows at least 1 s for that late reply,
        // after which blue must remain.
        serve("/SKIN/STORAGE/LateOld", 404, null, 600);
        serve("/late-red.png", png(RED));
        serve("/late-green.png", png(0xFF00FF00));
        byte[] blue = png(BLUE);
        serve("/late-blue.png", blue);
        endQuietWindow();
        skinPacket(model, url("/late-red.png"), 1, "animation", "fade", "animationDuration", 2);
        tickUntil(() -> requestsTo("/SKIN/STORAGE/LateOld") == 1);
        skinPacket(model, url("/late-green.png"), 2);
        shownBytes(model);
        skinPacket(model, url("/late-blue.png"), 3, "animation", "fade", "animationDuration", 2);
        tickUntil(() -> SkinTransitionManager.getInstance().hasActiveTransition(model));
        ticks(100);
        tickUntil(() -> !SkinTransitionManager.getInstance().hasActiveTransition(model));
        assertArrayEquals(blue, bytes(SKINS.getSkin(model)));
    }

    @Test
    void transitionRefusedByTheGateAppliesTheSkinAtOnce() {
        PlayerModel model = newPlayer("Quiet", 3);
        byte[] blue = png(BLUE);
        serve("/quiet-blue.png", blue);
        // onJoin restarts the quiet window, so the animation is refused and the skin shows at once
        // without an old-skin request; the window is ended again for later tests.
        TransitionGate.onJoin();
        skinPacket(model, url("/quiet-blue.png"), 1, "animation", "wave");
        assertArrayEquals(blue, shownBytes(model));
        assertFalse(SkinTransitionManager.getInstance().hasActiveTransition(model));
        assertEquals(0, requestsTo("/SKIN/STORAGE/Quiet"));
        endQuietWindow();
    }

    @Test
    void originalLoadsTheStoredSkinWithItsVersionOrAnotherPlayersStoredSkin() {
        PlayerModel model = newPlayer("Stored", 2);
        byte[] own = png(RED);
        byte[] other = png(BLUE);
        serve("/SKIN/STORAGE/Stored", own);
        serve("/SKIN/STORAGE/Donor", other);
        // "original" asks the stored-skin host for the player's own name with ?v= and the version,
        // "original:Donor" for Donor's; routes match the path only, so both are served.
        skinPacket(model, "original", 7);
        assertArrayEquals(own, shownBytes(model));
        assertEquals(1, requestsTo("/SKIN/STORAGE/Stored?v=7"));
        skinPacket(model, "original:Donor", 8);
        // shownBytes would return the red skin at once, so this waits for the exact blue bytes.
        tickUntil(() -> Arrays.equals(other, bytes(SKINS.getSkin(model))));
        assertEquals(1, requestsTo("/SKIN/STORAGE/Donor?v=8"));
    }

    @Test
    void defaultAndLegacyLibGoBackToTheGamesSkin() {
        PlayerModel model = newPlayer("Defaulted", 2);
        serve("/defaulted.png", png(RED));
        skinPacket(model, url("/defaulted.png"), 1);
        shownBytes(model);
        var location = SKINS.getTextureLocation(model);
        // "default" drops both the held skin and the texture under the old location.
        skinPacket(model, "default", 2);
        ticks(1);
        assertNull(SKINS.getSkin(model));
        assertNull(class_310.method_1551().method_1531().method_4619(location));

        skinPacket(model, url("/defaulted.png"), 3);
        shownBytes(model);
        skinPacket(model, "lib:knight", 4);
        ticks(1);
        assertNull(SKINS.getSkin(model));
        // A "lib:" skin also clears the held skin and sets the stored version back to 0.
        assertEquals(0, SkinSubscriptionState.getVersion(UUID.fromString(model.getId())), "lib: re-allows its version");
    }

    @Test
    void duplicateVersionsAreDroppedAndAFailedLoadInvalidatesTheVersion() {
        PlayerModel model = newPlayer("Versioned", 2);
        byte[] red = png(RED);
        serve("/versioned-red.png", red);
        serve("/versioned-blue.png", png(BLUE));
        skinPacket(model, url("/versioned-red.png"), 5);
        shownBytes(model);
        // Version 5 again is dropped before any fetch, so blue is never requested and red stays.
        skinPacket(model, url("/versioned-blue.png"), 5);
        ticks(10);
        assertEquals(0, requestsTo("/versioned-blue.png"));
        assertArrayEquals(red, bytes(SKINS.getSkin(model)));

        UUID id = UUID.fromString(model.getId());
        // This path has no route, so the fetch gets a 404 and the version returns to 0.
        skinPacket(model, url("/versioned-missing.png"), 6);
        tickUntil(() -> SkinSubscriptionState.getVersion(id) == 0);
    }

    @Test
    void harmlessMistakesAreLoggedAndLaterPacketsStillWork() {
        PlayerModel model = newPlayer("Careless", 2);
        serve("/SKIN/STORAGE/Careless", png(RED));
        int mark = mark();
        // A packet without skin, text that is not JSON, a non-hex colour and a malformed UUID must
        // be logged, yet leave version 0 so version 1 is accepted afterwards.
        packet("channel", json("uuid", model.getId(), "name", "Careless", "version", 1));
        packet("channel", "{not json");
        packet("visibility", json("uuid", model.getId(), "name", "Careless", "hide", true, "hexColor", "zz0000"));
        packet("alpha", json("uuid", "not-a-uuid", "name", "Careless", "alpha", 10));
        ticks(20);
        String log = outputSince(mark);
        assertTrue(log.contains("Error handling skin packet"), log);
        assertTrue(log.contains("Invalid hex color: zz0000"), log);
        assertEquals(0, SkinSubscriptionState.getVersion(UUID.fromString(model.getId())));

        byte[] blue = png(BLUE);
        serve("/careless.png", blue);
        skinPacket(model, url("/careless.png"), 1);
        assertArrayEquals(blue, shownBytes(model));
    }
}
