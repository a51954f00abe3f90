/* Stand-in for the game's PlayerEntity: a living entity with a game profile. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    private final GameProfile profile;

    public class_1657(GameProfile profile, class_243 pos) {
        super(profile.getId(), pos);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return this.profile;
    }
}
