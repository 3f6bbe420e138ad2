package Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CL_File 
{

	/**
	 * Copies the whole stream into the file, replacing what is there, and closes the stream. A
	 * failure is only printed, so the caller's next copy still runs.
	 */
	public static void copy(InputStream input, File file)
	{
		try (InputStream source = input)
		{
			Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

}
