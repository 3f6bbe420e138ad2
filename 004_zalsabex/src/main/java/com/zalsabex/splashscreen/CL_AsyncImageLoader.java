/*
 * Loads the splash image from the classpath on its own thread and uses a MediaTracker to block
 * that thread until loading ends. It stores the image in the splash class's static field. On
 * success it resizes and centres the splash on the event thread and sets the flag that lets paint
 * draw it.
 */
package com.zalsabex.splashscreen;

import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class CL_AsyncImageLoader implements Runnable 
{
    String imageFileName = null;
    Thread loaderThread = null;
    CL_SplashScreen parentFrame = null;

    public CL_AsyncImageLoader(CL_SplashScreen p) 
    {
      parentFrame = p;
      // Created here but not run until start is called.
      loaderThread = new Thread(this);
    }

    public void start() 
    {
	      loaderThread.start();
    }

    public void run() 
    {


        imageFileName = "/Images/LOGOEuropeSoftwares.jpg";
        // The leading slash resolves the path from the classpath root.
        CL_SplashScreen.splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource(imageFileName));

        MediaTracker tracker = new MediaTracker(parentFrame);
        tracker.addImage(CL_SplashScreen.splashImage, 0);
        try 
        {
          tracker.waitForID(0);
        } 
        catch (InterruptedException ie) 
        {
          ie.printStackTrace();
          // An interrupted wait ends the whole program, not just the loader.
          System.exit(1);
        }

        if( tracker.isErrorID( 0 ) ) 
        {
          // On error the splash stays 1x1 and paints nothing.
          System.err.println("splashloader: error loading image : "+ imageFileName);
        }
        else 
        {
          // The splash stays 1x1 until the image size is known. The frame and the flag that paint
          // reads are changed on the event thread, after the image is set.
          SwingUtilities.invokeLater(() ->
          {
            parentFrame.positionAtCenter( CL_SplashScreen.splashImage.getWidth( null ), CL_SplashScreen.splashImage.getHeight( null ) );

            CL_SplashScreen.imageLoaded = true;
            parentFrame.repaint();
          });
        }
    }
}
