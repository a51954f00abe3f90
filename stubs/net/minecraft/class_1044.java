/* Stand-in for the game's AbstractTexture: a texture name on the stand-in GL side. */
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;

public abstract class class_1044 {
    protected int field_5204 = -1;

    public int method_4624() {
        if (this.field_5204 == -1) this.field_5204 = TextureUtil.generateTextureId();
        return this.field_5204;
    }

    public void method_23207() {
        TextureUtil.bind(method_4624());
    }

    public void method_4528() {
        // Released on the calling thread, unlike the game's render-thread deferral.
        if (this.field_5204 != -1) {
            TextureUtil.releaseTextureId(this.field_5204);
            this.field_5204 = -1;
        }
    }

    public abstract void method_4625(class_3300 manager) throws IOException;
}
