package me.veldanor.skin_changer.server;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

/**
 * The skins this side provides for players; on the client these are the skins the loader shows.
 */
public final class SkinProviderController {
    private static final SkinProviderController INSTANCE = new SkinProviderController();

    private SkinProviderController() {}

    public static SkinProviderController GetInstance() {
        return INSTANCE;
    }

    public void clearPlayerSkin(String name, String uuid) {
        SkinLoaderService.GetInstance().releasePlayer(new PlayerModel(name, uuid));
    }
}
