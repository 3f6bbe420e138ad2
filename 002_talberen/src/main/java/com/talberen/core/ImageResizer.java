package com.talberen.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Réduit une image pour qu'elle tienne dans un cadre, sans la déformer ni l'agrandir. */
public final class ImageResizer {
    private ImageResizer() {
    }

    /**
     * The format is already normalized by the caller. The image keeps alpha only where it has it
     * and the format can hold it, so PNG stays transparent and a JPEG, BMP or WBMP gets an RGB
     * copy drawn over white, as the converter does.
     */
    public static byte[] resize(BufferedImage image, int maxWidth, int maxHeight, String format) throws IOException {
        Dimension size = fittedSize(image, maxWidth, maxHeight);
        int width = size.width;
        int height = size.height;
        boolean alpha = image.getColorModel().hasAlpha() && !ImageFormatConverter.hasNoAlpha(format);
        BufferedImage output = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = output.createGraphics();
        if (!alpha) {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        graphics.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(output, format, bytes)) {
            throw new IOException("Aucun encodeur ImageIO pour le format " + format);
        }
        return bytes.toByteArray();
    }

    /**
     * The size at which the image fits the box without being deformed, at least 1x1. The ratio is
     * capped at 1.0 so a smaller image keeps its size. For example, 4000x3000 into 1920x1080
     * gives min(0.48, 0.36) = 0.36, i.e. 1440x1080.
     */
    public static Dimension fittedSize(BufferedImage image, int maxWidth, int maxHeight) {
        double ratio = Math.min(1.0, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
        return new Dimension(Math.max(1, (int) Math.round(image.getWidth() * ratio)),
                Math.max(1, (int) Math.round(image.getHeight() * ratio)));
    }
}
