/*
 * Stand-in for the game's NativeImage: real PNG pixels, held as ABGR ints (red in the low byte),
 * read and written with javax.imageio. An upload copies the pixels into the bound texture.
 */
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useStb is ignored; the pixels sit in a Java array rather than in native memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Bad PNG image");
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), true);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.method_4305(x, y, swapRedBlue(decoded.getRGB(x, y)));
            }
        }
        return image;
    }

    public static class_1011 method_4324(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return method_4309(new ByteArrayInputStream(bytes));
    }

    public int method_4307() {
        return this.width;
    }

    public int method_4323() {
        return this.height;
    }

    public int method_4315(int x, int y) {
        return this.pixels[index(x, y)];
    }

    public void method_4305(int x, int y, int abgr) {
        this.pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + this.width + "x" + this.height);
        }
        return y * this.width + x;
    }

    /** Uploads into the bound texture at the given offset. */
    public void method_4301(int level, int offsetX, int offsetY, boolean close) {
        // level is ignored here, while the game uploads to that mipmap level.
        TextureUtil.upload(this, offsetX, offsetY);
        if (close) close();
    }

    public void method_4314(Path file) throws IOException {
        BufferedImage out = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                out.setRGB(x, y, swapRedBlue(method_4315(x, y)));
            }
        }
        ImageIO.write(out, "PNG", file.toFile());
    }

    /** ARGB to ABGR and back. */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }

    /**
     * Closing frees nothing and the pixels stay readable, unlike the game's NativeImage, which
     * rejects access once closed.
     */
    @Override
    public void close() {
    }
}
