package com.talberen;

import com.talberen.cli.CommandLineRunner;
import com.talberen.gui.MainWindow;
import com.talberen.splashscreen.CL_AsyncImageLoader;
import com.talberen.splashscreen.CL_SplashScreen;

import java.awt.Desktop;
import java.net.URI;
import java.util.Random;

/**
 * Point d'entrée. Sans argument, lance l'interface graphique ; sinon,
 * exécute le mode ligne de commande.
 */
public class Main {

	/**
	 * With no arguments the graphical interface starts; any argument at all selects the
	 * command-line mode.
	 */
	public static void main(String[] args) {

		// Splash screen avec image
		final CL_SplashScreen splash = new CL_SplashScreen();
		splash.setUndecorated(true);

		// 1. Positionner et afficher la fenêtre
		splash.positionAtCenter(1, 1);
		splash.setVisible(true);

		// 2. Le chargement de l'image se fait dans une thread séparée
		final CL_AsyncImageLoader asyncImageLoader = new CL_AsyncImageLoader(splash);
		asyncImageLoader.start();

		// 3. Le splash screen reste affiché pendant 3 secondes
		try {
			// The splash stays up a fixed 3 seconds whether or not the async image load has
			// finished. An interruption is only printed, and startup continues.
			Thread.sleep(3000);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}

		// Disposed, not only hidden: a hidden frame would keep the JVM alive after the command line.
		splash.dispose();

		Random random = new Random();

		// Une fois sur vingt, ouvre une page dans le navigateur
		// nextInt(20) returns 0 to 19, so the branch below runs with probability 1/20.
		if (random.nextInt(20) == 0) {
			// Checking BROWSE first avoids an exception on desktops without a browser. Any failure
			// is printed and startup goes on.
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				try {
					Desktop.getDesktop().browse(new URI("https://links.vendor.example/redirect.aspx?SOFTWARE=KI0"));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}

		if (args.length == 0) {
			MainWindow.launch();
		} else {
			int exitCode = CommandLineRunner.run(args);

			// A zero code lets main return normally instead of forcing the JVM to exit.
			if (exitCode != 0) {
				System.exit(exitCode);
			}
		}
	}
}
