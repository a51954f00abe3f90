/*
 * Gives each client player instance a lazily built PlayerModel and hooks the method that returns
 * the player's skin record. The texture from ClientController replaces only the record's texture,
 * and its other five components are copied unchanged. When ClientController returns null, the
 * game's record passes through untouched.
 */
package me.veldanor.skin_changer.mixin;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.client.PlayerModelHolder;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the client player its PlayerModel and swaps the skin texture it hands out for the one
 * ClientController gives; without one the game's own skin stays.
 */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin implements PlayerModelHolder {
    @Unique
    private PlayerModel skinChanger$playerModel;

    @Override
    public PlayerModel skinChanger$getCachedPlayerModel() {
        // The model is built once from the entity's game profile and then reused, so every render
        // keys the per-player maps by the same id.
        if (this.skinChanger$playerModel == null) {
            this.skinChanger$playerModel = new PlayerModel(((class_742) (Object) this).method_7334());
        }
        return this.skinChanger$playerModel;
    }

    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void skinChanger$swapSkinTexture(CallbackInfoReturnable<class_8685> cir) {
        class_2960 texture = ClientController.getSkinTexture(this.skinChanger$getCachedPlayerModel());
        if (texture == null) return;
        class_8685 skin = cir.getReturnValue();
        // The record is rebuilt because only its first component changes.
        cir.setReturnValue(new class_8685(texture, skin.comp_1911(), skin.comp_1627(), skin.comp_1628(),
                skin.comp_1629(), skin.comp_1630()));
    }
}
