package com.talberen.core;

import java.io.File;

/**
 * Résultat du traitement d'un seul fichier.
 *
 */
public class CompressionResult {

    /** Statuts possibles du traitement d'un fichier. */
    public enum Status {
        /** Image convertie dans un autre format avec succès. */
        CONVERTED,
        /** Fichier modifié par une autre transformation, comme le papier déchiré. */
        TRANSFORMED,
        /** Vignette créée avec succès. */
        THUMBNAIL_CREATED,
        /** Netteté de l'image améliorée avec succès. */
        ENHANCED,
        /** Fichier modifié avec succès (nouvelles données plus petites). */
        OPTIMIZED,
        /** Fichier non modifié (aucun gain trouvé). */
        UNCHANGED,
        /** Fichier ignoré (tous les traitements désactivés). */
        SKIPPED,
        /** Erreur lors du traitement du fichier. */
        ERROR
    }

    /**
     * A result always starts as SKIPPED with newSize equal to originalSize, so it reports a gain
     * of zero until a step updates it.
     */
    private final File file;
    private final long originalSize;
    private long newSize;
    private Status status;
    private String message;

    public CompressionResult(File file, long originalSize) {
        this.file = file;
        this.originalSize = originalSize;
        this.newSize = originalSize;
        this.status = Status.SKIPPED;
        this.message = "";
    }

    public File getFile() { return file; }

    public long getOriginalSize() { return originalSize; }

    public long getNewSize() { return newSize; }

    public void setNewSize(long newSize) { this.newSize = newSize; }

    public Status getStatus() { return status; }

    public void setStatus(Status status) { this.status = status; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    /** Nombre d'octets gagnés. */
    public long getSavedBytes() { return originalSize - newSize; }

    /** Gain en pourcentage (positif = économie). */
    public double getSavedPercent() {
        // A size of zero or less returns 0 instead of dividing by zero.
        if (originalSize <= 0) return 0.0;
        // For example, 1000 bytes reduced to 750 gives 25.0.
        return (getSavedBytes() * 100.0) / originalSize;
    }

    @Override
    public String toString() {
        // The percentage is negated so a smaller file shows as negative. The same 1000 to 750 case
        // prints "-25.00%".
        return String.format("%-60s %10d -> %10d (%+6.2f%%) [%s] %s",
                file.getName(), originalSize, newSize,
                -getSavedPercent(), status, message);
    }
}
