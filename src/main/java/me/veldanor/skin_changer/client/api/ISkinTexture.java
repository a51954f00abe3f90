package me.veldanor.skin_changer.client.api;

/**
 * A registered texture that shows a skin; its data are the bytes it last uploaded.
 */
public interface ISkinTexture extends ISkin {
}
