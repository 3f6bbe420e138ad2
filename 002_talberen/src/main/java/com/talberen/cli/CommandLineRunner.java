/*
 * Parses command-line options into local settings, checks that a folder was given and is a
 * directory, then hands every setting to an ImageCompressorEngine. Progress is printed through a
 * ProgressListener callback, followed by a totals summary. run is the only public entry point and
 * returns an exit code. printSummary reads the result list that the engine returns, and
 * parseTornDirection turns the torn-paper word into an enum value; all state is local to run, so
 * nothing is kept between calls.
 */
package com.talberen.cli;

import com.talberen.core.CompressionResult;
import com.talberen.core.ImageCompressorEngine;
import com.talberen.core.ImageTransformer;
import com.talberen.core.TornPaperEffect;

import java.io.File;
import java.util.List;
import java.util.Locale;

// =========================================================================
// CommandLineRunner – mode ligne de commande
// =========================================================================
/**
 * Exécution en ligne de commande :
 *
 * <pre>
 *   java -jar image-compressor.jar /chemin/dossier [--backup]
 *                                  [--convert FMT] [--threads N] [--verbose]
 * </pre>
 */
public final class CommandLineRunner {

	/**
	 * Private constructor: the class only holds static methods.
	 */
	private CommandLineRunner() {
		// empêche l'instanciation
	}

	/**
	 * Analyse les arguments et exécute le compresseur.
	 *
	 * @return code de sortie : 0 si OK, 1 en cas d'erreur.
	 */
	public static int run(String[] args) {
		// Defaults used when an option is absent; the thread count follows the number of available
		// processors, and resizing stays off until --resize supplies both dimensions.
		String folderPath = null;
		boolean backup = false;
		int threads = Runtime.getRuntime().availableProcessors();
		boolean verbose = false;
		String convertFormat = null;
		ImageTransformer.ColorMode colorMode = ImageTransformer.ColorMode.NONE;
		boolean transparentBackground = false;
		File thumbnailFolder = null;
		int thumbnailWidth = 200;
		int thumbnailHeight = 200;
		TornPaperEffect.Direction tornPaperDirection = TornPaperEffect.Direction.NONE;
		boolean resizeEnabled = false;
		int resizeWidth = 1920;
		int resizeHeight = 1080;

		// Options are read left to right, so a repeated option keeps its last value; for example
		// "--grayscale --watercolor" ends with WATERCOLOR.
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			switch (option) {
				case "--backup":
					backup = true;
					break;
				case "--verbose":
					verbose = true;
					break;
				case "--convert":
					// When the value is missing because the option is the last argument, the
					// option is skipped silently and the default stays.
					if (i + 1 < args.length) {
						convertFormat = args[++i];
					}
					break;
				case "--black-white":
					colorMode = ImageTransformer.ColorMode.BLACK_AND_WHITE;
					break;
				case "--grayscale":
					colorMode = ImageTransformer.ColorMode.GRAYSCALE;
					break;
				case "--watercolor":
					colorMode = ImageTransformer.ColorMode.WATERCOLOR;
					break;
				case "--transparent":
					transparentBackground = true;
					break;
				case "--thumbnails":
					if (i + 1 < args.length) {
						thumbnailFolder = new File(args[++i]);
					}
					break;
				case "--thumbnail-size":
					// Both numbers are needed; with only one following argument, neither is read.
					// A non-numeric value makes Integer.parseInt throw NumberFormatException,
					// which is outside the try below, so it leaves run as an exception rather than
					// a return of 1.
					if (i + 2 < args.length) {
						thumbnailWidth = Integer.parseInt(args[++i]);
						thumbnailHeight = Integer.parseInt(args[++i]);
					}
					break;
				case "--torn-paper":
					if (i + 1 < args.length) {
						tornPaperDirection = parseTornDirection(args[++i]);
					}
					break;
				case "--resize":
					if (i + 2 < args.length) {
						resizeEnabled = true;
						resizeWidth = Integer.parseInt(args[++i]);
						resizeHeight = Integer.parseInt(args[++i]);
					}
					break;
				case "--threads":
					if (i + 1 < args.length) {
						threads = Integer.parseInt(args[++i]);
					}
					break;
				// Help returns 0 at once, so any arguments after it, including the folder, are
				// ignored.
				case "-h":
				case "--help":
					printUsage();
					return 0;
				default:
					// Unknown options starting with "-" are ignored; any other argument becomes
					// the folder, and the last such argument wins.
					if (!option.startsWith("-")) {
						folderPath = option;
					}
					break;
			}
		}

		// Only the folder is mandatory; every other option has a default.
		if (folderPath == null) {
			System.err.println("Erreur : aucun dossier indiqué.\n");
			printUsage();
			return 1;
		}

		File folder = new File(folderPath);
		if (!folder.isDirectory()) {
			System.err.println("Erreur : « " + folderPath + " » n'est pas un dossier valide.");
			return 1;
		}

		System.out.println("Analyse récursive de : " + folder.getAbsolutePath());
		System.out.println("Threads : " + threads + (backup ? " | sauvegarde .bak activée" : ""));
		System.out.println();

		// Copied into a final variable because verbose is reassigned in the loop, and the
		// anonymous listener can only capture effectively final locals.
		final boolean verboseFinal = verbose;
		ImageCompressorEngine engine = new ImageCompressorEngine(
				backup, threads, convertFormat, 4, true, false, colorMode,
				transparentBackground, thumbnailFolder, thumbnailWidth, thumbnailHeight,
				tornPaperDirection, resizeEnabled, resizeWidth, resizeHeight);

		try {
			// The engine reports through onStart, then onFileProcessed with a running count for
			// each file, then onFinished; the returned list feeds the summary.
			List<CompressionResult> results = engine.run(folder, new ImageCompressorEngine.ProgressListener() {

				@Override
				public void onStart(int totalFiles) {
					System.out.println("Fichiers image trouvés : " + totalFiles);
				}

				@Override
				public void onFileProcessed(CompressionResult result, int done, int total) {
					// En mode normal, on n'imprime que les fichiers optimisés
					// et les erreurs, en laissant la ligne de
					// progression (carriage return) pour les autres.
					boolean noteworthy = verboseFinal
							|| result.getStatus() == CompressionResult.Status.OPTIMIZED
							|| result.getStatus() == CompressionResult.Status.ERROR;
					if (noteworthy) {
						System.out.printf(Locale.ROOT, "[%d/%d] %s%n", done, total, result);
					} else {
						// The carriage return redraws the same console line, so quiet files show
						// as one updating counter; the next noteworthy line or the println in
						// onFinished ends it.
						System.out.printf(Locale.ROOT, "\r[%d/%d] en cours...", done, total);
					}
				}

				@Override
				public void onFinished(List<CompressionResult> allResults, boolean cancelled) {
					System.out.println();
				}
			});

			printSummary(results);
		} catch (Exception exception) {
			// Any exception from the engine skips the summary and becomes exit code 1.
			System.err.println("Erreur durant le traitement : " + exception.getMessage());
			return 1;
		}

		return 0;
	}

	/**
	 * Sums byte sizes over all results and counts statuses; TRANSFORMED and THUMBNAIL_CREATED are
	 * reported together with CONVERTED.
	 */
	private static void printSummary(List<CompressionResult> results) {
		long totalOriginal = 0;
		long totalNew = 0;
		int optimized = 0;
		int converted = 0;
		int unchanged = 0;
		int errors = 0;
		int skipped = 0;

		for (CompressionResult r : results) {
			totalOriginal += r.getOriginalSize();
			totalNew += r.getNewSize();

			switch (r.getStatus()) {
				case OPTIMIZED:
					optimized++;
					break;
				case UNCHANGED:
					unchanged++;
					break;
				case CONVERTED:
					converted++;
					break;
				case TRANSFORMED:
					converted++;
					break;
				case THUMBNAIL_CREATED:
					converted++;
					break;
				case SKIPPED:
					skipped++;
					break;
				case ERROR:
					errors++;
					break;
			}
		}

		// The guard avoids division by zero on an empty list. Example: 1,000 bytes before and 750
		// after gives 250 * 100.0 / 1000 = 25.00%; a larger output gives a negative gain.
		double percent = totalOriginal > 0
				? ((totalOriginal - totalNew) * 100.0 / totalOriginal)
				: 0.0;

		System.out.println();
		System.out.println("=========== RÉSUMÉ ===========");
		System.out.println("Fichiers traités       : " + results.size());
		System.out.println("  optimisés             : " + optimized);
		System.out.println("  convertis/transformés : " + converted);
		System.out.println("  inchangés (déjà optim): " + unchanged);
		System.out.println("  ignorés               : " + skipped);
		System.out.println("  erreurs               : " + errors);
		// Locale.ROOT fixes the grouping separator to a comma and the decimal mark to a dot,
		// whatever the machine's locale.
		System.out.printf(Locale.ROOT, "Taille avant           : %,d octets%n", totalOriginal);
		System.out.printf(Locale.ROOT, "Taille après           : %,d octets%n", totalNew);
		System.out.printf(Locale.ROOT, "Gain total             : %,d octets (%.2f%%)%n",
				(totalOriginal - totalNew), percent);
		System.out.println("===============================");
	}

	private static void printUsage() {
		System.out.println("Usage : java -jar image-compressor.jar <dossier> [options]");
		System.out.println();
		System.out.println("Options :");
		System.out.println("  --convert FMT  Convertit vers FMT (png, jpeg, bmp, gif, ...)");
		System.out.println("  --backup       Conserve une copie .bak de chaque fichier modifié");
		System.out.println("  --threads N    Nombre de threads parallèles (défaut : nb de coeurs CPU)");
		System.out.println("  --verbose      Affiche le détail de chaque fichier traité");
		System.out.println("  --black-white  Convertit les couleurs en noir et blanc");
		System.out.println("  --grayscale    Convertit les couleurs en nuances de gris");
		System.out.println("  --watercolor   Applique un effet aquarelle");
		System.out.println("  --transparent  Rend le fond blanc transparent (sortie PNG)");
		System.out.println("  --thumbnails DOSSIER  Cree les vignettes dans ce dossier");
		System.out.println("  --thumbnail-size L H  Taille maximale des vignettes (defaut : 200 200)");
		System.out.println("  --torn-paper DIRECTION  Bord dechire : top, bottom, left, right ou all");
		System.out.println("  --resize L H   Redimensionne sans deformation aux dimensions maximales");
		System.out.println("  --help         Affiche cette aide");
		System.out.println();
		System.out.println("Sans argument, l'interface graphique est lanc\u00e9e.");
	}

	/**
	 * Accepts the English word or its French counterpart, case-insensitive and trimmed, so " Haut
	 * " gives TOP; null becomes an empty string and so ends in the exception below.
	 */
	private static TornPaperEffect.Direction parseTornDirection(String value) {
		String direction = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);

		if ("top".equals(direction) || "haut".equals(direction)) {
			return TornPaperEffect.Direction.TOP;
		}
		if ("bottom".equals(direction) || "bas".equals(direction)) {
			return TornPaperEffect.Direction.BOTTOM;
		}
		if ("left".equals(direction) || "gauche".equals(direction)) {
			return TornPaperEffect.Direction.LEFT;
		}
		if ("right".equals(direction) || "droite".equals(direction)) {
			return TornPaperEffect.Direction.RIGHT;
		}
		if ("all".equals(direction) || "tous".equals(direction)) {
			return TornPaperEffect.Direction.ALL;
		}

		// Called from the argument loop outside the try, so an unknown direction propagates out of
		// run instead of returning 1.
		throw new IllegalArgumentException("Direction de papier dechire inconnue : " + value);
	}
}
