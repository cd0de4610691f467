/*
 * Loads key=value lines into a map. readIni must run before hasKey and getValue see anything, and
 * each call replaces the earlier contents.
 */
package obraro.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/*
 * Reads the key=value lines of an ini file.
 */
public class IniFileManager {

	private final String fileName;
	private final Map<String, String> values = new HashMap<String, String>();

	public IniFileManager(String fileName) {
		this.fileName = fileName;
	}

	public void readIni() throws IOException {
		values.clear();
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			int index = line.indexOf('=');
			// Splits at the first '=', so values may contain '='. Lines without '=' or starting
			// with '=' are skipped, and a repeated key keeps its last value.
			if (index > 0)
				values.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
		}
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public String getValue(String key) {
		return values.get(key);
	}

}
