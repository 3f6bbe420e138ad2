/*
 * Calls CommandLineRunner.run directly with argument arrays over images written into a temporary
 * folder, one operation per test: lossless optimisation with backups, conversion, recolouring,
 * background transparency, torn edges, resizing, thumbnails, and the help and error exits. Each
 * test asserts the return code and then reads the written files back to check sizes, pixels or
 * alpha. Images come from TestImages, so their content is known and the expected values can be
 * worked out by hand.
 */
package com.talberen.cli;

import static com.talberen.TestImages.flat;
import static com.talberen.TestImages.picture;
import static com.talberen.TestImages.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineRunnerTest {
    @TempDir
    Path temp;

    /**
     * Each input root is a named subfolder of the per-test temporary directory, which leaves room
     * beside it for outputs such as a thumbnail folder.
     */
    private File folder(String name) {
        return temp.resolve(name).toFile();
    }

    /**
     * All pixels as packed ARGB ints, row by row. Comparing two such arrays checks the pixels
     * regardless of how each file is encoded.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Rewrites the PNG with a gamma and an ICC colour profile chunk. */
    private static void addColourChunks(File png) throws Exception {
        BufferedImage image = read(png);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        // The writer's default metadata for this image type is the base, and the merge adds a gAMA
        // chunk and an iCCP chunk holding the platform's sRGB profile bytes in the standard native
        // PNG tree. The same pixels are then written back into the same file.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode tree = new IIOMetadataNode("javax_imageio_png_1.0");
        IIOMetadataNode gamma = new IIOMetadataNode("gAMA");
        gamma.setAttribute("value", "45455");
        tree.appendChild(gamma);
        IIOMetadataNode profile = new IIOMetadataNode("iCCP");
        profile.setAttribute("profileName", "profil");
        profile.setAttribute("compressionMethod", "deflate");
        profile.setUserObject(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
        tree.appendChild(profile);
        metadata.mergeTree("javax_imageio_png_1.0", tree);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(png)) {
            writer.setOutput(output);
            writer.write(new IIOImage(image, null, metadata));
        }
    }

    @Test
    void optimisesPngAndJpegLosslesslyAndKeepsBackups() throws Exception {
        File root = folder("images");
        File png = picture(new File(root, "a/x.png"), 300, 200, "png");
        File profiled = picture(new File(root, "a/profil.png"), 300, 200, "png");
        addColourChunks(profiled);
        // The length is taken after the chunks are added, so the later size check compares against
        // the file that carries them.
        long profiledBefore = profiled.length();
        File jpeg = picture(new File(root, "b/photo.jpg"), 300, 200, "jpg");
        byte[] pngBefore = Files.readAllBytes(png.toPath());
        byte[] jpegBefore = Files.readAllBytes(jpeg.toPath());

        // With --backup, each original is expected beside its image as name.bak, which is what the
        // assertions below read.
        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--backup" }));

        assertTrue(png.length() < pngBefore.length);
        assertTrue(jpeg.length() < jpegBefore.length);
        // Equal pixels between the backup and the smaller PNG show the PNG optimisation lost
        // nothing. The byte-for-byte checks then show both backups are the untouched originals.
        assertArrayEquals(pixels(read(new File(root, "a/x.png.bak"))), pixels(read(png)));
        assertArrayEquals(pngBefore, Files.readAllBytes(new File(root, "a/x.png.bak").toPath()));
        assertArrayEquals(jpegBefore, Files.readAllBytes(new File(root, "b/photo.jpg.bak").toPath()));
        // The colour chunks stay with the pixels they describe.
        assertTrue(profiled.length() < profiledBefore);
        // ISO-8859-1 maps each byte to one char, so the chunk type names can be searched in the
        // raw file as text.
        String chunks = new String(Files.readAllBytes(profiled.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(chunks.contains("gAMA") && chunks.contains("iCCP"));
    }

    @Test
    void convertsToAnotherFormat() throws Exception {
        File root = folder("images");
        picture(new File(root, "a/x.png"), 120, 80, "png");

        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--convert", "gif" }));

        // The result is read under the .gif name and must keep the original 120x80 size.
        BufferedImage converted = read(new File(root, "a/x.gif"));
        assertEquals(120, converted.getWidth());
        assertEquals(80, converted.getHeight());
    }

    @Test
    void recoloursInGrayscaleBlackAndWhiteAndWatercolor() throws Exception {
        // (120, 60, 200): luma 83, so gray 83 and black; watercolor rounds each channel to 32.
        String[][] cases = { { "--grayscale", "ff535353" }, { "--black-white", "ff000000" }, { "--watercolor", "ff8040c0" } };
        // Expected values are ARGB as Integer.toHexString prints them, alpha ff first. 0x53 is 83,
        // and 0x80, 0x40 and 0xc0 are 128, 64 and 192, that is, 120, 60 and 200 each rounded to
        // the nearest multiple of 32.
        for (String[] c : cases) {
            File root = folder(c[0]);
            File png = flat(new File(root, "x.png"), 40, 30, new Color(120, 60, 200), "png");
            assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), c[0] }));
            // (20, 15) is the centre of the 40x30 image, and the option name is the failure
            // message.
            assertEquals(c[1], Integer.toHexString(read(png).getRGB(20, 15)), c[0]);
        }
        // A transparent PNG under a .jpg name comes out a JPEG, its transparency flattened on white.
        File root = folder("alpha");
        // The PNG bytes go under a .jpg name. ImageIO chooses its reader from the content, not
        // from the name, so reading back works whatever format the file ends up in.
        File named = flat(new File(root, "x.jpg"), 40, 30, new Color(0, 0, 0, 0), "png");
        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--grayscale" }));
        assertEquals("ffffffff", Integer.toHexString(read(named).getRGB(20, 15)));
    }

    @Test
    void makesTheLightBackgroundTransparentInPng() throws Exception {
        File root = folder("images");
        picture(new File(root, "photo.jpg"), 200, 100, "jpg");

        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--transparent" }));

        BufferedImage png = read(new File(root, "photo.png"));
        // >>> 24 takes the alpha byte unsigned. Near the corner, at (2, 2), the white background
        // must be fully transparent, while the oval's centre at (100, 50) stays opaque.
        assertEquals(0, png.getRGB(2, 2) >>> 24);
        assertEquals(255, png.getRGB(100, 50) >>> 24);
    }

    @Test
    void tearsTheEdgesAndRejectsAnUnknownDirection() throws Exception {
        File root = folder("images");
        File png = flat(new File(root, "x.png"), 200, 200, Color.ORANGE, "png");

        // With direction gauche, every pixel of the left column must become transparent, while the
        // top right corner and the centre stay opaque.
        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--torn-paper", "gauche" }));

        BufferedImage torn = read(png);
        for (int y = 0; y < 200; y++) assertEquals(0, torn.getRGB(0, y) >>> 24);
        assertEquals(255, torn.getRGB(199, 0) >>> 24);
        assertEquals(255, torn.getRGB(100, 100) >>> 24);

        // An unknown direction must throw out of run instead of returning an exit code.
        assertThrows(IllegalArgumentException.class,
                () -> CommandLineRunner.run(new String[] { root.getPath(), "--torn-paper", "diagonale" }));
    }

    @Test
    void resizesIntoTheBoxKeepingProportionsAndAlpha() throws Exception {
        File root = folder("images");
        // fittedSize in a 100x100 box: 400x200 gives min(0.25, 0.5) = 0.25, so 100x50. 150x300
        // gives 0.333, so 50x100. 40x20 gives ratios above 1, capped at 1.0, so it keeps its size.
        File large = picture(new File(root, "large.png"), 400, 200, "png");
        File photo = picture(new File(root, "photo.jpg"), 150, 300, "jpg");
        File small = picture(new File(root, "small.png"), 40, 20, "png");
        File clear = flat(new File(root, "clear.png"), 300, 300, new Color(0, 0, 0, 0), "png");
        File named = flat(new File(root, "clear.jpg"), 300, 300, new Color(0, 0, 0, 0), "png");

        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--resize", "100", "100" }));

        assertSize(100, 50, read(large));
        assertSize(50, 100, read(photo));
        assertSize(40, 20, read(small));
        BufferedImage transparent = read(clear);
        assertSize(100, 100, transparent);
        // A PNG can hold alpha, so the scaled transparent image stays transparent at its centre.
        assertEquals(0, transparent.getRGB(50, 50) >>> 24);
        // A transparent PNG under a .jpg name comes out a JPEG, flattened on white.
        BufferedImage flattened = read(named);
        assertSize(100, 100, flattened);
        assertEquals("ffffffff", Integer.toHexString(flattened.getRGB(50, 50)));
    }

    /**
     * Both sizes are compared as one string such as 100x50, so a failure shows width and height
     * together.
     */
    private static void assertSize(int width, int height, BufferedImage image) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    void writesThumbnailsAtMirroredPaths() throws Exception {
        File root = folder("images");
        picture(new File(root, "a/x.png"), 300, 200, "png");
        picture(new File(root, "b/x.png"), 200, 300, "png");
        picture(new File(root, "b/c/photo.jpg"), 90, 30, "jpg");
        // The thumbnail folder sits beside the image root, not inside it.
        File thumbnails = folder("vignettes");

        assertEquals(0, CommandLineRunner.run(new String[] { root.getPath(), "--thumbnails", thumbnails.getPath(),
                "--thumbnail-size", "60", "60" }));

        // Box 60x60: 300x200 gives 0.2, so 60x40. 200x300 gives 40x60. 90x30 gives min(0.667, 2) =
        // 0.667, so 60x20. Both x.png files keep their own relative paths, and the original
        // a/x.png stays 300x200.
        assertSize(60, 40, read(new File(thumbnails, "a/x.png")));
        assertSize(40, 60, read(new File(thumbnails, "b/x.png")));
        assertSize(60, 20, read(new File(thumbnails, "b/c/photo.jpg")));
        assertSize(300, 200, read(new File(root, "a/x.png")));
    }

    @Test
    void helpAndTheMissingOrInvalidFolder() throws Exception {
        // System.out is swapped for a buffer only around the help call and restored in finally, so
        // later output goes to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, CommandLineRunner.run(new String[] { "--help" }));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).startsWith("Usage : "));

        // An option with no folder, a regular file and a path that does not exist must all return
        // 1 rather than throw.
        assertEquals(1, CommandLineRunner.run(new String[] { "--verbose" }));
        File file = Files.writeString(temp.resolve("notes.txt"), "texte").toFile();
        assertEquals(1, CommandLineRunner.run(new String[] { file.getPath() }));
        assertEquals(1, CommandLineRunner.run(new String[] { folder("absent").getPath() }));
    }
}
