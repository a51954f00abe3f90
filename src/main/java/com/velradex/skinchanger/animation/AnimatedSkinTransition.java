/*
 * Blends an old skin into a new one over a fixed number of ticks, producing one PNG frame per
 * tick. The constructor starts a background job on SharedPool that decodes both images once and
 * fills frameCache with frames for ticks 1 to duration. tick advances its counter and takes that
 * tick's frame from the cache; if the job has not produced it yet, tick decodes and builds the
 * frame on the calling thread. Every frame eases linear progress with easeInOutQuad and hands it
 * to one of five per-pixel styles, which sample both images scaled to the new image's size. Once
 * progress reaches 1, tick returns newSkinData and empties the cache.
 */
package com.velradex.skinchanger.animation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import lombok.Getter;

import me.veldanor.skin_changer.common.SharedPool;

import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnimatedSkinTransition {
    private static final Logger LOGGER = LogManager.getLogger();

    @Getter
    private final byte[] oldSkinData;
    @Getter
    private final byte[] newSkinData;
    @Getter
    private final TransitionStyle style;
    /**
     * At least 1, so the tick/duration divisions never divide by zero; a duration of 0 or less
     * finishes on the first tick.
     */
    private final int duration;
    /**
     * Advanced only by tick(); the pregeneration job loops with its own counter.
     */
    private int currentTick = 0;
    @Getter
    private boolean completed = false;
    @Getter
    private byte[] currentFrame = null;

    /**
     * Keyed by tick number 1..duration and written by both the background job and tick(), hence
     * the concurrent map.
     */
    private final Map<Integer, byte[]> frameCache = new ConcurrentHashMap<>();
    private volatile boolean pregenerating = false;
    private volatile boolean pregenerationComplete = false;

    public AnimatedSkinTransition(byte[] oldSkinData,
                                  byte[] newSkinData,
                                  TransitionStyle style,
                                  int durationTicks) {
        this.oldSkinData = oldSkinData;
        this.newSkinData = newSkinData;
        this.style = style;
        this.duration = Math.max(1, durationTicks);

        startPregeneration();
    }

    private void startPregeneration() {
        this.pregenerating = true;

        // Runs off the calling thread, so the constructor returns before any frame exists.
        CompletableFuture.runAsync(() -> {
            LOGGER.info("Pregenerating {} frames for {} animation...", duration, style);
            long startTime = System.currentTimeMillis();

            class_1011 oldImage = null;
            class_1011 newImage = null;

            try {
                oldImage = class_1011.method_4309(new ByteArrayInputStream(oldSkinData));
                newImage = class_1011.method_4309(new ByteArrayInputStream(newSkinData));

                LOGGER.info("Decoded source images, generating frames...");

                // Uses the same progress and easing as tick(), so a cached frame equals the one
                // tick() would build. With duration 4, ticks 1, 2 and 3 get eased progress 0.125,
                // 0.5 and 0.875.
                for (int tick = 1; tick <= duration; tick++) {
                    float linearProgress = Math.min(1.0f, (float) tick / duration);
                    float progress = easeInOutQuad(linearProgress);

                    byte[] frame = generateFrameWithImages(oldImage, newImage, progress, tick);

                    frameCache.put(tick, frame);
                }

                pregenerationComplete = true;
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("Pregeneration complete! {} frames in {}ms ({} ms/frame)",
                        duration, elapsed, elapsed / duration);

            } catch (Exception e) {
                // Frames already stored stay usable; tick() builds any missing ones itself.
                LOGGER.error("Error during frame pregeneration", e);
                pregenerationComplete = false;
            } finally {
                // The close calls sit in finally, so a failed decode or frame still frees
                // whichever image was created.
                if (oldImage != null) {
                    try { oldImage.close(); } catch (Exception e) { LOGGER.warn("Error closing old image", e); }
                }
                if (newImage != null) {
                    try { newImage.close(); } catch (Exception e) { LOGGER.warn("Error closing new image", e); }
                }
                pregenerating = false;
            }
        }, SharedPool.get());
    }

    public enum TransitionStyle {
        FADE,
        PIXEL_DISSOLVE,
        WAVE,
        RADIAL,
        GLITCH
    }

    /**
     * Each call advances one step; once completed, calls return newSkinData without advancing.
     */
    public byte[] tick() {
        if (completed)
            return newSkinData;

        currentTick++;
        float linearProgress = Math.min(1.0f, (float) currentTick / duration);

        // The last tick releases the cached frames and, like every later call, returns
        // newSkinData itself rather than a frame built from it.
        if (linearProgress >= 1.0f) {
            this.completed = true;
            frameCache.clear();
            return newSkinData;
        }

        float progress = easeInOutQuad(linearProgress);

        try {
            // Takes the pregenerated frame when present; otherwise it decodes both skins again,
            // which costs a full decode for every tick that misses, and stores the result.
            if (frameCache.containsKey(currentTick)) {
                currentFrame = frameCache.get(currentTick);
            } else {
                currentFrame = generateFrame(progress);
                frameCache.put(currentTick, currentFrame);
            }

            return currentFrame;

        } catch (Exception e) {
            LOGGER.error("Error generating transition frame", e);
            this.completed = true;
            frameCache.clear();
            return newSkinData;
        }
    }

    /**
     * Quadratic ease-in-out on 0..1, symmetric about 0.5: 0.25 gives 0.125, 0.5 gives 0.5 and 0.75
     * gives 0.875, so changes start and end slowly.
     */
    private float easeInOutQuad(float t) {
        if (t < 0.5f) {
            return 2.0f * t * t;
        } else {
            return 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 2.0) / 2.0f;
        }
    }

    private byte[] generateFrameWithImages(class_1011 oldImage,
                                           class_1011 newImage,
                                           float progress, int frameTick) throws IOException {
        // The output takes the new image's size and the old image is sampled scaled to it, so
        // skins of different resolutions can blend.
        try (class_1011 resultImage = new class_1011(newImage.method_4307(), newImage.method_4323(), true)) {

            switch (style) {
                case FADE:
                    generateFadeFrame(oldImage, newImage, resultImage, progress);
                    break;
                case PIXEL_DISSOLVE:
                    generatePixelDissolveFrame(oldImage, newImage, resultImage, progress);
                    break;
                case WAVE:
                    generateWaveFrame(oldImage, newImage, resultImage, progress, frameTick);
                    break;
                case RADIAL:
                    generateRadialFrame(oldImage, newImage, resultImage, progress);
                    break;
                case GLITCH:
                    generateGlitchFrame(oldImage, newImage, resultImage, progress, frameTick);
                    break;
                default:
                    generateFadeFrame(oldImage, newImage, resultImage, progress);
            }

            return imageToBytes(resultImage);
        }
    }

    /**
     * Serves ticks with no cached frame; it decodes both skins on every call and closes them
     * afterwards.
     */
    private byte[] generateFrame(float progress) throws IOException {
        try (class_1011 oldImage = class_1011.method_4309(new ByteArrayInputStream(oldSkinData));
             class_1011 newImage = class_1011.method_4309(new ByteArrayInputStream(newSkinData))) {
            return generateFrameWithImages(oldImage, newImage, progress, currentTick);
        }
    }

    private void generateFadeFrame(class_1011 oldImage, class_1011 newImage,
                                   class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int oldColor = getScaledPixel(oldImage, x, y, width, height);
                int newColor = getScaledPixel(newImage, x, y, width, height);

                int blended = blendColors(oldColor, newColor, progress);
                result.method_4305(x, y, blended);
            }
        }
    }

    private void generatePixelDissolveFrame(class_1011 oldImage, class_1011 newImage,
                                            class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();
        // The fixed seed gives each frame the same per-pixel thresholds, so a pixel that has
        // switched to the new skin stays switched as progress rises. Thresholds are drawn column
        // by column, so swapping the loop order would reassign them.
        Random random = new Random(42);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float pixelThreshold = random.nextFloat();

                int color;
                // At progress p, roughly a fraction p of the pixels show the new skin.
                if (progress > pixelThreshold) {
                    color = getScaledPixel(newImage, x, y, width, height);
                } else {
                    color = getScaledPixel(oldImage, x, y, width, height);
                }

                result.method_4305(x, y, color);
            }
        }
    }

    private void generateWaveFrame(class_1011 oldImage, class_1011 newImage,
                                   class_1011 result, float progress, int frameTick) {
        int width = result.method_4307();
        int height = result.method_4323();

        for (int y = 0; y < height; y++) {
            // The phase moves with the frame's own tick, so pregenerated and on-demand frames
            // match.
            float waveOffset = (float) Math.sin(y * 0.2f + frameTick * 0.3f) * 0.1f;
            float normalizedY = (float) y / height;
            // Lower rows lag behind: at progress 0.5 the top row blends at 0.5 and the bottom row
            // near 0, plus a wave offset of up to ±0.1; at progress 1 every row reaches 1.
            float lineProgress = progress - (normalizedY * (1.0f - progress)) + waveOffset;
            lineProgress = Math.max(0, Math.min(1, lineProgress));

            for (int x = 0; x < width; x++) {
                int oldColor = getScaledPixel(oldImage, x, y, width, height);
                int newColor = getScaledPixel(newImage, x, y, width, height);

                int blended = blendColors(oldColor, newColor, lineProgress);
                result.method_4305(x, y, blended);
            }
        }
    }

    private void generateRadialFrame(class_1011 oldImage, class_1011 newImage,
                                      class_1011 result, float progress) {
        int width = result.method_4307();
        int height = result.method_4323();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        // Distance from the centre to a corner, so normalizedDistance runs from 0 at the centre to
        // about 1 at the corners.
        float maxDistance = (float) Math.sqrt(centerX * centerX + centerY * centerY);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = x - centerX;
                float dy = y - centerY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float normalizedDistance = distance / maxDistance;

                // The centre leads and the corners lag: at progress 0.5 the centre blends at 0.5
                // and a corner near 0, clamped to 0..1.
                float pixelProgress = progress - (normalizedDistance * (1.0f - progress));
                pixelProgress = Math.max(0, Math.min(1, pixelProgress));

                int oldColor = getScaledPixel(oldImage, x, y, width, height);
                int newColor = getScaledPixel(newImage, x, y, width, height);

                int blended = blendColors(oldColor, newColor, pixelProgress);
                result.method_4305(x, y, blended);
            }
        }
    }

    private void generateGlitchFrame(class_1011 oldImage, class_1011 newImage,
                                     class_1011 result, float progress, int frameTick) {
        int width = result.method_4307();
        int height = result.method_4323();
        // Seeded by the frame's tick so a given tick's glitch pattern repeats. The draws happen in
        // a fixed order per row and pixel; adding a draw changes every later value.
        Random random = new Random(frameTick);

        // Glitching fades as progress rises, from intensity 1 at the start to 0 at the end.
        float glitchIntensity = 1.0f - progress;

        for (int y = 0; y < height; y++) {
            // With chance intensity*0.3 the row shifts by nextInt(width/4) - width/8, which is
            // -8..7 pixels for width 64; the second draw happens only when the first succeeds.
            int shift = (random.nextFloat() < glitchIntensity * 0.3f) ? random.nextInt(width / 4) - width / 8 : 0;
            // Each row shows one whole skin, chosen with chance progress + 0.2, so 20% new at the
            // start and always new from progress 0.8.
            boolean useNew = random.nextFloat() < (progress + 0.2f);

            for (int x = 0; x < width; x++) {
                // Adding width before the modulo keeps negative shifts in range: x=2, shift=-8,
                // width 64 gives 58.
                int sourceX = (x + shift + width) % width;

                int color;
                if (useNew) {
                    color = getScaledPixel(newImage, sourceX, y, width, height);
                } else {
                    color = getScaledPixel(oldImage, sourceX, y, width, height);
                }

                // With chance intensity*0.1 the channels rotate: the red slot gets green, green
                // gets blue and blue gets red, while alpha stays.
                if (random.nextFloat() < glitchIntensity * 0.1f) {
                    int r = (color >> 0) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 16) & 0xFF;
                    int a = (color >> 24) & 0xFF;
                    color = (a << 24) | (r << 16) | (b << 8) | g;
                }

                result.method_4305(x, y, color);
            }
        }
    }

    private int getScaledPixel(class_1011 image, int x, int y, int targetWidth, int targetHeight) {
        // Nearest-neighbour scaling by integer division: at a target width of 64 from a 32-wide
        // source, x=5 maps to srcX=2.
        int srcX = (x * image.method_4307()) / targetWidth;
        int srcY = (y * image.method_4323()) / targetHeight;
        return image.method_4315(srcX, srcY);
    }

    private int blendColors(int color1, int color2, float progress) {
        // Near the end it returns the new colour exactly; truncation would otherwise leave 0→255
        // at 0.995 as 253.
        if (progress >= 0.995f) {
            return color2;
        }

        int r1 = (color1 >> 0) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = (color1 >> 16) & 0xFF;
        int a1 = (color1 >> 24) & 0xFF;

        int r2 = (color2 >> 0) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = (color2 >> 16) & 0xFF;
        int a2 = (color2 >> 24) & 0xFF;

        // Linear interpolation per channel, truncated: r1=0, r2=200 at progress 0.25 gives 50. It
        // is repacked in the same red-lowest layout it was read in.
        int r = (int) (r1 + (r2 - r1) * progress);
        int g = (int) (g1 + (g2 - g1) * progress);
        int b = (int) (b1 + (b2 - b1) * progress);
        int a = (int) (a1 + (a2 - a1) * progress);

        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Converts the red-lowest pixel ints to BufferedImage's ARGB layout and encodes PNG, the same
     * conversion PlayerAlphaManager uses.
     */
    private byte[] imageToBytes(class_1011 image) throws IOException {
        int width = image.method_4307();
        int height = image.method_4323();

        BufferedImage bufferedImage = new BufferedImage(
                width, height, BufferedImage.TYPE_INT_ARGB
        );

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgba = image.method_4315(x, y);
                int a = (rgba >> 24) & 0xFF;
                int b = (rgba >> 16) & 0xFF;
                int g = (rgba >> 8) & 0xFF;
                int r = (rgba >> 0) & 0xFF;
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                bufferedImage.setRGB(x, y, argb);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "PNG", baos);

        return baos.toByteArray();
    }
}
