package me.veldanor.skin_changer.client;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_2960;

/**
 * What the render hooks ask about a player, answered with the providers the client entrypoint
 * hands in.
 */
public final class ClientController {
    private static Function<PlayerModel, class_2960> visibilityProvider;
    private static Function<PlayerModel, Float> alphaProvider;
    private static Consumer<UUID> skinRequester;

    private ClientController() {}

    public static void setVisibilityProvider(Function<PlayerModel, class_2960> provider) {
        visibilityProvider = provider;
    }

    public static void setAlphaProvider(Function<PlayerModel, Float> provider) {
        alphaProvider = provider;
    }

    public static void setSkinRequester(Consumer<UUID> requester) {
        skinRequester = requester;
    }

    /**
     * The texture to draw the player with: the visibility frame, else the loaded custom skin.
     * With neither the skin is requested and null leaves the game's own skin.
     */
    public static class_2960 getSkinTexture(PlayerModel playerModel) {
        class_2960 frame = visibilityProvider == null ? null : visibilityProvider.apply(playerModel);
        if (frame != null) return frame;
        class_2960 skin = SkinLoaderService.GetInstance().getTextureLocation(playerModel);
        if (skin == null && skinRequester != null) skinRequester.accept(UUID.fromString(playerModel.getId()));
        return skin;
    }

    public static float getAlpha(PlayerModel playerModel) {
        return alphaProvider == null ? 1.0f : alphaProvider.apply(playerModel);
    }
}
