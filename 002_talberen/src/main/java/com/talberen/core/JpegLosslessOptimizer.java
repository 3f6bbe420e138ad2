package com.talberen.core;

import java.io.ByteArrayOutputStream;

/**
 * Optimiseur JPEG sans réencodage : supprime les segments APPn et COM ainsi que les octets de
 * remplissage entre segments. Les données de scan compressées sont copiées telles quelles, donc
 * aucun pixel n'est décodé ni recompressé.
 */
public final class JpegLosslessOptimizer {
    private JpegLosslessOptimizer() {
    }

    /** Retourne un JPEG plus petit, ou {@code null} si l'entrée n'est pas sûre à réécrire ou sans gain. */
    public static byte[] optimize(byte[] jpeg) {
        // Needs the SOI marker FF D8 at the start and at least 4 bytes.
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
        int p = 0;
        out.write(jpeg[p++]);
        out.write(jpeg[p++]);
        try {
            while (p < jpeg.length) {
                // Any byte other than 0xFF between segments stops the rewrite.
                if ((jpeg[p] & 0xFF) != 0xFF) return null;
                // Runs of 0xFF fill bytes collapse to one. A marker cut off at the end throws,
                // which is caught below and returns null.
                while (p < jpeg.length && (jpeg[p] & 0xFF) == 0xFF && p + 1 < jpeg.length
                        && (jpeg[p + 1] & 0xFF) == 0xFF) p++;
                int marker = jpeg[p + 1] & 0xFF;
                p += 2;
                if (marker == 0xD9) {
                    out.write(0xFF);
                    out.write(0xD9);
                    break;
                }
                // TEM and RST0 to RST7 have no length field.
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                    out.write(0xFF);
                    out.write(marker);
                    continue;
                }
                if (p + 1 >= jpeg.length) return null;
                int length = ((jpeg[p] & 0xFF) << 8) | (jpeg[p + 1] & 0xFF);
                // The length counts its own two bytes, so anything under 2 is invalid.
                if (length < 2 || p + length > jpeg.length) return null;
                // APP0 to APP15 and COM are dropped; every other segment is copied whole.
                boolean droppable = (marker >= 0xE0 && marker <= 0xEF) || marker == 0xFE;
                if (!droppable) {
                    out.write(0xFF);
                    out.write(marker);
                    out.write(jpeg, p, length);
                }
                p += length;
                // Entropy-coded data follows SOS without a length, so it is scanned for the next
                // marker.
                if (marker == 0xDA) {
                    p = copyScanData(jpeg, p, out);
                    if (p < 0) return null;
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        byte[] result = out.toByteArray();
        // Returns null unless the result is strictly smaller. A file with no APPn, COM or fill
        // bytes comes back the same length, so it yields null.
        return result.length < jpeg.length ? result : null;
    }

    /** Copie les données de scan brutes jusqu'au prochain marqueur autre que RSTn. */
    private static int copyScanData(byte[] jpeg, int start, ByteArrayOutputStream out) {
        int p = start;
        while (p < jpeg.length) {
            int b = jpeg[p] & 0xFF;
            if (b != 0xFF) {
                out.write(b);
                p++;
                continue;
            }
            if (p + 1 >= jpeg.length) {
                out.write(b);
                return p + 1;
            }
            int next = jpeg[p + 1] & 0xFF;
            // 0xFF 0x00 is a stuffed data byte, and RSTn markers stay inside the scan. Both are
            // copied as they are.
            if (next == 0x00) {
                out.write(0xFF);
                out.write(0x00);
                p += 2;
            } else if (next >= 0xD0 && next <= 0xD7) {
                out.write(0xFF);
                out.write(next);
                p += 2;
            } else if (next == 0xFF) {
                out.write(0xFF);
                p++;
            } else {
                // Returns the position of the 0xFF that starts the next marker, so the main loop
                // reads it.
                return p;
            }
        }
        return p;
    }
}
