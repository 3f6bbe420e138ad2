/*
 * Draws small images in memory and writes them with ImageIO, creating the parent folders first,
 * and reads files back with a reader that fails with the file's name. The tests build their input
 * folders with these helpers and inspect what was written.
 */
package com.talberen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Small images that the optimiser's tests write into their temporary folders. */
public final class TestImages {
    private TestImages() {
    }

    /** A white picture with a dark oval in it, written in the format, folders created. */
    public static File picture(File file, int width, int height, String format) throws IOException {
        // RGB with no alpha, so the same drawing can be written as JPEG as well as PNG or GIF.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(40, 60, 120));
        // The oval spans the middle half in each direction: 60x40 gives a 30x20 oval at (15, 10),
        // so the centre pixel is dark and the corners stay white.
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        return write(image, file, format);
    }

    /** One colour over the whole image. */
    public static File flat(File file, int width, int height, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return write(image, file, format);
    }

    private static File write(BufferedImage image, File file, String format) throws IOException {
        file.getParentFile().mkdirs();
        // ImageIO.write returns false rather than throwing when no writer fits the format, so that
        // case becomes an IOException here.
        if (!ImageIO.write(image, format, file)) throw new IOException("pas d'encodeur " + format);
        return file;
    }

    public static BufferedImage read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        // ImageIO.read returns null when no reader recognises the content.
        if (image == null) throw new IOException("illisible : " + file);
        return image;
    }
}
