/*
 * Starts the streaming client in this JVM and the adaptor as a separate Java process, then waits
 * for a 320x240 window whose title matches a timestamp; the adaptor is destroyed whether or not
 * the window appears.
 */
package obraro.test;

import static obraro.TestSupport.java;
import static obraro.TestSupport.windowShows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GStreamerStreamingTest {

	@Test(timeout = 60000)
	public void clientShowsTheFramesThatTheAdaptorSendsTitledWithTheTime() throws Exception {
		GStreamerClientTest.main(new String[0]);
		Process adaptor = java(null, GStreamerAdaptorTest.class.getName());
		try {
			assertTrue(windowShows("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}", 320, 240, 30000));
		} finally {
			adaptor.destroy();
		}
	}

}
