/*
 * Splash window that draws the shared static splashImage once imageLoaded is set. The image loader
 * fills both fields, then calls positionAtCenter and repaint on the event thread; until then paint
 * draws nothing.
 */
package com.talberen.splashscreen;

import com.talberen.constants.CL_Constants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

public class CL_SplashScreen extends JFrame implements CL_Constants {

	private static final long serialVersionUID = -5734243938589578280L;
	public static Image splashImage = null;
    public static boolean imageLoaded = false;

    
    public CL_SplashScreen() {
        super();        
        setUndecorated(false);
        setResizable(false);

        // Each focus change triggers a repaint, so the image is drawn again after the window is
        // covered or reactivated.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                repaint();
               
            }
            public void windowLostFocus(WindowEvent e) {
                repaint();               
            }
        });
    }

    public void positionAtCenter(int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A 600x400 image on a 1920x1080 screen gets its top-left corner at 660,340.
        setBounds((screen.width-width)/2, (screen.height-height)/2,
                  width, height);
    }

    public void paint(Graphics g) {
        // super.paint is not called, so the image is the only thing drawn.
        if (imageLoaded) {
            g.drawImage(splashImage, 0, 0, null);
        } 
    }
    // we must override update() not to clean the canvas
    // before repainting
    public void update(Graphics g) {
        paint(g);
    } 
}
