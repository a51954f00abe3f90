/*
 * Decides whether a transition may start for a player model. allow refuses within 15 seconds after
 * onJoin, at four or more active transitions, and when the model id is not a UUID naming an entity
 * found by method_18470 within range of the camera position.
 */
package com.velradex.skinchanger.animation;

import java.util.UUID;

import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class TransitionGate {
    private static final long QUIET_AFTER_JOIN_MS = 15_000;
    /**
     * Squared, so a distance of 48 becomes 2304 and compares directly with method_5707.
     */
    private static final double RANGE_SQ = 48.0 * 48.0;
    private static final int MAX_ACTIVE = 4;

    /**
     * Volatile, so allow on another thread sees onJoin's write. It stays 0 until onJoin, so no
     * quiet window applies before the first call.
     */
    private static volatile long joinedAtMs;

    private TransitionGate() {
    }

    public static void onJoin() {
        joinedAtMs = System.currentTimeMillis();
    }

    public static boolean allow(PlayerModel model, int activeTransitions) {
        if (System.currentTimeMillis() - joinedAtMs < QUIET_AFTER_JOIN_MS) return false;
        if (activeTransitions >= MAX_ACTIVE) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || model == null || model.getId() == null) return false;
        UUID id;
        try {
            id = UUID.fromString(model.getId());
        } catch (IllegalArgumentException e) {
            return false;
        }
        class_1657 target = mc.field_1687.method_18470(id);
        if (target == null) return false;
        class_243 camera = mc.field_1773.method_19418().method_19326();
        return target.method_5707(camera) <= RANGE_SQ;
    }
}
