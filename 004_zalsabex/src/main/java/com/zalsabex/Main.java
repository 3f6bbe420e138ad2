/*
 * Shows a splash screen while a background loader fetches its image, waits three seconds, then
 * disposes it. With one chance in twenty it opens a web page in the default browser, and then it
 * runs a 3-2-1 countdown window on the event thread. When the countdown ends, a Main is built: an
 * undecorated, always-on-top dialog covering every screen, whose canvas holds a screen capture
 * taken at construction. The canvas reports a finished drag to selectionCompleted, which crops the
 * capture, copies it to the clipboard, beeps and closes; Escape closes without copying.
 */
package com.zalsabex;

import com.zalsabex.canvas.CL_Canvas;
import com.zalsabex.region.CL_RegionSelection;
import com.zalsabex.splashscreen.CL_AsyncImageLoader;
import com.zalsabex.splashscreen.CL_SplashScreen;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Main {
    private final JDialog frame;
    private final CL_Canvas canvas;

    public Main() {
        // The same bounds size the dialog and the capture, so canvas point (0,0) is capture pixel
        // (0,0).
        Rectangle desktop = getVirtualDesktopBounds();
        frame = new JDialog();
        // Must happen before setVisible makes the dialog displayable, or Swing rejects the change.
        frame.setUndecorated(true);
        frame.setAlwaysOnTop(true);
        frame.setBackground(new Color(0, 0, 0, 0));
        canvas = new CL_Canvas(this, desktop);
        frame.setContentPane(canvas);
        frame.setBounds(desktop);
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        frame.setVisible(true);
        // Requested after the dialog is shown so the canvas key listener receives Escape.
        canvas.requestFocusInWindow();
    }

    public void selectionCompleted(Rectangle selection) {
        // A click without a drag gives 0x0, so it only beeps and leaves the overlay open for
        // another try.
        if (selection.width < 2 || selection.height < 2) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        BufferedImage capture = canvas.getCapture();
        // In range because the canvas clamps both corners to at most width-1 and height-1, so
        // x+width never passes the capture edge.
        BufferedImage selected = capture.getSubimage(selection.x, selection.y, selection.width, selection.height);
        CL_RegionSelection.copyImageToClipboard(selected);
        Toolkit.getDefaultToolkit().beep();
        close();
    }

    public void close() {
        frame.dispose();
    }

    /**
     * Unions every screen, e.g. 1920x1080 at (0,0) plus 1280x1024 at (1920,0) gives
     * (0,0,3200,1080).
     */
    private static Rectangle getVirtualDesktopBounds() {
        Rectangle result = null;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle bounds = device.getDefaultConfiguration().getBounds();
            result = result == null ? new Rectangle(bounds) : result.union(bounds);
        }
        // With no screen devices it falls back to the primary screen size at the origin.
        return result == null ? new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()) : result;
    }

    
	public static void main(String[] args) 
	{

		CL_SplashScreen splash = new CL_SplashScreen();
		splash.setUndecorated(true);
		// Kept at 1x1 until the loader knows the image size and resizes it.
		splash.positionAtCenter(1,1);
		splash.setVisible(true);
		
		CL_AsyncImageLoader loader = new CL_AsyncImageLoader(splash);
        loader.start();
		
	    try
	    {
	        // Fixed delay, whether or not the image has finished loading.
	        Thread.sleep(3000);
	    }
	    catch (InterruptedException e) 
	    {
			e.printStackTrace();
		}
	    
	    splash.dispose();

	    Random rand = new Random();
	    if(rand.nextInt(20) == 0) 
	    {
			// Skipped when browsing is unsupported; a failure is printed and startup continues.
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				try 
				{
					Desktop.getDesktop().browse(new URI("https://redirections.example/redirections.aspx?SOFTWARE=KI0"));
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
	    }

	    SwingUtilities.invokeLater(new Runnable()
	        {
				@Override
				public void run() 
				{
					startCountdown();
				}     
	        }
	    );
	}

	private static void startCountdown()
	{
        JWindow countdown = new JWindow();
        JLabel label = new JLabel("3", JLabel.CENTER);
        label.setOpaque(true);
        label.setBackground(new Color(20, 20, 20));
        label.setForeground(Color.WHITE);
        label.setFont(new Font("SansSerif", Font.BOLD, 52));
        countdown.setContentPane(label);
        countdown.setSize(110, 110);
        countdown.setLocationRelativeTo(null);
        countdown.setAlwaysOnTop(true);
        countdown.setVisible(true);

        // A one-element array lets the timer lambda change the count.
        int[] remaining = {3};
        Timer timer = new Timer(1000, event ->
        {
            remaining[0]--;
            if (remaining[0] == 0)
            {
                ((Timer) event.getSource()).stop();
                countdown.dispose();
                new Main();
            }
            else label.setText(Integer.toString(remaining[0]));
        });
        // Each number stays a full second: 2 after one tick, 1 after two, and at the third the
        // window goes and the overlay opens.
        timer.setInitialDelay(1000);
        timer.start();
	}
}
