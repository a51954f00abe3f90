/* Stand-in for the game's RenderSystem: the render thread is the client thread. */
package com.mojang.blaze3d.systems;

import net.minecraft.class_310;

public final class RenderSystem {
    private RenderSystem() {}

    public static boolean isOnRenderThreadOrInit() {
        return class_310.method_1551().isOnThread();
    }

    public static void recordRenderCall(Runnable call) {
        class_310.method_1551().execute(call);
    }
}
