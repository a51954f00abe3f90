/*
 * Stand-in for the game's TextureManager: registering a texture loads it, and a texture that is
 * replaced or destroyed gives up its GL name, as in the game.
 */
package net.minecraft;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class class_1060 {
    private static final Logger LOGGER = LogManager.getLogger("TextureManager");

    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();
    private final class_3300 resourceManager = new class_3300() {};

    public void method_4616(class_2960 id, class_1044 texture) {
        try {
            texture.method_4625(this.resourceManager);
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", id, e);
            return;
        }
        class_1044 previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) previous.method_4528();
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = this.textures.remove(id);
        if (texture != null) texture.method_4528();
    }

    public class_1044 method_4619(class_2960 id) {
        return this.textures.get(id);
    }

    public Set<class_2960> ids() {
        return this.textures.keySet();
    }
}
