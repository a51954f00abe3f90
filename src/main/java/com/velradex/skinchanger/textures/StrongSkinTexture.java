/*
 * A texture that builds its image from a byte buffer it holds in memory rather than from the
 * resource manager, and keeps GPU work on the render thread. method_4625 decodes a duplicate of
 * the buffer, then either uploads right away or queues the upload with RenderSystem. release
 * follows the same rule for method_4528: it calls it directly on the render thread and queues it
 * from any other thread.
 */
package com.velradex.skinchanger.textures;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

public class StrongSkinTexture extends class_1049 {
    private final ByteBuffer data;

    public StrongSkinTexture(final class_2960 location, final ByteBuffer data) {
        super(location);
        if (data == null)
            throw new IllegalArgumentException("Buffer must not be null");
        this.data = data;
    }

    public ByteBuffer getData() {
        return this.data;
    }

    public class_2960 getLocation() {
        return this.field_5224;
    }

    @Override
    public void method_4625(final @NotNull class_3300 manager) throws IOException {
        final ByteBuffer buffer = this.getData();
        if (buffer == null)
            return;

        // duplicate has its own position and limit, so decoding does not move the stored buffer,
        // and a later reload reads from the same starting point.
        final class_1011 image = class_1011.method_4324(buffer.duplicate());

        if (!RenderSystem.isOnRenderThreadOrInit())
            RenderSystem.recordRenderCall(() -> this.uploadAndClose(image));
        else
            this.uploadAndClose(image);
    }

    /**
     * The finally block closes the image even if preparing or uploading throws.
     */
    private void uploadAndClose(final class_1011 image) {
        try {
            TextureUtil.prepareImage(this.method_4624(), 0, image.method_4307(), image.method_4323());
            image.method_4301(0, 0, 0, true);
        } finally {
            image.close();
        }
    }

    public void release() {
        if (RenderSystem.isOnRenderThreadOrInit())
            this.method_4528();
        else
            RenderSystem.recordRenderCall(this::method_4528);
    }

    /**
     * Retained only as an alias that forwards to release.
     */
    @Deprecated
    public void cleanup() {
        this.release();
    }
}
