package me.veldanor.skin_changer.common.models;

import com.mojang.authlib.GameProfile;

import java.util.Objects;

import lombok.Getter;

/**
 * A player as the per-player maps key it. Models are built anew for each packet, so two models
 * are equal when their ids are equal, whatever their names.
 */
@Getter
public class PlayerModel {
    private final String name;
    private final String id;

    public PlayerModel(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public PlayerModel(GameProfile profile) {
        this(profile.getName(), profile.getId().toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerModel other && Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }
}
