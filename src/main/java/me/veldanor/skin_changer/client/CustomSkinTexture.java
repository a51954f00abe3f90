/*
 * A resource texture whose pixels come from an in-memory image buffer instead of a resource file.
 * Loading decodes a duplicate of the buffer, so the buffer's position is untouched and it can be
 * decoded again. refresh swaps in new bytes once they decode. Uploads happen on the render thread,
 * either at once or as a queued render call, and reuse the existing storage when the image size is
 * unchanged.
 */
package me.veldanor.skin_changer.client;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;

import me.veldanor.skin_changer.client.api.ISkinTexture;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

public class CustomSkinTexture extends class_1049 implements ISkinTexture {

    private ByteBuffer _data;

    /**
     * Width and height of the current upload. -1 means nothing has been allocated yet, so the
     * first upload always allocates.
     */
    private int allocW = -1, allocH = -1;

    public CustomSkinTexture(class_2960 location, ByteBuffer data) {
        super(location);
        if (data == null)
            throw new IllegalArgumentException("Buffer must not be null");
        this._data = data;
    }

    @Override
    public ByteBuffer getData() {
        return _data;
    }

    public class_2960 getLocation() {
        return this.field_5224;
    }

    /**
     * After release, loading does nothing until refresh supplies new data.
     */
    public void releaseData() {
        this._data = null;
    }

    @Override
    public void method_4625(@NotNull class_3300 manager) throws IOException {
        ByteBuffer buffer = this._data;
        if (buffer == null) return;
        class_1011 image = class_1011.method_4324(buffer.duplicate());
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            RenderSystem.recordRenderCall(() -> uploadAndClose(image));
        } else {
            uploadAndClose(image);
        }
    }

    public void refresh(ByteBuffer newData) {
        if (newData == null) return;
        class_1011 image;
        try {
            image = class_1011.method_4324(newData.duplicate());
        } catch (IOException ignored) {
            return;
        }
        // _data is replaced only after decoding succeeds, so bytes that fail to decode leave the
        // old image and data in place.
        this._data = newData;
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            RenderSystem.recordRenderCall(() -> uploadAndClose(image));
        } else {
            uploadAndClose(image);
        }
    }

    private void uploadAndClose(class_1011 image) {
        try {
            // With the same size (for example 64x64 to 64x64), only method_23207 is called on the
            // existing texture. A new size (for example 64x32 to 64x64) prepares fresh storage
            // first and records that size.
            if (this.allocW == image.method_4307() && this.allocH == image.method_4323()) {
                this.method_23207();
            } else {
                TextureUtil.prepareImage(
                        this.method_4624(), 0, image.method_4307(), image.method_4323());
                this.allocW = image.method_4307();
                this.allocH = image.method_4323();
            }
            image.method_4301(0, 0, 0, true);
        } finally {
            // The decoded image is released even if the upload throws.
            image.close();
        }
    }
}
