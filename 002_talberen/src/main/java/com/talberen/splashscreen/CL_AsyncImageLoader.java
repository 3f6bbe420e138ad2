/*
 * Loads the splash image on a separate thread. The constructor only creates the thread, and start
 * launches run. run fetches the image from the classpath into the splash screen's static field and
 * blocks on a MediaTracker until it has loaded.
 */
package com.talberen.splashscreen;

import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class CL_AsyncImageLoader implements Runnable {

	String imageFileName = null;
	Thread loaderThread = null;
	CL_SplashScreen parentFrame = null;

	public CL_AsyncImageLoader(CL_SplashScreen parent) {
		parentFrame = parent;
		loaderThread = new Thread(this);
	}

	public void start() {
		loaderThread.start();
	}

	@Override
	public void run() {
            imageFileName = "/Images/LOGOEuropeSoftwares.jpg";
            CL_SplashScreen.splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource(imageFileName));

		MediaTracker tracker = new MediaTracker(parentFrame);
		tracker.addImage(CL_SplashScreen.splashImage, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// An interrupted wait ends the whole program with status 1.
			System.exit(1);
		}
		// On a load error imageLoaded stays false, so the splash frame keeps painting nothing.
		if (tracker.isErrorID(0)) {
			System.err.println("splashloader: error loading image : "
					+ imageFileName);
			return;
		} else {
			// The frame and the flag that paint reads are changed on the event thread, after the
			// image is set.
			SwingUtilities.invokeLater(() -> {
				parentFrame.positionAtCenter(
						CL_SplashScreen.splashImage.getWidth(null),
						CL_SplashScreen.splashImage.getHeight(null));
				CL_SplashScreen.imageLoaded = true;
				parentFrame.repaint();
			});
		}
	}
}
