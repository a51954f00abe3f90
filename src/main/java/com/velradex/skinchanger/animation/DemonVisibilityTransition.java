package com.velradex.skinchanger.animation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * Demon-style visibility animation (hide/show)
 * Edge burns/appears with fire effect, personalized per transition
 */
public class DemonVisibilityTransition {
    private static final Logger LOGGER = LogManager.getLogger();

    private final byte[] skinData;
    private final boolean isHiding;
    private final int duration;
    private final int effectColorR;
    private final int effectColorG;
    private final int effectColorB;
    private final boolean randomMode;

    private int currentTick = 0;
    @Getter
    private boolean completed = false;
    @Getter
    private byte[] currentFrame = null;

    // Pregenerated frames, keyed by tick
    private final Map<Integer, byte[]> frameCache = new ConcurrentHashMap<>();
    private volatile boolean pregenerationComplete = false;

    /**
     * @param skinData Original skin data
     * @param isHiding true = hide (disappear), false = show (appear)
     * @param hexColor Hex color without # (e.g. "ff3300")
     * @param mode "random" for particle fire, anything else for burning gradient
     * @param durationTicks Animation duration in ticks
     */
    public DemonVisibilityTransition(byte[] skinData, boolean isHiding, String hexColor, String mode, int durationTicks) {
        this.skinData = skinData;
        this.isHiding = isHiding;
        this.duration = Math.max(1, durationTicks);

        // Parse hex color
        try {
            this.effectColorR = Integer.parseInt(hexColor.substring(0, 2), 16);
            this.effectColorG = Integer.parseInt(hexColor.substring(2, 4), 16);
            this.effectColorB = Integer.parseInt(hexColor.substring(4, 6), 16);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid hex color: " + hexColor, e);
        }

        this.randomMode = mode.equalsIgnoreCase("random");

        // Generate 1 frame to avoid flashing
        try (class_1011 skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData))) {
            currentFrame = generateDemonFrame(skinImage, 0.01f);
            frameCache.put(1, currentFrame);
        } catch (Exception e) {
            LOGGER.warn("Failed to generate initial frame, will use original", e);
            currentFrame = skinData;
        }

        // Pregenerate all frames asynchronously
        startPregeneration();
    }

    /**
     * Pregenerates all frames in the background on the shared pool
     */
    private void startPregeneration() {
        CompletableFuture.runAsync(() -> {
            LOGGER.info("Pregenerating {} frames for demon {} animation...", duration, isHiding ? "hide" : "show");
            long startTime = System.currentTimeMillis();

            try (class_1011 skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData))) {
                for (int tick = 1; tick <= duration; tick++) {
                    float progress = (float) tick / duration;
                    byte[] frame = generateDemonFrame(skinImage, progress);
                    frameCache.put(tick, frame);
                }

                pregenerationComplete = true;
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("Demon animation pregeneration complete! {} frames in {}ms", duration, elapsed);

            } catch (Exception e) {
                LOGGER.error("Error during demon animation pregeneration", e);
                // tick() then runs to completion on the frames built so far
                pregenerationComplete = true;
            }
        }, SharedPool.get());
    }

    /**
     * Ticks the animation forward
     * @return Current frame data, or the original skin if no frame is available
     */
    public byte[] tick() {
        if (completed) {
            return currentFrame != null ? currentFrame : skinData;
        }

        // While pregenerating, always return current frame
        if (!pregenerationComplete) {
            return currentFrame;
        }

        currentTick++;
        float progress = Math.min(1.0f, (float) currentTick / duration);

        try {
            // Use cached frame
            byte[] nextFrame = frameCache.get(currentTick);
            if (nextFrame != null) {
                currentFrame = nextFrame;
            } else if (currentFrame == null) {
                // Try to find nearest frame
                for (int offset = -2; offset <= 2; offset++) {
                    nextFrame = frameCache.get(currentTick + offset);
                    if (nextFrame != null) {
                        currentFrame = nextFrame;
                        break;
                    }
                }
            }

            if (progress >= 1.0f) {
                completed = true;
                // Clear cache to free memory
                frameCache.clear();
            }

            // Fall back to the original skin rather than returning null
            return currentFrame != null ? currentFrame : skinData;
        } catch (Exception e) {
            LOGGER.error("Error in demon visibility animation", e);
            completed = true;
            return currentFrame != null ? currentFrame : skinData;
        }
    }

    /**
     * Generates a demon visibility frame using the pre-loaded skin image
     */
    private byte[] generateDemonFrame(class_1011 skinImage, float progress) throws Exception {
        int width = skinImage.method_4307();
        int height = skinImage.method_4323();

        try (class_1011 resultImage = new class_1011(width, height, true)) {
            Random random = new Random((int)(progress * 1000));

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int originalColor = skinImage.method_4315(x, y);

                    // Extract RGBA channels from the original pixel
                    int r = (originalColor >> 0) & 0xFF;
                    int g = (originalColor >> 8) & 0xFF;
                    int b = (originalColor >> 16) & 0xFF;
                    int a = (originalColor >> 24) & 0xFF;

                    if (a == 0) {
                        // Was already transparent
                        resultImage.method_4305(x, y, 0);
                        continue;
                    }

                    // Calculate position progress with overlay mapping
                    float pixelProgress = getPixelProgressWithOverlay(x, y, width, height);
                    if (!isHiding) {
                        pixelProgress = 1.0f - pixelProgress;  // REVERSED for appearing
                    }

                    // Distance from animation edge
                    float distanceFromEdge = progress - pixelProgress;

                    // Determine visibility state
                    boolean shouldBeTransparent = false;
                    boolean isOnEdge = false;

                    if (isHiding) {
                        // Hiding: pixels the edge has already passed become transparent
                        shouldBeTransparent = distanceFromEdge > 0.08f;
                        isOnEdge = distanceFromEdge > 0.0f && distanceFromEdge <= 0.08f;
                    } else {
                        // Showing: pixels the edge has not yet reached stay transparent
                        shouldBeTransparent = distanceFromEdge < -0.08f;
                        isOnEdge = distanceFromEdge >= -0.08f && distanceFromEdge < 0.0f;
                    }

                    if (shouldBeTransparent) {
                        // Fully transparent - don't render this pixel
                        resultImage.method_4305(x, y, 0);
                    } else if (isOnEdge) {
                        // On the edge - add fire effect
                        float edgeIntensity;
                        if (isHiding) {
                            edgeIntensity = 1.0f - (distanceFromEdge / 0.08f);
                        } else {
                            edgeIntensity = 1.0f - (Math.abs(distanceFromEdge) / 0.08f);
                        }

                        if (randomMode) {
                            // Random mode: particle fire effect
                            float flameChance = edgeIntensity * 0.85f;
                            if (random.nextFloat() < flameChance) {
                                // Render fire particle
                                float colorVariation = 0.7f + random.nextFloat() * 0.3f;
                                int fireR = (int)(effectColorR * colorVariation);
                                int fireG = (int)(effectColorG * colorVariation);
                                int fireB = (int)(effectColorB * colorVariation);
                                int fireA = Math.max(100, (int)(a * (0.4f + edgeIntensity * 0.6f)));

                                int fireColor = (fireA << 24) | (fireB << 16) | (fireG << 8) | fireR;
                                resultImage.method_4305(x, y, fireColor);
                            } else {
                                // Hole in the burn
                                int fadedA = (int)(a * edgeIntensity * 0.5f);
                                int fadedColor = (fadedA << 24) | ((b/2) << 16) | ((g/2) << 8) | (r/2);
                                resultImage.method_4305(x, y, fadedColor);
                            }
                        } else {
                            // Burning mode: gradient fire effect
                            int fireR = (int)(r * 0.3f + effectColorR * edgeIntensity * 0.7f);
                            int fireG = (int)(g * 0.3f + effectColorG * edgeIntensity * 0.7f);
                            int fireB = (int)(b * 0.3f + effectColorB * edgeIntensity * 0.7f);
                            int fireA = Math.max(128, (int)(a * (0.5f + edgeIntensity * 0.5f)));

                            int fireColor = (fireA << 24) | (fireB << 16) | (fireG << 8) | fireR;
                            resultImage.method_4305(x, y, fireColor);
                        }
                    } else {
                        // Fully visible - render original pixel
                        resultImage.method_4305(x, y, originalColor);
                    }
                }
            }

            return imageToBytes(resultImage);
        }
    }

    /**
     * Calculates progress (0.0 to 1.0) for a pixel position with overlay awareness
     * Groups overlay pixels with their body counterparts so they animate together
     */
    private float getPixelProgressWithOverlay(int x, int y, int width, int height) {
        // Normalize to 64x64 base coordinates
        float nx = (x / (float) width) * 64f;
        float ny = (y / (float) height) * 64f;

        // Unify body and overlay into a single Y coordinate for animation
        float unifiedY = ny;

        // Map texture regions to shared Y positions
        if (ny >= 16 && ny < 32 && nx >= 0 && nx < 16) {
            // (y: 16-31, x: 0-15) -> treat as y: 32-47
            unifiedY = ny - 16 + 32;
        } else if (ny >= 32 && ny < 48 && nx >= 0 && nx < 16) {
            // (y: 32-47, x: 0-15) -> keep same Y
            unifiedY = ny;
        } else if (ny >= 48 && ny < 64 && nx >= 16 && nx < 32) {
            // (y: 48-63, x: 16-31) -> treat as y: 32-47
            unifiedY = ny - 48 + 32;
        } else if (ny >= 48 && ny < 64 && nx >= 0 && nx < 16) {
            // (y: 48-63, x: 0-15) -> treat as y: 32-47
            unifiedY = ny - 48 + 32;
        } else if (ny >= 32 && ny < 48 && nx >= 16 && nx < 40) {
            // (y: 32-47, x: 16-39) -> treat as y: 16-31
            unifiedY = ny - 16;
        } else if (ny >= 32 && ny < 48 && nx >= 40 && nx < 56) {
            // (y: 32-47, x: 40-55) -> treat as y: 16-31
            unifiedY = ny - 16;
        } else if (ny >= 48 && ny < 64 && nx >= 32 && nx < 64) {
            // (y: 48-63, x: 32-63) -> treat as y: 16-31
            unifiedY = ny - 48 + 16;
        }

        return unifiedY / 64.0f;
    }

    /**
     * Converts image to PNG byte array
     */
    private byte[] imageToBytes(class_1011 image) throws Exception {
        int width = image.method_4307();
        int height = image.method_4323();

        // Convert to BufferedImage for proper byte format
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // class_1011.method_4315 returns ABGR
                int rgba = image.method_4315(x, y);

                int a = (rgba >> 24) & 0xFF;  // Alpha in byte 3
                int b = (rgba >> 16) & 0xFF;  // Blue in byte 2
                int g = (rgba >> 8) & 0xFF;   // Green in byte 1
                int r = (rgba >> 0) & 0xFF;   // Red in byte 0

                // TYPE_INT_ARGB expects ARGB
                int argb = (a << 24) | (r << 16) | (g << 8) | b;
                bufferedImage.setRGB(x, y, argb);
            }
        }

        // Convert to PNG bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "PNG", baos);
        return baos.toByteArray();
    }
}
