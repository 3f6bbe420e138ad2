/*
 * Recolours an image pixel by pixel and encodes it, keeping its width and height. transform draws
 * the source into an RGB or ARGB buffer, and for watercolour it blurs that buffer with soften. It
 * then rewrites every pixel, clearing alpha on near-white pixels when asked and mapping the colour
 * channels by mode. Watercolour is also darkened by edgeStrength. ImageIO writes the result in the
 * format the caller names.
 */
package com.talberen.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Applique une recolorisation sans modifier la géométrie de l'image. Les pixels proches du blanc
 * peuvent être rendus transparents sur demande.
 */
public final class ImageTransformer {
    public enum ColorMode {
        NONE,
        BLACK_AND_WHITE,
        GRAYSCALE,
        WATERCOLOR
    }

    /** Seuil à partir duquel un canal est considéré comme proche du blanc. */
    private static final int WHITE_THRESHOLD = 245;

    private ImageTransformer() {
    }

    /**
     * outputFormat is used as given, so it must be a normalized name such as jpeg for hasNoAlpha
     * to match.
     */
    public static byte[] transform(BufferedImage source, ColorMode mode,
                                   boolean transparentBackground, String outputFormat) throws IOException {
        int width = source.getWidth();
        int height = source.getHeight();
        // Keeps alpha when transparency is requested or the source already has it, unless the
        // format has none (jpeg, bmp, wbmp). Otherwise the output is RGB, drawn over white, and
        // the alpha set later is ignored.
        boolean allowAlpha = (transparentBackground || source.getColorModel().hasAlpha())
                && !ImageFormatConverter.hasNoAlpha(outputFormat);
        BufferedImage output = new BufferedImage(width, height,
                allowAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = output.createGraphics();
        // The white fill puts the source's transparent parts over white rather than the buffer's
        // initial black.
        if (!allowAlpha) {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();

        // In the other modes colorSource is output itself, which works because each pixel is read
        // before it is written and no neighbour is read. Watercolour reads neighbours through
        // edgeStrength, so it needs a separate copy.
        BufferedImage colorSource = mode == ColorMode.WATERCOLOR ? soften(output) : output;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = colorSource.getRGB(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                int red = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int blue = argb & 0xFF;
                // All three channels must reach the threshold, so 250, 250, 244 stays opaque. The
                // test sees the colours after blurring and before any recolouring.
                if (transparentBackground && red >= WHITE_THRESHOLD && green >= WHITE_THRESHOLD && blue >= WHITE_THRESHOLD) {
                    alpha = 0;
                }

                if (mode == ColorMode.WATERCOLOR) {
                    red = watercolorChannel(red);
                    green = watercolorChannel(green);
                    blue = watercolorChannel(blue);
                    int edge = edgeStrength(colorSource, x, y);
                    red = clamp(red - edge);
                    green = clamp(green - edge);
                    blue = clamp(blue - edge);
                } else if (mode != ColorMode.NONE) {
                    // The weights add up to one, so pure red at 255 gives 54, which black and
                    // white then turns into 0.
                    int gray = clamp((int) Math.round(0.2126 * red + 0.7152 * green + 0.0722 * blue));
                    if (mode == ColorMode.BLACK_AND_WHITE) gray = gray >= 128 ? 255 : 0;
                    red = gray;
                    green = gray;
                    blue = gray;
                }
                output.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format name.
        if (!ImageIO.write(output, outputFormat, bytes)) {
            throw new IOException("Aucun encodeur ImageIO pour le format " + outputFormat);
        }
        return bytes.toByteArray();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int watercolorChannel(int value) {
        // Rounds to the nearest multiple of 32: 200 gives 6.25, so 192, and 240 gives 7.5, rounded
        // to 8, so 256 clamped to 255.
        return clamp((int) Math.round(value / 32.0) * 32);
    }

    private static BufferedImage soften(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // This is a 5x5 box average in which samples past the border repeat the nearest edge
        // pixel, so count is always 25. Alpha is averaged too, and the division truncates.
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int accumulatedAlpha = 0;
                int accumulatedRed = 0;
                int accumulatedGreen = 0;
                int accumulatedBlue = 0;
                int count = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    int sampleY = Math.max(0, Math.min(height - 1, y + dy));
                    for (int dx = -2; dx <= 2; dx++) {
                        int sampleX = Math.max(0, Math.min(width - 1, x + dx));
                        int argb = source.getRGB(sampleX, sampleY);
                        accumulatedAlpha += (argb >>> 24) & 0xFF;
                        accumulatedRed += (argb >>> 16) & 0xFF;
                        accumulatedGreen += (argb >>> 8) & 0xFF;
                        accumulatedBlue += argb & 0xFF;
                        count++;
                    }
                }
                output.setRGB(x, y, ((accumulatedAlpha / count) << 24)
                        | ((accumulatedRed / count) << 16)
                        | ((accumulatedGreen / count) << 8)
                        | (accumulatedBlue / count));
            }
        }
        return output;
    }

    private static int edgeStrength(BufferedImage image, int x, int y) {
        // At the last column or row the neighbour is the pixel itself, so that difference is zero.
        int rightX = Math.min(image.getWidth() - 1, x + 1);
        int lowerY = Math.min(image.getHeight() - 1, y + 1);
        int center = luminance(image.getRGB(x, y));
        int horizontal = Math.abs(center - luminance(image.getRGB(rightX, y)));
        int vertical = Math.abs(center - luminance(image.getRGB(x, lowerY)));
        // Horizontal 60 and vertical 30 give 30, and any sum of 108 or more hits the cap of 36.
        return Math.min(36, (horizontal + vertical) / 3);
    }

    private static int luminance(int argb) {
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        // The integer weights add to 256, so the shift keeps results within 0..255, and white
        // gives 255.
        return (red * 54 + green * 183 + blue * 19) >> 8;
    }
}
