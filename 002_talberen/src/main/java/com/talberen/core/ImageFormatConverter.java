package com.talberen.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/** Conversion ImageIO multi-format via un fichier temporaire atomique. */
public final class ImageFormatConverter {
    private ImageFormatConverter() {
    }

    /**
     * Returns a sorted set of normalized names, so "jpg" and "jpeg" collapse into one "jpeg"
     * entry.
     */
    public static Set<String> readableFormats() {
        return normalized(ImageIO.getReaderFileSuffixes());
    }

    public static Set<String> writableFormats() {
        return normalized(ImageIO.getWriterFileSuffixes());
    }

    private static Set<String> normalized(String[] formats) {
        Set<String> result = new TreeSet<>();
        for (String format : formats) {
            // Blank suffixes are skipped, so an empty name never enters the set.
            if (format != null && !format.trim().isEmpty()) result.add(normalize(format));
        }
        return result;
    }

    /** Normalise une extension fournie par l'utilisateur. */
    public static String normalize(String format) {
        // Null becomes "". For example, " .JPG " gives "jpeg" and "tif" gives "tiff".
        String value = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith(".")) value = value.substring(1);
        if ("jpg".equals(value) || "jpe".equals(value)) return "jpeg";
        if ("tif".equals(value)) return "tiff";
        return value;
    }

    /** Convertit sans écraser le fichier source. L'alpha est aplati sur blanc si le format cible l'exige. */
    public static File convert(File source, String requestedFormat, boolean keepBackup) throws IOException {
        String format = normalize(requestedFormat);
        // The check runs after normalizing, so "JPG" and ".jpeg" are accepted when a "jpeg" writer
        // exists.
        if (!writableFormats().contains(format)) {
            throw new IOException("Format de sortie non disponible : " + requestedFormat
                    + ". Formats disponibles : " + writableFormats());
        }
        BufferedImage input = ImageIO.read(source);
        if (input == null) throw new IOException("Image illisible ou format d'entree non pris en charge");
        BufferedImage output = input;
        // These three formats get an RGB copy drawn over white, so a fully transparent pixel comes
        // out white.
        if (hasNoAlpha(format) && input.getColorModel().hasAlpha()) {
            output = flattenOnWhite(input);
        }
        File target = targetFor(source, format);
        // The temporary file goes in the target's directory so that the rename below stays on one
        // file system, which an atomic move needs.
        Path temp = Files.createTempFile(target.getAbsoluteFile().toPath().getParent(), ".conversion-", ".tmp");
        try {
            if (!ImageIO.write(output, format, temp.toFile())) {
                throw new IOException("Aucun encodeur ImageIO pour le format " + format);
            }
            // A backup is made only when the target already exists and has no ".bak" yet, so the
            // first backup is never overwritten by later conversions.
            if (keepBackup && target.exists()) {
                Path backup = new File(target.getAbsolutePath() + ".bak").toPath();
                if (!Files.exists(backup)) Files.copy(target.toPath(), backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            try {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        } finally {
            // After a successful move the temporary file is gone and this does nothing; on failure
            // it removes the partial output.
            Files.deleteIfExists(temp);
        }
    }

    /** The formats that hold no alpha: jpeg, bmp and wbmp. The format is already normalized. */
    static boolean hasNoAlpha(String format) {
        return "jpeg".equals(format) || "bmp".equals(format) || "wbmp".equals(format);
    }

    /** An RGB copy of the image drawn over white. */
    static BufferedImage flattenOnWhite(BufferedImage image) {
        BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = output.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, output.getWidth(), output.getHeight());
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return output;
    }

    /**
     * For example, "photo.png" to jpeg gives "photo.jpg", and "photo.jpg" to jpeg gives
     * "photo_converted.jpg", as does "photo.JPG" where the file system ignores case. With dot > 0,
     * a name like ".hidden" keeps its leading dot as part of the base.
     */
    private static File targetFor(File source, String format) throws IOException {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = "jpeg".equals(format) ? "jpg" : format;
        File target = new File(source.getParentFile(), base + "." + extension);
        if (target.equals(source) || (target.exists() && Files.isSameFile(target.toPath(), source.toPath()))) {
            target = new File(source.getParentFile(), base + "_converted." + extension);
        }
        return target;
    }
}
