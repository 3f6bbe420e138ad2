/*
 * JFrame splash whose paint draws a static image only after a loader thread sets the shared static
 * flag. The loader sets the image and flag, and positionAtCenter sizes the window around it.
 */
package com.zalsabex.splashscreen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

public class CL_SplashScreen extends JFrame
{

	private static final long serialVersionUID = -5734243938589578280L;
	/**
	 * Static, so the loader can set it and paint can read it without a reference to either object.
	 */
	public static Image splashImage = null;
    public static boolean imageLoaded = false;

	public CL_SplashScreen()
	{
	     // Main sets the frame undecorated again before showing it.
	     setUndecorated(false);


	     setResizable(false);

 	    // Repaints on focus changes so the image is redrawn after another window covers it.
 	    addWindowFocusListener(new WindowFocusListener()
	    {
		  @Override
		  public void windowGainedFocus(WindowEvent e) 
		  {
		    repaint();
		  }
 		  @Override
		  public void windowLostFocus(WindowEvent e) 
		  {
	        repaint();
	      }
		});
	}

    public void positionAtCenter(int w, int h)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the primary screen: 1920x1080 with a 600x400 image gives (660,340).
        setBounds( (screenSize.width-w) / 2, (screenSize.height-h) / 2, w, h);
    }

    @Override
	public void paint(Graphics g)
    {
	      // Draws nothing until the flag is set, with no background fill.
	      if (imageLoaded)
	      {
	          g.drawImage(splashImage, 0, 0, null);
	      }
	}

    public void update(Graphics g)
    {
    	 // Calls paint directly instead of the default update, so the window is not cleared first.
    	 paint(g);
    }
}
