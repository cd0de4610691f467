/*
 * Reads a stream to its end into one array, blocking until then.
 */
package obraro.io;

import java.io.IOException;
import java.io.InputStream;

public class IOManager {

	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

}
