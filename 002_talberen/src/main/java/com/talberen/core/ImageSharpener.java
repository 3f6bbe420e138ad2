/*
 * Sharpens an image and re-encodes it in a chosen format without changing its size. enhance copies
 * the decoded image into an ARGB buffer. It then rewrites each interior pixel from the untouched
 * source, using channel and sharpen, and encode writes the buffer with the first ImageIO writer
 * for the normalized format. Any failure, from unreadable bytes to a missing writer or an I/O or
 * runtime error, ends in a null result.
 */
package com.talberen.core;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Accentue localement les contours des images lisibles sans changer leur taille. */
public final class ImageSharpener {
    private ImageSharpener() {
    }

    public static byte[] enhance(byte[] imageBytes, String outputExtension) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageBytes));
            if (source == null) return null;
            int width = source.getWidth();
            int height = source.getHeight();
            // The copy supplies the border pixels, which the loop never reaches, so an image under
            // three pixels wide or high comes back as a plain copy.
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = result.createGraphics();
            graphics.drawImage(source, 0, 0, null);
            graphics.dispose();

            // Neighbours are read from source, never from result, so each pixel sees original
            // values and the scan order does not affect the output.
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int center = source.getRGB(x, y);
                    int north = source.getRGB(x, y - 1);
                    int south = source.getRGB(x, y + 1);
                    int west = source.getRGB(x - 1, y);
                    int east = source.getRGB(x + 1, y);
                    int alpha = (center >>> 24) & 0xFF;
                    int red = sharpen(channel(center, 16), channel(north, 16), channel(south, 16), channel(west, 16), channel(east, 16));
                    int green = sharpen(channel(center, 8), channel(north, 8), channel(south, 8), channel(west, 8), channel(east, 8));
                    int blue = sharpen(channel(center, 0), channel(north, 0), channel(south, 0), channel(west, 0), channel(east, 0));
                    result.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
                }
            }
            // Normalizing turns jpg into jpeg, the name that hasNoAlpha and the writer lookup
            // match.
            String format = ImageFormatConverter.normalize(outputExtension);
            return encode(result, format);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static int channel(int argb, int shift) {
        return (argb >>> shift) & 0xFF;
    }

    private static int sharpen(int center, int north, int south, int west, int east) {
        // The weights sum to one (1.6 minus 4 × 0.15), so a flat area is unchanged: 100 with
        // neighbours at 100 gives 160 - 60 = 100, while 200 with neighbours at 100 gives 260,
        // clamped to 255.
        int value = Math.round(center * 1.6f - (north + south + west + east) * 0.15f);
        return Math.max(0, Math.min(255, value));
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        BufferedImage output = image;
        // These formats get an RGB copy. Alpha is blended onto white, as the converter does.
        if (ImageFormatConverter.hasNoAlpha(format)) {
            output = ImageFormatConverter.flattenOnWhite(image);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        // With no writer for the format, enhance returns this null.
        if (!writers.hasNext()) return null;
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            // Only JPEG gets an explicit quality of 0.95, and other formats keep the writer's
            // defaults.
            if ("jpeg".equals(format) && parameters.canWriteCompressed()) {
                parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                parameters.setCompressionQuality(0.95f);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(bytes);
            try {
                writer.setOutput(imageOutput);
                writer.write(null, new IIOImage(output, null, null), parameters);
                imageOutput.flush();
            } finally {
                imageOutput.close();
            }
            return bytes.toByteArray();
        } finally {
            writer.dispose();
        }
    }
}
