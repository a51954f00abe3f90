/*
 * Stand-in for the game's TextureUtil and the GL texture memory behind it: each texture name
 * keeps the image last uploaded to it, so the stand-in game can save what it would draw.
 */
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;

public final class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, class_1011> IMAGES = new ConcurrentHashMap<>();
    private static volatile int bound;

    private TextureUtil() {}

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
        IMAGES.remove(id);
    }

    public static void bind(int id) {
        bound = id;
    }

    public static void prepareImage(int id, int maxLevel, int width, int height) {
        bind(id);
        IMAGES.put(id, new class_1011(width, height, false));
    }

    public static void upload(class_1011 image, int offsetX, int offsetY) {
        class_1011 target = IMAGES.get(bound);
        if (target == null) throw new IllegalStateException("No texture storage for " + bound);
        int width = Math.min(image.method_4307(), target.method_4307() - offsetX);
        int height = Math.min(image.method_4323(), target.method_4323() - offsetY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                target.method_4305(offsetX + x, offsetY + y, image.method_4315(x, y));
            }
        }
    }

    /** The image last uploaded to the texture name, or null. */
    public static class_1011 getImage(int id) {
        return IMAGES.get(id);
    }
}
