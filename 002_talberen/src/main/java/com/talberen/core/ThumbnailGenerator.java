package com.talberen.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Crée la vignette d'une image dans le dossier des vignettes, au même chemin relatif. */
public final class ThumbnailGenerator {
    private ThumbnailGenerator() {
    }

    /**
     * The thumbnail keeps the image's path below rootFolder, so a/x.png and b/x.png do not
     * overwrite each other, and its format follows the image's extension.
     *
     * @return le fichier de la vignette écrite
     */
    public static File create(File image, File rootFolder, File thumbnailFolder, int maxWidth, int maxHeight) throws IOException {
        BufferedImage source = ImageIO.read(image);
        if (source == null) throw new IOException("Image illisible");
        Path relative = rootFolder.getAbsoluteFile().toPath().normalize()
                .relativize(image.getAbsoluteFile().toPath().normalize());
        Path thumbnail = thumbnailFolder.toPath().resolve(relative);
        Files.createDirectories(thumbnail.getParent());
        String name = image.getName();
        String format = ImageFormatConverter.normalize(name.substring(name.lastIndexOf('.') + 1));
        Files.write(thumbnail, ImageResizer.resize(source, maxWidth, maxHeight, format));
        return thumbnail.toFile();
    }
}
