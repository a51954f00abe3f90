/* Stand-in for the game's ClientPlayerEntity: the local player and its connection. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final class_634 field_3944;

    public class_746(GameProfile profile, class_634 networkHandler) {
        super(profile, new class_243(0, 0, 0));
        this.field_3944 = networkHandler;
    }
}
