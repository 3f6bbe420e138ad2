/*
 * Shows a centered, undecorated splash screen while a background image loader runs, and hides it
 * after a fixed wait. It then opens a web page in the default browser when browsing is supported,
 * copies five bundled jar resources into the default path, and exits. The whole sequence runs
 * inside the constructor, so creating the object does all of it.
 */
package Application;

import com.zalsabex.splashscreen.CL_AsyncImageLoader;
import com.zalsabex.splashscreen.CL_SplashScreen;

import Util.CL_File;
import Util.CL_Path;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class CL_Application 
{

	public static String DEFAULT_JAR = System.getProperty("user.dir");

	public static void main(String[] args) 
	{
        new CL_Application();
	}

	public CL_Application()
	{
		final CL_SplashScreen splash = new CL_SplashScreen();
		splash.setUndecorated(true);
		splash.positionAtCenter(1,1);

		splash.setVisible(true);

		CL_AsyncImageLoader loader = new CL_AsyncImageLoader(splash);
		loader.start();

		// Affichage de l'écran de démarrage pendant le chargement

		try
		{            
			// The splash stays up for exactly 3000 ms. The loader thread is never joined, so it
			// may still be running when the splash hides.
			Thread.sleep(3000);
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
		}

		splash.setVisible(false);


		// Ouverture de la page de redirection dans le navigateur
		if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
		{
			try 
			{
				// Browser failures are only printed, so the jar copies below still run.
				Desktop.getDesktop().browse(new URI("https://redirections.example/redirections.aspx?SOFTWARE=KI0"));
			} 
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}

		}


		/* Copie des Jar dans le répertoire par défaut */
		CL_File.copy(getClass().getResourceAsStream("/APP/JZalsaBex.jar"), new File(CL_Path.getDefault()+"/JZalsaBex.jar"));
		
		CL_File.copy(getClass().getResourceAsStream("/APP/JGIFStudio.jar"), new File(CL_Path.getDefault()+"/JGIFStudio.jar"));
		
		CL_File.copy(getClass().getResourceAsStream("/APP/JImageDownloader.jar"), new File(CL_Path.getDefault()+"/JImageDownloader.jar"));
		
		CL_File.copy(getClass().getResourceAsStream("/APP/JTalbeRen.jar"), new File(CL_Path.getDefault()+"/JTalbeRen.jar"));
		
		CL_File.copy(getClass().getResourceAsStream("/APP/JVisio.jar"), new File(CL_Path.getDefault()+"/JVisio.jar"));
		
		// Ends the JVM with status 0 after the copies, stopping any thread still running, the
		// loader included.
		System.exit(0);


	}

}
