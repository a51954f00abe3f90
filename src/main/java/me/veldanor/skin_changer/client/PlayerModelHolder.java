/*
 * Lets an object expose a cached player model through one accessor.
 */
package me.veldanor.skin_changer.client;

import me.veldanor.skin_changer.common.models.PlayerModel;

public interface PlayerModelHolder {
    PlayerModel skinChanger$getCachedPlayerModel();
}
