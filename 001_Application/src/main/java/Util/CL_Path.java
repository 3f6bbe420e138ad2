package Util;

import Application.CL_Application;

public class CL_Path 
{

	/**
	 * The default folder the jars are copied to: CL_Application.DEFAULT_JAR, the working
	 * directory.
	 */
	public static String getDefault()
	{
		return CL_Application.DEFAULT_JAR;
	}

}
