/* Stand-in for the game's LivingEntity. */
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public class_1309(UUID uuid, class_243 pos) {
        super(uuid, pos);
    }
}
