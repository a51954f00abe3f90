/*
 * Turns a player model into a render opacity from 0 to 1. An explicit alpha from the alpha manager
 * comes first, then an active visibility transition gives half opacity, and otherwise the player
 * is fully opaque. Both boolean checks are built on that single value, so they follow the same
 * order.
 */
package com.velradex.skinchanger.utils;

import com.velradex.skinchanger.alpha.PlayerAlphaManager;
import com.velradex.skinchanger.animation.PlayerVisibilityManager;

import me.veldanor.skin_changer.common.models.PlayerModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerVisibilityHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    public static float getPlayerAlpha(PlayerModel playerModel) {
        try {
            var alphaManager = PlayerAlphaManager.getInstance();
            if (alphaManager.hasAlpha(playerModel)) {
                var alphaValue = alphaManager.getAlpha(playerModel);
                if (alphaValue != null) {
                    // Stored alpha is on a 0–255 scale. For example, 128 gives about 0.502.
                    return alphaValue / 255.0f;
                }
            }

            if (PlayerVisibilityManager.getInstance().hasActiveTransition(playerModel)) {
                return 0.5f;
            }

            return 1.0f;
        } catch (Throwable t) {
            LOGGER.debug("PlayerVisibilityHelper unavailable: {}", t.toString());
            return 1.0f;
        }
    }

    public static boolean isPlayerTransparent(PlayerModel playerModel) {
        return getPlayerAlpha(playerModel) < 1.0f;
    }

    public static boolean isPlayerInvisible(PlayerModel playerModel) {
        // 0.01 is about 2.55 on the 0–255 scale, so a stored alpha of 0, 1 or 2 counts as
        // invisible but 3 does not. A transition's 0.5 is transparent but not invisible.
        return getPlayerAlpha(playerModel) <= 0.01f;
    }
}
