package me.veldanor.skin_changer.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageUtils {
    /**
     * Rectangles {x, y, dx, dy, width, height} of a legacy 64x32 skin copied, mirrored, from the
     * right leg and arm to the left leg and arm of the 64x64 layout, as the game does.
     */
    private static final int[][] LEGACY_COPIES = {
            {4, 16, 16, 32, 4, 4}, {8, 16, 16, 32, 4, 4},
            {0, 20, 24, 32, 4, 12}, {4, 20, 16, 32, 4, 12}, {8, 20, 8, 32, 4, 12}, {12, 20, 16, 32, 4, 12},
            {44, 16, -8, 32, 4, 4}, {48, 16, -8, 32, 4, 4},
            {40, 20, 0, 32, 4, 12}, {44, 20, -8, 32, 4, 12}, {48, 20, -16, 32, 4, 12}, {52, 20, -8, 32, 4, 12}
    };

    private ImageUtils() {}

    /**
     * Turns a legacy 64x32 PNG skin into the 64x64 layout; any other image comes back unchanged.
     *
     * @throws IOException when the bytes are no image
     */
    public static byte[] applyLegacyFilterToBytes(byte[] png) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
        if (source == null) throw new IOException("Not an image");
        if (source.getWidth() != 64 || source.getHeight() != 32) return png;

        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(0, 0, 64, 32, source.getRGB(0, 0, 64, 32, null, 0, 64), 0, 64);
        for (int[] copy : LEGACY_COPIES) {
            for (int y = 0; y < copy[5]; y++) {
                for (int x = 0; x < copy[4]; x++) {
                    skin.setRGB(copy[0] + copy[2] + copy[4] - 1 - x, copy[1] + copy[3] + y,
                            skin.getRGB(copy[0] + x, copy[1] + y));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(skin, "PNG", out);
        return out.toByteArray();
    }
}
