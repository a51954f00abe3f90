/*
 * Hooks the render-layer choice for living entities. After the game has picked a layer, it swaps
 * in the translucent layer built from the renderer's method_3931 result for the entity. This
 * happens only when the entity is a PlayerModelHolder whose alpha is below 1.
 */
package me.veldanor.skin_changer.mixin;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.client.PlayerModelHolder;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws a visible player whose alpha is below 1 with the translucent entity layer, so its alpha
 * and visibility frames blend.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Inject(method = "method_24302", at = @At("RETURN"), cancellable = true)
    private void skinChanger$translucentPlayer(class_1309 entity, boolean showBody, boolean translucent,
                                               boolean showOutline, CallbackInfoReturnable<class_1921> cir) {
        // A null layer is left as it is. An alpha of exactly 1.0, which getAlpha also returns when
        // no provider is set, keeps the game's own layer.
        if (cir.getReturnValue() != null && entity instanceof PlayerModelHolder holder
                && ClientController.getAlpha(holder.skinChanger$getCachedPlayerModel()) < 1.0f) {
            cir.setReturnValue(class_1921.method_23580(((class_922) (Object) this).method_3931(entity)));
        }
    }
}
