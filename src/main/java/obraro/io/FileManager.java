/*
 * Resolves names against the working directory and lists directories; listFiles gives null for a
 * non-directory.
 */
package obraro.io;

import java.io.File;

public class FileManager {

	public static String getCurrentPath(String fileName) {
		return new File(System.getProperty("user.dir"), fileName).getAbsolutePath();
	}

	public static File[] getFileList(String directory) {
		return new File(directory).listFiles();
	}

}
