package me.veldanor.skin_changer.client.api;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.veldanor.skin_changer.client.CustomSkinTexture;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;

/**
 * Shows custom skins: one CustomSkinTexture per player, registered with the game's texture
 * manager under skin_changer:skins/&lt;id&gt;. Called on the client thread.
 */
public final class SkinLoaderService {
    private static final SkinLoaderService INSTANCE = new SkinLoaderService();

    private final Map<PlayerModel, CustomSkinTexture> textures = new ConcurrentHashMap<>();

    private SkinLoaderService() {}

    public static SkinLoaderService GetInstance() {
        return INSTANCE;
    }

    /**
     * Shows the PNG as the player's skin; null takes the player back to the game's own skin.
     */
    public void loadPlayerSkin(PlayerModel playerModel, byte[] png) {
        if (png == null) {
            releasePlayer(playerModel);
            return;
        }
        class_2960 location = class_2960.method_60655("skin_changer", "skins/" + playerModel.getId().toLowerCase());
        CustomSkinTexture texture = new CustomSkinTexture(location, toBuffer(png));
        textures.put(playerModel, texture);
        class_310.method_1551().method_1531().method_4616(location, texture);
    }

    /**
     * Shows one transition frame by refreshing the player's texture in place.
     */
    public void updatePlayerSkinFrame(PlayerModel playerModel, byte[] png) {
        CustomSkinTexture texture = textures.get(playerModel);
        if (texture == null) loadPlayerSkin(playerModel, png);
        else texture.refresh(toBuffer(png));
    }

    /**
     * The bytes last shown for the player, or null when the player has the game's own skin.
     */
    public ISkin getSkin(PlayerModel playerModel) {
        return textures.get(playerModel);
    }

    public class_2960 getTextureLocation(PlayerModel playerModel) {
        CustomSkinTexture texture = textures.get(playerModel);
        return texture == null ? null : texture.getLocation();
    }

    public void releasePlayer(PlayerModel playerModel) {
        CustomSkinTexture texture = textures.remove(playerModel);
        if (texture == null) return;
        texture.releaseData();
        class_310.method_1551().method_1531().method_4615(texture.getLocation());
    }

    public void clear() {
        textures.keySet().forEach(this::releasePlayer);
    }

    private static ByteBuffer toBuffer(byte[] png) {
        ByteBuffer buffer = BufferUtils.createByteBuffer(png.length);
        buffer.put(png);
        buffer.flip();
        return buffer;
    }
}
