/*
 * Cuts torn-looking edges into an image. apply copies each pixel into a new ARGB image and makes
 * it transparent when it falls inside a jagged band on the chosen sides. It then returns the
 * result encoded as PNG bytes. The band depth at each column or row comes from tornDepth, which
 * mixes two sine waves with a hashed noise term, so the same input always gives the same output.
 * Each side passes its own seed, so opposite edges tear differently, and NONE copies the image
 * unchanged.
 */
package com.talberen.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class TornPaperEffect {
    public enum Direction { NONE, TOP, BOTTOM, LEFT, RIGHT, ALL }

    private TornPaperEffect() { }

    public static byte[] apply(BufferedImage input, Direction direction) throws IOException {
        int width = input.getWidth(); int height = input.getHeight();
        // Tear depth is an eighteenth of the height (or width) clamped to 3..24 pixels, e.g.
        // height 360 gives 20 and height 900 gives 24.
        int vertical = Math.max(3, Math.min(24, height / 18));
        int horizontal = Math.max(3, Math.min(24, width / 18));
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            boolean remove = false;
            // The depth is recomputed per column (per row for LEFT and RIGHT), which makes the cut
            // edge jagged rather than straight.
            if (direction == Direction.TOP || direction == Direction.ALL) remove |= y < tornDepth(x, vertical, 17);
            if (direction == Direction.BOTTOM || direction == Direction.ALL) remove |= y >= height - tornDepth(x, vertical, 31);
            if (direction == Direction.LEFT || direction == Direction.ALL) remove |= x < tornDepth(y, horizontal, 47);
            if (direction == Direction.RIGHT || direction == Direction.ALL) remove |= x >= width - tornDepth(y, horizontal, 61);
            output.setRGB(x, y, remove ? 0x00000000 : input.getRGB(x, y));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(output, "png", bytes)) throw new IOException("Encodeur PNG indisponible");
        return bytes.toByteArray();
    }

    private static int tornDepth(int position, int maxDepth, int seed) {
        double wave = Math.sin((position + seed) * 0.19) * 0.28 + Math.sin((position + seed * 3) * 0.071) * 0.22;
        int noise = hash(position, seed) % Math.max(2, maxDepth / 3);
        // The wave stays within -0.5..0.5. With maxDepth 20 and wave 0, round(9.6)=10 plus noise
        // 0..5 gives 10..15, and the result is clamped to 1..maxDepth, so every active side loses
        // at least one pixel.
        return Math.max(1, Math.min(maxDepth, (int) Math.round(maxDepth * (0.48 + wave)) + noise));
    }

    private static int hash(int value, int seed) {
        // The multiply may overflow and wrap; the mask clears the sign bit so the modulo in
        // tornDepth is never negative.
        int result = value * 1103515245 + seed * 12345; result ^= result >>> 16; return result & 0x7fffffff;
    }
}
