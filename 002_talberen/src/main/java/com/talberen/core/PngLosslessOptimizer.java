package com.talberen.core;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Optimiseur PNG strictement sans perte. L'encodeur personnalisé ne traite que les images non
 * indexées à 8 bits par canal (gris, gris+alpha, RVB, RVBA) : chaque sample du raster est copié
 * dans l'IDAT sans conversion. Un ré-encodage ImageIO est également essayé ; le plus petit
 * résultat aux pixels identiques est retenu. Les chunks de couleur de l'original (profil ICC,
 * gamma, chromaticités, sRGB) sont recopiés dans chaque candidat.
 */
public final class PngLosslessOptimizer {
    /**
     * The fixed 8-byte signature that every PNG file starts with.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private PngLosslessOptimizer() {
    }

    /** Réécriture sans perte au niveau maximal (deflate niveau 9). */
    public static byte[] optimize(byte[] originalPng) {
        // Level 4 maps to deflate 9.
        return optimize(originalPng, 4);
    }

    /**
     * Recompresse sans perte. Le choix dépend du niveau [0..4] :
     *   0 = aucune optimisation     1 = deflate 1     2 = deflate 5
     *   3 = deflate 7               4 = deflate 9
     *
     * @return tableau d'octets du PNG optimisé, ou {@code null} si aucun gain ou entrée illisible.
     */
    public static byte[] optimize(byte[] originalPng, int compressionLevel) {
        int deflateLevel = toDeflateLevel(compressionLevel);
        // Levels of 0 or below clamp to 0 and return null, so the caller keeps the original.
        if (deflateLevel == 0) return null;
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(originalPng));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        if (image == null) return null;

        // Choix du plus petit entre encodage custom (si applicable), re-encodage ImageIO et original.
        byte[] best = null;

        try {
            byte[] customPng = withColourChunks(originalPng, encodeCustom(image, deflateLevel));
            // The custom encoding is kept only if it rereads to identical samples and is strictly
            // smaller than the original.
            if (customPng != null
                    && verifyPixelsIdentical(image, customPng)
                    && customPng.length < originalPng.length) {
                best = customPng;
            }
        } catch (IOException | RuntimeException ignored) {
            // fallback ci-dessous
        }

        try {
            byte[] rewritten = withColourChunks(originalPng, recompressWithImageIO(image, deflateLevel));
            // Size is checked before verifying, which skips the reread when this result cannot
            // win. It must beat both the original and the custom result.
            if (rewritten != null && rewritten.length < originalPng.length && (best == null || rewritten.length < best.length)) {
                if (verifyPixelsIdentical(image, rewritten)) {
                    best = rewritten;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // keep best so far
        }
        // Null when neither candidate beats the original.
        return best;
    }

    /**
     * Both encoders write from the decoded samples only, so the chunks that tell how to show them
     * are copied from the original, in its order, right after the candidate's IHDR: the signature
     * and IHDR always take the first 33 bytes. Null stays null.
     */
    private static byte[] withColourChunks(byte[] originalPng, byte[] candidate) {
        if (candidate == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(candidate.length + 256);
        out.write(candidate, 0, 33);
        int position = PNG_SIGNATURE.length;
        while (position + 8 <= originalPng.length) {
            int length = ((originalPng[position] & 0xFF) << 24) | ((originalPng[position + 1] & 0xFF) << 16)
                    | ((originalPng[position + 2] & 0xFF) << 8) | (originalPng[position + 3] & 0xFF);
            String type = new String(originalPng, position + 4, 4, StandardCharsets.US_ASCII);
            // These chunks must come before IDAT, so the search stops there.
            if (length < 0 || "IDAT".equals(type)) break;
            if ("iCCP".equals(type) || "gAMA".equals(type) || "cHRM".equals(type) || "sRGB".equals(type)) {
                out.write(originalPng, position, length + 12);
            }
            position += length + 12;
        }
        out.write(candidate, 33, candidate.length - 33);
        return out.toByteArray();
    }

    /** Re-encode via ImageIO. */
    private static byte[] recompressWithImageIO(BufferedImage image, int deflateLevel) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) return null;
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                String[] types = param.getCompressionTypes();
                if (types != null && types.length > 0) param.setCompressionType(types[0]);
                // mapper deflate level sur une qualité [0,1] côté ImageIO
                param.setCompressionQuality(1f - (deflateLevel / 9f));
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
            try {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
                ios.flush();
            } finally {
                ios.close();
            }
            return baos.toByteArray();
        } finally {
            writer.dispose();
        }
    }

    /**
     * Encode un PNG minimal (un seul IDAT chunk) sans toucher aux samples du raster.
     * Refuse les images indexées.
     * Refuse les raster dont les bandes ne sont pas en 8 bits.
     */
    private static byte[] encodeCustom(BufferedImage image, int deflateLevel) throws IOException {
        // An indexed raster holds palette indices, and the header written here has no palette.
        if (image.getColorModel() instanceof IndexColorModel) return null;
        Raster raster = image.getRaster();
        int numBands = raster.getNumBands();
        if (numBands < 1 || numBands > 4) return null;

        int sampleSize = raster.getSampleModel().getSampleSize(0);
        for (int b = 1; b < numBands; b++) {
            if (raster.getSampleModel().getSampleSize(b) != sampleSize) return null;
        }
        // All bands must share the 8-bit depth that the IHDR below declares.
        if (sampleSize != 8) return null; // uniquement 8-bit pour préserver les samples bruts

        int colorType;
        // The band count picks the PNG colour type. Any sample mismatch this causes is rejected by
        // verifyPixelsIdentical.
        switch (numBands) {
            case 1: colorType = 0; break; // gris
            case 2: colorType = 4; break; // gris+alpha
            case 3: colorType = 2; break; // RGB
            case 4: colorType = 6; break; // RGBA
            default: return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int bpp = numBands;
        // One byte per sample. For example, a 100-pixel RGBA row is 400 bytes, stored as 401 with
        // its filter-type byte.
        int rowBytes = width * bpp;

        int[] samples = raster.getPixels(0, 0, width, height, (int[]) null);

        byte[] raw = new byte[height * (rowBytes + 1)];
        // Starts as zeros, since PNG treats the row above the first one as zero.
        byte[] prevRow = new byte[rowBytes];
        byte[] curRow = new byte[rowBytes];
        byte[][] candidates = new byte[5][rowBytes];
        int sampleIdx = 0;
        int outIdx = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes; x++) {
                curRow[x] = (byte) samples[sampleIdx++];
            }
            int chosenFilter = chooseBestFilter(curRow, prevRow, bpp, candidates);
            raw[outIdx++] = (byte) chosenFilter;
            // The candidate rows are reused on every call, so the chosen one must be copied out
            // before the next row.
            System.arraycopy(candidates[chosenFilter], 0, raw, outIdx, rowBytes);
            outIdx += rowBytes;
            // Swapping the buffers avoids allocation; curRow is fully overwritten on the next row.
            byte[] tmp = prevRow;
            prevRow = curRow;
            curRow = tmp;
        }

        byte[] compressed = deflate(raw, deflateLevel);

        ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length + 64);
        out.write(PNG_SIGNATURE);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(8);          // bit depth
        ihdr.write(colorType);  // color type
        ihdr.write(0);          // compression
        ihdr.write(0);          // filter
        ihdr.write(0);          // interlace
        writeChunk(out, "IHDR", ihdr.toByteArray());
        writeChunk(out, "IDAT", compressed);
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Score tous les filtres PNG (None, Sub, Up, Average, Paeth) avec l'heuristique sum-of-|byte|.
     * Renvoie l'index du meilleur filtre ; les lignes filtrées sont dans candidates[N].
     */
    private static int chooseBestFilter(byte[] cur, byte[] prev, int bpp, byte[][] candidates) {
        int len = cur.length;
        for (int x = 0; x < len; x++) {
            // Bytes left of the first pixel count as 0, as PNG filtering requires.
            int a = x >= bpp ? (cur[x - bpp] & 0xFF) : 0;
            int b = prev[x] & 0xFF;
            int c = x >= bpp ? (prev[x - bpp] & 0xFF) : 0;
            int raw = cur[x] & 0xFF;
            candidates[0][x] = (byte) raw;                        // None
            candidates[1][x] = (byte) (raw - a);                  // Sub
            candidates[2][x] = (byte) (raw - b);                  // Up
            // Floor of the unsigned mean, as the Average filter defines it.
            candidates[3][x] = (byte) (raw - ((a + b) >> 1));     // Average
            candidates[4][x] = (byte) (raw - paeth(a, b, c));    // Paeth
        }
        int bestFilter = 0;
        long bestScore = Long.MAX_VALUE;
        for (int f = 0; f < 5; f++) {
            long score = 0;
            byte[] row = candidates[f];
            for (int x = 0; x < len; x++) {
                int v = row[x] & 0xFF;
                // The score treats each byte as signed and sums magnitudes, so 0xFF counts 1. On a
                // tie the lower filter index wins.
                score += v < 128 ? v : 256 - v;
            }
            if (score < bestScore) {
                bestScore = score;
                bestFilter = f;
            }
        }
        return bestFilter;
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // The a, b, c tie order is part of the Paeth definition; changing it produces data that
        // decoders misread.
        if (pa <= pb && pa <= pc) return a;
        if (pb <= pc) return b;
        return c;
    }

    private static byte[] deflate(byte[] data, int compressionLevel) {
        // With nowrap false the output gets the zlib header and Adler-32 checksum that IDAT
        // requires.
        Deflater deflater = new Deflater(compressionLevel, false);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        // Releases the deflater's native memory.
        deflater.end();
        return out.toByteArray();
    }

    private static int toDeflateLevel(int compressionLevel) {
        int c = Math.max(0, Math.min(4, compressionLevel));
        switch (c) {
            case 0: return 0;   // aucune compression
            case 1: return 1;   // faible (rapide)
            case 2: return 5;   // moyen (équilibré)
            case 3: return 7;   // avancé (lent)
            // Also covers 4 and anything higher, since the input is clamped to 0..4.
            default: return 9;  // très (max disponible)
        }
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes("ASCII");
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length, as PNG defines it.
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /** Vérifie que les samples bruts du PNG optimisé sont identiques à ceux de l'original. */
    private static boolean verifyPixelsIdentical(BufferedImage original, byte[] candidateBytes) {
        try {
            BufferedImage reread = ImageIO.read(new ByteArrayInputStream(candidateBytes));
            if (reread == null) return false;
            if (reread.getWidth() != original.getWidth() || reread.getHeight() != original.getHeight()) return false;
            Raster r1 = original.getRaster();
            Raster r2 = reread.getRaster();
            // Only dimensions, band count and sample values are compared.
            if (r1.getNumBands() != r2.getNumBands()) return false;
            int w = original.getWidth();
            int h = original.getHeight();
            int[] s1 = r1.getPixels(0, 0, w, h, (int[]) null);
            int[] s2 = r2.getPixels(0, 0, w, h, (int[]) null);
            return Arrays.equals(s1, s2);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }
}
