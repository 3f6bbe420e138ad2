/*
 * Walks a folder tree for image files and runs each one, on a fixed-size thread pool, through a
 * fixed chain of in-place steps: lossless optimisation, format conversion, colour or transparency
 * transform, torn-paper edge, sharpening, resizing and thumbnail creation. Every constructor
 * funnels into the last one, which clamps and normalises the settings into final fields. run()
 * resets the shared cancel flag, collects the files, submits one task per file and reports through
 * an optional ProgressListener. Each task calls processFile, which fills a CompressionResult and
 * rewrites the file through writeAtomically; once a step converts the file, every later step works
 * on the converted file.
 */
package com.talberen.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Moteur principal : parcourt récursivement un dossier, collecte les images
 * supportées et traite chaque fichier : optimisation sans perte, conversion de format,
 * transformation d'image, papier déchiré, netteté, redimensionnement et vignette.
 *
 * <p>Supporte le multithreading via un {@link ExecutorService} et un compteur de progression
 * thread-safe ({@link AtomicInteger}).
 *
 */
public class ImageCompressorEngine {

    /** Extensions d'images reconnues par l'outil lorsqu'aucune conversion n'est demandée. */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<>(
            Arrays.asList("jpg", "jpeg", "png")
    );

    /** Callback de progression/résultat (appelé depuis les threads de travail). */
    public interface ProgressListener {
        /** Appelé une fois le nombre total de fichiers connu. */
        void onStart(int totalFiles);
        /** Appelé après le traitement de chaque fichier. */
        void onFileProcessed(CompressionResult result, int processedCount, int totalFiles);
        /** Appelé quand tout est terminé (succès ou annulation). */
        void onFinished(List<CompressionResult> results, boolean cancelled);

        /** Indique si le traitement doit continuer. */
        default boolean shouldContinue() { return true; }
    }

    /**
     * Read both by writeAtomically and by each format conversion, so every step that replaces or
     * rewrites the file can leave a backup.
     */
    private final boolean keepBackup;
    private final int threadCount;
    /**
     * Null means no conversion; it also decides which extensions collectImageFiles accepts.
     */
    private final String conversionFormat;
    /**
     * Clamped to 0..4; 0 keeps the optimisation step active but makes it write nothing.
     */
    private final int compressionLevel;
    private final boolean optimizationEnabled;
    private final boolean sharpnessEnabled;
    /**
     * Never null after construction, so processFile can compare it against NONE directly.
     */
    private final ImageTransformer.ColorMode colorMode;
    private final boolean transparentBackground;
    /**
     * Null disables thumbnail creation; the width and height below are then unused.
     */
    private final File thumbnailFolder;
    private final int thumbnailWidth;
    private final int thumbnailHeight;
    private final TornPaperEffect.Direction tornPaperDirection;
    /**
     * When true, images are scaled to fit within resizeWidth x resizeHeight.
     */
    private final boolean resizeEnabled;
    private final int resizeWidth;
    private final int resizeHeight;

    /**
     * Shared between the thread calling cancel() and the worker tasks, which read it before they
     * start.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * @param keepBackup si true, crée un fichier .bak avant modification
     * @param threadCount nombre de threads de travail (>= 1)
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount) {
        // Delegates with conversion off; the remaining defaults come from the constructors further
        // down the chain.
        this(keepBackup, threadCount, null);
    }

    /**
     * @param keepBackup si true, crée un fichier .bak avant modification
     * @param threadCount nombre de threads de travail (>= 1)
     * @param conversionFormat format de sortie cible (null si pas de conversion)
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat) {
        // Level 4 is the highest value the clamp allows.
        this(keepBackup, threadCount, conversionFormat, 4);
    }

    /**
     * @param keepBackup si true, crée un fichier .bak avant modification
     * @param threadCount nombre de threads de travail (>= 1)
     * @param conversionFormat format de sortie cible (null si pas de conversion)
     * @param compressionLevel niveau d'optimisation sans perte (0=désactivé, jusqu'à 4)
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat, int compressionLevel) {
        // Optimisation is on by default.
        this(keepBackup, threadCount, conversionFormat, compressionLevel, true);
    }

    /**
     * Constructeur avec optimisation optionnelle.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat, int compressionLevel, boolean optimizationEnabled) {
        // Sharpening is off by default.
        this(keepBackup, threadCount, conversionFormat, compressionLevel, optimizationEnabled, false);
    }

    /**
     * Constructeur pour l'optimisation optionnelle et l'amélioration de la netteté.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat, int compressionLevel, boolean optimizationEnabled, boolean sharpnessEnabled) {
        // Defaults: no colour mode, no transparency, no thumbnails (null folder, 200 x 200 size
        // kept for later use) and no torn-paper edge.
        this(keepBackup, threadCount, conversionFormat, compressionLevel, optimizationEnabled, sharpnessEnabled,
                ImageTransformer.ColorMode.NONE, false, null, 200, 200, TornPaperEffect.Direction.NONE);
    }

    /**
     * Adds colour mode and transparency; thumbnails and torn paper stay off.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat,
                                 int compressionLevel, boolean optimizationEnabled,
                                 boolean sharpnessEnabled, ImageTransformer.ColorMode colorMode,
                                 boolean transparentBackground) {
        this(keepBackup, threadCount, conversionFormat, compressionLevel, optimizationEnabled,
                sharpnessEnabled, colorMode, transparentBackground, null, 200, 200, TornPaperEffect.Direction.NONE);
    }

    /**
     * Adds thumbnail output; the torn-paper edge stays off.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat,
                                 int compressionLevel, boolean optimizationEnabled,
                                 boolean sharpnessEnabled, ImageTransformer.ColorMode colorMode,
                                 boolean transparentBackground, File thumbnailFolder,
                                 int thumbnailWidth, int thumbnailHeight) {
        this(keepBackup, threadCount, conversionFormat, compressionLevel, optimizationEnabled,
                sharpnessEnabled, colorMode, transparentBackground, thumbnailFolder,
                thumbnailWidth, thumbnailHeight, TornPaperEffect.Direction.NONE);
    }

    /**
     * Adds the torn-paper direction; resizing stays off with a 1920 x 1080 box.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat,
                                 int compressionLevel, boolean optimizationEnabled,
                                 boolean sharpnessEnabled, ImageTransformer.ColorMode colorMode,
                                 boolean transparentBackground, File thumbnailFolder,
                                 int thumbnailWidth, int thumbnailHeight,
                                 TornPaperEffect.Direction tornPaperDirection) {
        this(keepBackup, threadCount, conversionFormat, compressionLevel, optimizationEnabled,
                sharpnessEnabled, colorMode, transparentBackground, thumbnailFolder,
                thumbnailWidth, thumbnailHeight, tornPaperDirection, false, 1920, 1080);
    }

    /**
     * Target of every other constructor; each clamp below keeps the field in a range that
     * processFile relies on.
     */
    public ImageCompressorEngine(boolean keepBackup, int threadCount, String conversionFormat,
                                 int compressionLevel, boolean optimizationEnabled,
                                 boolean sharpnessEnabled, ImageTransformer.ColorMode colorMode,
                                 boolean transparentBackground, File thumbnailFolder,
                                 int thumbnailWidth, int thumbnailHeight,
                                 TornPaperEffect.Direction tornPaperDirection,
                                 boolean resizeEnabled, int resizeWidth, int resizeHeight) {
        this.keepBackup = keepBackup;
        // A count of 0 or less becomes 1, so the pool created in run always has at least one
        // worker.
        this.threadCount = Math.max(1, threadCount);
        // Normalised once here, so the comparisons in collectImageFiles and the conversion step
        // see one spelling.
        this.conversionFormat = conversionFormat == null ? null : ImageFormatConverter.normalize(conversionFormat);
        // For example, 7 becomes 4 and -2 becomes 0.
        this.compressionLevel = Math.max(0, Math.min(4, compressionLevel));
        this.optimizationEnabled = optimizationEnabled;
        this.sharpnessEnabled = sharpnessEnabled;
        // Null maps to NONE, so the all-disabled check and the transform step never meet a null.
        this.colorMode = colorMode == null ? ImageTransformer.ColorMode.NONE : colorMode;
        this.transparentBackground = transparentBackground;
        this.thumbnailFolder = thumbnailFolder;
        // Thumbnail dimensions are at least 1 pixel; a value of 0 becomes 1.
        this.thumbnailWidth = Math.max(1, thumbnailWidth);
        this.thumbnailHeight = Math.max(1, thumbnailHeight);
        // Null maps to NONE, which turns the torn-paper step off.
        this.tornPaperDirection = tornPaperDirection == null ? TornPaperEffect.Direction.NONE : tornPaperDirection;
        this.resizeEnabled = resizeEnabled;
        // Resize bounds are at least 1 pixel in each direction.
        this.resizeWidth = Math.max(1, resizeWidth);
        this.resizeHeight = Math.max(1, resizeHeight);
    }

    /** Demande l'annulation du traitement en cours (best-effort). */
    public void cancel() {
        // Only sets the flag: tasks that have not started return at once, while a file already
        // inside processFile is processed to the end.
        cancelRequested.set(true);
    }

    /**
     * Traite le dossier en appliquant à chaque image les traitements activés.
     *
     * @param rootFolder dossier à parcourir récursivement
     * @param listener callback de progression (peut être null)
     * @return liste des résultats par fichier
     */
    public List<CompressionResult> run(File rootFolder, ProgressListener listener) throws IOException {
        // Clearing the flag here means a cancel() issued before run() has no effect on this run.
        cancelRequested.set(false);

        // Files are collected before onStart, so the total is fixed; a missing folder throws
        // before any pool is created.
        List<File> files = collectImageFiles(rootFolder);
        final int total = files.size();
        if (listener != null) listener.onStart(total);

        // Workers add results concurrently, so the list is synchronized; entries appear in
        // completion order, not walk order.
        List<CompressionResult> results = Collections.synchronizedList(new ArrayList<>());
        // Gives each finished file a processedCount from 1 up to total; listener calls from
        // different threads may still arrive out of that order.
        AtomicInteger done = new AtomicInteger(0);

        // A new pool is created for each run and shut down below.
        ExecutorService pool = Executors.newFixedThreadPool(threadCount);
        List<Future<?>> futures = new ArrayList<>();

        for (final File file : files) {
            futures.add(pool.submit(new Runnable() {
                @Override
                public void run() {
                    // A skipped task adds no result and does not increase the counter, so after a
                    // cancel the list can be shorter than total.
                    if (cancelRequested.get()) return;
                    CompressionResult r = processFile(file, rootFolder);
                    results.add(r);
                    int d = done.incrementAndGet();
                    // Invoked on the worker thread, not on the caller of run.
                    if (listener != null) listener.onFileProcessed(r, d, total);
                }
            }));
        }
        // shutdown lets queued tasks still start; each one checks the cancel flag first.
        pool.shutdown();

        // Waiting on every future ensures onFinished is called only after all tasks have ended. A
        // task failure, such as an exception thrown by the listener, is discarded here. An
        // interrupt cancels the run as cancel() does and stays set, so the remaining waits end at
        // once and files already being processed may still finish after onFinished.
        for (Future<?> f : futures) {
            try { f.get(); } catch (ExecutionException ignored) {
            } catch (InterruptedException interrupted) {
                cancel();
                Thread.currentThread().interrupt();
            }
        }

        // Reflects the flag after all waits, so a cancel() that arrives once every task has run
        // still reports cancelled as true.
        boolean cancelled = cancelRequested.get();
        if (listener != null) listener.onFinished(results, cancelled);
        return results;
    }

    /** Parcourt récursivement et collecte les images supportées et/ou convertibles. */
    private List<File> collectImageFiles(File root) throws IOException {
        final List<File> found = new ArrayList<>();
        // Only existence is checked; if root is a plain file, walkFileTree visits just that file,
        // and it is collected if its extension qualifies.
        if (!root.exists()) throw new FileNotFoundException("Le dossier n'existe pas : " + root);

        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                // Extensions are lower-cased, so PHOTO.JPG matches jpg; backup files ending in
                // .bak are never collected because bak is not an image extension.
                String ext = extensionOf(path.getFileName().toString());
                // Without conversion only jpg, jpeg and png qualify; with conversion any extension
                // the converter can read qualifies.
                boolean supported = conversionFormat == null
                        ? SUPPORTED_EXTENSIONS.contains(ext)
                        : ImageFormatConverter.readableFormats().contains(ImageFormatConverter.normalize(ext));
                if (supported) found.add(path.toFile());
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // On ignore les fichiers inaccessibles plutôt que d'arrêter le parcours
                return FileVisitResult.CONTINUE;
            }
        });
        // The list is filled in walk order, which becomes the order in which tasks are submitted.
        return found;
    }

    private static String extensionOf(String name) {
        // Takes the text after the last dot: archive.tar.gz gives gz, name. gives an empty string,
        // and a name without a dot gives an empty string.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Applique successivement les traitements activés à un seul fichier et
     * retourne le résultat correspondant.
     */
    private CompressionResult processFile(File file, File rootFolder) {
        // Measured before any step, so the saved percentage compares the untouched input against
        // the final output.
        long originalSize = file.length();
        CompressionResult result = new CompressionResult(file, originalSize);

        try {
            // Only when every step is off; optimisation switched on with level 0 still goes on and
            // reports Optimisation désactivée.
            if (!optimizationEnabled && conversionFormat == null && !sharpnessEnabled && colorMode == ImageTransformer.ColorMode.NONE
                    && !transparentBackground && thumbnailFolder == null && tornPaperDirection == TornPaperEffect.Direction.NONE
                    && !resizeEnabled) {
                result.setStatus(CompressionResult.Status.SKIPPED);
                result.setMessage("Tous les traitements sont désactivés");
                return result;
            }
            // Tracks the file the later steps act on; conversion may replace it with a file under
            // a new name.
            File currentFile = file;
            // Holds the status of the last step that changed something, so the final status names
            // only that step; for example optimised and then thumbnailed reports
            // THUMBNAIL_CREATED.
            CompressionResult.Status lastChange = null;
            List<String> operations = new ArrayList<>();

            if (optimizationEnabled) {
                String ext = extensionOf(currentFile.getName());
                byte[] original = Files.readAllBytes(currentFile.toPath());
                byte[] optimized = null;
                // Only png at any level above 0 and jpg/jpeg at any level above 0 are optimised;
                // the level is passed on only for png.
                if (compressionLevel > 0 && "png".equals(ext)) {
                    optimized = PngLosslessOptimizer.optimize(original, compressionLevel);
                } else if (compressionLevel > 0 && ("jpg".equals(ext) || "jpeg".equals(ext))) {
                    optimized = JpegLosslessOptimizer.optimize(original);
                }

                // Written only when strictly smaller; an output of equal size falls through to
                // Déjà optimal.
                if (optimized != null && optimized.length < original.length) {
                    writeAtomically(currentFile, optimized);
                    lastChange = CompressionResult.Status.OPTIMIZED;
                    operations.add("Optimisé");
                } else if (compressionLevel == 0) {
                    operations.add("Optimisation désactivée");
                } else if (!"png".equals(ext) && !"jpg".equals(ext) && !"jpeg".equals(ext)) {
                    operations.add("Optimisation non prise en charge");
                } else {
                    operations.add("Déjà optimal");
                }
            }

            if (conversionFormat != null) {
                // Marked CONVERTED whenever a target format is set, whatever the converter does
                // with the file.
                currentFile = ImageFormatConverter.convert(currentFile, conversionFormat, keepBackup);
                lastChange = CompressionResult.Status.CONVERTED;
                operations.add("Converti en " + conversionFormat.toUpperCase(Locale.ROOT));
            }

            if (colorMode != ImageTransformer.ColorMode.NONE || transparentBackground) {
                // Transparency needs png, so any other format is converted first; that conversion
                // alone does not set lastChange, but the transform below does.
                if (transparentBackground && !"png".equals(extensionOf(currentFile.getName()))) {
                    currentFile = ImageFormatConverter.convert(currentFile, "png", keepBackup);
                    operations.add("Converti en PNG pour la transparence");
                }
                BufferedImage image = ImageIO.read(currentFile);
                if (image == null) throw new IOException("Image illisible");
                // The output format follows the current extension, so a converted file is written
                // back in its new format.
                String format = ImageFormatConverter.normalize(extensionOf(currentFile.getName()));
                byte[] transformed = ImageTransformer.transform(image, colorMode, transparentBackground, format);
                writeAtomically(currentFile, transformed);
                lastChange = CompressionResult.Status.TRANSFORMED;
                // Only these three modes add a label; any other non-NONE mode is applied without
                // one.
                if (colorMode == ImageTransformer.ColorMode.BLACK_AND_WHITE) {
                    operations.add("Noir et blanc");
                } else if (colorMode == ImageTransformer.ColorMode.GRAYSCALE) {
                    operations.add("Nuances de gris");
                } else if (colorMode == ImageTransformer.ColorMode.WATERCOLOR) {
                    operations.add("Effet aquarelle");
                }
                if (transparentBackground) operations.add("Fond transparent");
            }

            if (tornPaperDirection != TornPaperEffect.Direction.NONE) {
                // The torn edge is written as png, so other formats are converted first, as for
                // transparency.
                if (!"png".equals(extensionOf(currentFile.getName()))) {
                    currentFile = ImageFormatConverter.convert(currentFile, "png", keepBackup);
                    operations.add("Converti en PNG pour l'effet dechire");
                }
                BufferedImage image = ImageIO.read(currentFile);
                if (image == null) throw new IOException("Image illisible");
                byte[] torn = TornPaperEffect.apply(image, tornPaperDirection);
                writeAtomically(currentFile, torn);
                lastChange = CompressionResult.Status.TRANSFORMED;
                operations.add("Papier dechire : " + tornPaperDirection.name().toLowerCase(Locale.ROOT));
            }

            if (sharpnessEnabled) {
                // Sharpening reads the bytes on disk, so it works on the output of every earlier
                // step.
                byte[] current = Files.readAllBytes(currentFile.toPath());
                byte[] enhanced = ImageSharpener.enhance(current, extensionOf(currentFile.getName()));
                // A null result ends processing here with ERROR; resizing and thumbnails are not
                // attempted, and the message lists the steps done so far.
                if (enhanced == null) {
                    result.setStatus(CompressionResult.Status.ERROR);
                    operations.add("Échec de la netteté");
                    result.setMessage(String.join(" -> ", operations));
                    return result;
                } else {
                    writeAtomically(currentFile, enhanced);
                    lastChange = CompressionResult.Status.ENHANCED;
                    operations.add("Netteté améliorée");
                }
            }

            if (resizeEnabled) {
                BufferedImage image = ImageIO.read(currentFile);
                if (image == null) throw new IOException("Image illisible");
                String format = ImageFormatConverter.normalize(extensionOf(currentFile.getName()));
                // The image is scaled to fit within the configured box and re-encoded in the
                // current file's format.
                byte[] resized = ImageResizer.resize(image, resizeWidth, resizeHeight, format);
                writeAtomically(currentFile, resized);
                lastChange = CompressionResult.Status.TRANSFORMED;
                operations.add("Redimensionne au maximum a " + resizeWidth + " x " + resizeHeight);
            }

            if (thumbnailFolder != null) {
                // The source file is left as is; the thumbnail is written under thumbnailFolder,
                // and currentFile does not change.
                File thumbnail = ThumbnailGenerator.create(currentFile, rootFolder, thumbnailFolder,
                        thumbnailWidth, thumbnailHeight);
                lastChange = CompressionResult.Status.THUMBNAIL_CREATED;
                operations.add("Vignette creee : " + thumbnail.getAbsolutePath());
            }

            // Taken from currentFile, which after a conversion is a different file from the one
            // measured at the start.
            result.setNewSize(currentFile.length());
            if (lastChange == null) {
                result.setStatus(CompressionResult.Status.UNCHANGED);
                result.setMessage("Aucun gain trouvé, fichier inchangé");
            } else {
                result.setStatus(lastChange);
                // The new path is appended only when a conversion changed which file holds the
                // result.
                result.setMessage(String.join(" -> ", operations)
                        + (currentFile.equals(file) ? "" : " : " + currentFile.getAbsolutePath()));
            }

        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure in any step becomes ERROR with the exception type and
            // message; files rewritten by earlier steps stay rewritten.
            result.setStatus(CompressionResult.Status.ERROR);
            result.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Écrit les octets dans un fichier temporaire puis remplace le fichier cible
     * de façon atomique, avec sauvegarde optionnelle. Préserve la date de dernière modification.
     */
    private void writeAtomically(File file, byte[] newContent) throws IOException {
        Path original = file.toPath();
        // Captured before anything is written, so the timestamp restored at the end is the one
        // from before this rewrite.
        FileTime lastModified = Files.getLastModifiedTime(original);

        if (keepBackup) {
            Path backup = Paths.get(file.getAbsolutePath() + ".bak");
            // An existing .bak is never overwritten, so when several steps rewrite the same file,
            // photo.png.bak keeps the content from before the first rewrite.
            if (!Files.exists(backup)) {
                Files.copy(original, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        // The temporary file sits next to the target, in the same directory, which is what lets
        // the move below be a plain rename.
        Path tmp = Paths.get(file.getAbsolutePath() + ".tmp_optim");
        Files.write(tmp, newContent);

        try {
            // Atomic replacement means readers see either the old or the new content, never a
            // partial write.
            Files.move(tmp, original, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where atomic moves are unsupported, the replacement still happens, only without the
            // atomic guarantee.
            Files.move(tmp, original, StandardCopyOption.REPLACE_EXISTING);
        }

        // Restored after the move because replacing the file gives it a new modification time.
        Files.setLastModifiedTime(original, lastModified);
    }
}
