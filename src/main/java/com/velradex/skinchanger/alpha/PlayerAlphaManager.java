/*
 * Keeps a transparency level per player and turns it into a re-encoded PNG skin that it passes to
 * VisibilityTextureManager. setPlayerAlpha clamps the level to 0–255, keeps the first skin bytes
 * seen for the player, and calls applyAlpha. applyAlpha reuses a faded image or builds one,
 * caching it in a 64-entry least-recently-used map keyed by player id and alpha. A client tick
 * handler registered by the constructor re-applies every stored alpha once per 20 ticks while any
 * exist. resetPlayer and clearAll drop the state and clear the player's visibility texture.
 */
package com.velradex.skinchanger.alpha;

import com.velradex.skinchanger.textures.VisibilityTextureManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import me.veldanor.skin_changer.client.api.SkinLoaderService;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerAlphaManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static PlayerAlphaManager instance;
    /**
     * Current alpha per player; its key set drives the periodic re-apply and the clearAll loop.
     */
    private final Map<PlayerModel, Integer> playerAlphas = new ConcurrentHashMap<>();
    private final Map<PlayerModel, byte[]> originalSkins = new ConcurrentHashMap<>();

    private static final int MAX_ALPHA_CACHE = 64;
    /**
     * The third constructor argument true makes the map access-ordered, so get moves an entry to
     * the end and removeEldestEntry evicts the least recently used one once a put takes the size
     * past 64. LinkedHashMap is not thread-safe and access order changes even on get, hence the
     * synchronized wrapper.
     */
    private final Map<String, byte[]> alphaCache = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(65, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > MAX_ALPHA_CACHE;
                }
            }
    );
    private final SkinLoaderService skinLoader;

    /**
     * Each construction registers a tick handler; the synchronized lazy getInstance keeps this to
     * a single instance.
     */
    private PlayerAlphaManager() {
        this.skinLoader = SkinLoaderService.GetInstance();
        registerTickHandler();
    }

    public static synchronized PlayerAlphaManager getInstance() {
        if (instance == null) {
            instance = new PlayerAlphaManager();
        }
        return instance;
    }

    public void setPlayerAlpha(PlayerModel playerModel,
                               byte[] skinData,
                               int alpha) {
        // Clamps the level, so 300 becomes 255 and -5 becomes 0, which keeps the cache key and the
        // pixel math in range.
        alpha = Math.max(0, Math.min(255, alpha));

        LOGGER.info("Setting alpha for {}: {}", playerModel.getName(), alpha);

        // The first skin bytes stay as the source: later calls with different bytes do not replace
        // them until resetPlayer removes the entry.
        if (!originalSkins.containsKey(playerModel)) {
            originalSkins.put(playerModel, skinData);
        }

        playerAlphas.put(playerModel, alpha);
        applyAlpha(playerModel);
    }

    public void resetPlayer(PlayerModel playerModel) {
        LOGGER.info("Resetting alpha for {}", playerModel.getName());
        playerAlphas.remove(playerModel);
        originalSkins.remove(playerModel);

        VisibilityTextureManager.getInstance().clearTexture(playerModel);
    }

    public boolean hasAlpha(PlayerModel playerModel) {
        return playerAlphas.containsKey(playerModel);
    }

    public Integer getAlpha(PlayerModel playerModel) {
        return playerAlphas.get(playerModel);
    }

    private void applyAlpha(PlayerModel playerModel) {
        Integer alpha = playerAlphas.get(playerModel);
        byte[] skinData = originalSkins.get(playerModel);

        // Returns quietly when resetPlayer has already removed the player, for example while the
        // tick loop walks the live key set.
        if (alpha == null || skinData == null)
            return;

        try {
            // An id X at alpha 128 gives the key "X_128", so each alpha level of a player is
            // cached separately.
            String cacheKey = playerModel.getId() + "_" + alpha;
            byte[] alphaSkin = alphaCache.get(cacheKey);

            if (alphaSkin == null) {
                alphaSkin = generateAlphaSkin(skinData, alpha);
                alphaCache.put(cacheKey, alphaSkin);
            }

            VisibilityTextureManager.getInstance().loadVisibilityFrame(playerModel, alphaSkin);

        } catch (Exception e) {
            LOGGER.error("Error applying alpha to {}", playerModel.getName(), e);
        }
    }

    private byte[] generateAlphaSkin(byte[] skinData, int targetAlpha) throws Exception {
        // Both native images are closed by try-with-resources; the result matches the source size.
        try (class_1011 skinImage = class_1011.method_4309(new ByteArrayInputStream(skinData));
             class_1011 resultImage =
                     new class_1011(skinImage.method_4307(), skinImage.method_4323(), true)) {

            int width = skinImage.method_4307();
            int height = skinImage.method_4323();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int originalColor = skinImage.method_4315(x, y);

                    // As these shifts read it, method_4315 packs red in the low byte, then green,
                    // blue and alpha in the high byte.
                    int r = (originalColor >> 0) & 0xFF;
                    int g = (originalColor >> 8) & 0xFF;
                    int b = (originalColor >> 16) & 0xFF;
                    int a = (originalColor >> 24) & 0xFF;

                    // Fully transparent pixels are written as 0, dropping whatever colour they
                    // held.
                    if (a == 0) {
                        resultImage.method_4305(x, y, 0);
                        continue;
                    }

                    // Scales the existing alpha rather than replacing it, truncating: a=200 with
                    // target 128 gives 200*128/255 = 100.39, so 100.
                    int newAlpha = (int) (a * (float) targetAlpha / 255.0f);
                    int newColor = (newAlpha << 24) | (b << 16) | (g << 8) | r;

                    resultImage.method_4305(x, y, newColor);
                }
            }

            // BufferedImage wants ARGB with blue in the low byte, so each pixel's red and blue are
            // swapped back before ImageIO encodes PNG.
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = resultImage.method_4315(x, y);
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

    private void registerTickHandler() {
        // A one-element array lets the lambda mutate the counter; it stops counting while no alpha
        // is stored and keeps its value until counting resumes.
        final int[] tickCounter = {0};
        ClientTickEvents.END_CLIENT_TICK.register(
                client -> {
                    if (playerAlphas.isEmpty()) return;

                    tickCounter[0]++;
                    if (tickCounter[0] < 20) return;
                    tickCounter[0] = 0;

                    // Every 20 ticks each stored alpha is sent to VisibilityTextureManager again,
                    // normally from the cache unless the entry was evicted.
                    for (PlayerModel player : playerAlphas.keySet()) {
                        applyAlpha(player);
                    }
                }
        );
    }

    public void clearAll() {
        // Takes a snapshot first because resetPlayer removes entries from playerAlphas while the
        // loop runs.
        PlayerModel[] snapshot = playerAlphas.keySet().toArray(new PlayerModel[0]);
        for (PlayerModel player : snapshot) {
            resetPlayer(player);
        }
        playerAlphas.clear();
        originalSkins.clear();
        alphaCache.clear();
        LOGGER.info("Cleared all alpha states");
    }
}
