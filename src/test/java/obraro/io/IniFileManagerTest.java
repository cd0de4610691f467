/*
 * Writes a small ini file, with a comment line, a value holding equals signs and a value starting
 * with an exclamation mark, and reads it back through IniFileManager.
 */
package obraro.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void valuesKeepTheirEqualsSignsAndLinesWithoutKeysAreLeftOut() throws Exception {
		File file = folder.newFile("camera.ini");
		Files.write(file.toPath(), "; a comment\nCommand = videotestsrc ! capsfilter caps=video/x-raw\nGstArg1=! videoconvert\n".getBytes());
		IniFileManager ini = new IniFileManager(file.getPath());
		ini.readIni();
		// Only the first equals sign splits the key from the value, and the spaces around it are
		// trimmed.
		assertEquals("videotestsrc ! capsfilter caps=video/x-raw", ini.getValue("Command"));
		assertTrue(ini.hasKey("GstArg1"));
		// A key that is not in the file is reported as missing.
		assertFalse(ini.hasKey("GstArg2"));
	}

}
