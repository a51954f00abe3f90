/* Stand-in for the game's AbstractClientPlayerEntity: hands out the game's own default skin. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private static final class_2960 DEFAULT_SKIN =
            class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public class_742(GameProfile profile, class_243 pos) {
        super(profile, pos);
    }

    public class_8685 method_52814() {
        return new class_8685(DEFAULT_SKIN, null, null, null, class_8685.class_7920.field_41123, false);
    }
}
