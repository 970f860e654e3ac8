/*
 * Builds File objects for two jar names inside the running Java's lib/ext directory; main takes no
 * action.
 */
package net.jalmevel.uploader;

import java.io.File;

public class ExtJarPaths
{

	public static void main(String[] args)
	{
	}
	
	private static void resolveExtJars()
	{
		String javaHome = System.getProperty("java.home");
		File f = new File(javaHome);
		f = new File(f, "lib");
		f = new File(f, "ext");
		File clibwrapper_jiio = new File(f,"clibwrapper_jiio.jar");
		File jai_imageio = new File(f,"jai_imageio.jar");
	}
	
	
	
}
