/*
 * Runs GStreamerTest's main on its own thread so that the test can wait for a 320x240 window
 * meanwhile, and clears goLoop in finally whether or not the window appears.
 */
package obraro.test;

import static obraro.TestSupport.windowShows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GStreamerViewerTest {

	@Test(timeout = 60000)
	public void gstreamerTestShowsTheFramesOfTheCameraIniPipeline() throws Exception {
		new Thread(() -> {
			try {
				GStreamerTest.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		try {
			assertTrue(windowShows("", 320, 240, 20000));
		} finally {
			GStreamerTest.goLoop = false;
		}
	}

}
