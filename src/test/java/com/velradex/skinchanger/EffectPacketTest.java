/*
 * Drives the visibility and alpha effect packets against players whose skin is served only from a
 * storage path, and watches the frame textures that VisibilityTextureManager holds. The tests
 * check the defaults a bare hide packet gets, a hide fading to transparent and then dropping its
 * frame, and an alpha frame being re-created after it is cleared and removed on reset. Alpha
 * clamping to 0..255 is checked as well.
 */
package com.velradex.skinchanger;

import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.util.UUID;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.common.models.PlayerModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.velradex.skinchanger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

class EffectPacketTest {
    private static final VisibilityTextureManager FRAMES = VisibilityTextureManager.getInstance();

    @BeforeAll
    static void world() {
        joined();
    }

    /**
     * No channel packet is sent, so any effect has to fetch the skin from /SKIN/STORAGE/<name>
     * itself.
     */
    private static PlayerModel storedPlayer(String name) {
        UUID id = UUID.randomUUID();
        serve("/SKIN/STORAGE/" + name, png(0xFF00FF00));
        player(id, name, 1, 0, 1);
        return new PlayerModel(name, id.toString());
    }

    @Test
    void hideFetchesTheSkinThenBurnsItAwayWithDefaultsAndShowBringsItBack() {
        PlayerModel model = storedPlayer("Hidden");
        int mark = mark();
        packet("visibility", json("uuid", model.getId(), "name", "Hidden", "hide", true));
        tickUntil(() -> FRAMES.getTextureLocation(model) != null);
        // A hide packet with only uuid, name and hide gets colour #FF0000, mode linear and
        // duration 20.
        assertTrue(outputSince(mark).contains("hide=true, color=#FF0000, mode=linear, duration=20"));
        assertEquals(1, requestsTo("/SKIN/STORAGE/Hidden"));
        // While a frame exists, getSkinTexture returns it ahead of any custom skin.
        assertEquals(FRAMES.getTextureLocation(model), ClientController.getSkinTexture(model));
        // A top byte of 0 in the corner's ARGB pixel means it has faded to fully transparent.
        tickUntil(() -> FRAMES.hasTexture(model) && (uploaded(FRAMES.getTextureLocation(model), 0, 0) >>> 24) == 0);
        tickUntil(() -> FRAMES.getTextureLocation(model) == null);

        packet("visibility", json("uuid", model.getId(), "name", "Hidden", "hide", false, "hexColor", "3366ff",
                "mode", "random", "duration", 6));
        tickUntil(() -> FRAMES.getTextureLocation(model) != null);
        tickUntil(() -> FRAMES.getTextureLocation(model) == null);
    }

    @Test
    void alphaDrawsATranslucentFrameReappliedEverySecondUntilReset() {
        PlayerModel model = storedPlayer("Ghost");
        packet("alpha", json("uuid", model.getId(), "name", "Ghost", "alpha", 128));
        tickUntil(() -> FRAMES.hasTexture(model));
        ticks(1);
        // Alpha 128 lands in the pixel's top byte, and getAlpha reports 128 / 255.
        assertEquals(128, uploaded(FRAMES.getTextureLocation(model), 0, 0) >>> 24);
        assertEquals(128 / 255f, ClientController.getAlpha(model), 1e-6);

        // The frame is cleared directly, and within 20 ticks the alpha effect has registered it
        // again.
        FRAMES.clearTexture(model);
        assertFalse(FRAMES.hasTexture(model));
        ticks(20);
        assertTrue(FRAMES.hasTexture(model));

        // A reset removes the frame within one tick and returns alpha to 1.
        packet("alpha", json("uuid", model.getId(), "name", "Ghost", "reset", true));
        ticks(1);
        assertFalse(FRAMES.hasTexture(model));
        assertEquals(1f, ClientController.getAlpha(model));
    }

    @Test
    void alphaIsClampedToAByte() {
        PlayerModel model = new PlayerModel("Clamped", UUID.randomUUID().toString());
        PlayerAlphaManager alphas = PlayerAlphaManager.getInstance();
        // A value of 300 is clamped to 255, and -10 to 0.
        alphas.setPlayerAlpha(model, png(0xFF00FF00), 300);
        assertEquals(255, alphas.getAlpha(model));
        alphas.setPlayerAlpha(model, png(0xFF00FF00), -10);
        assertEquals(0, alphas.getAlpha(model));
        // The reset keeps this model from leaving alpha state behind for other tests.
        alphas.resetPlayer(model);
    }
}
