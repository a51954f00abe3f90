/* Stand-in for the game's Entity: a UUID at a position. */
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    /**
     * Final: unlike the game's entities, this one never moves.
     */
    private final class_243 pos;

    public class_1297(UUID uuid, class_243 pos) {
        this.uuid = uuid;
        this.pos = pos;
    }

    public UUID method_5667() {
        return this.uuid;
    }

    public class_243 method_19538() {
        return this.pos;
    }

    public double method_5858(class_1297 other) {
        return this.pos.method_1025(other.pos);
    }

    public double method_5707(class_243 point) {
        return this.pos.method_1025(point);
    }
}
