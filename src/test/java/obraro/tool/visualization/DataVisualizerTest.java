/*
 * Checks that two successive DataVisualizer.showImage calls reuse one visible window, which takes
 * each call's title and picture size.
 */
package obraro.tool.visualization;

import static obraro.TestSupport.picture;
import static obraro.TestSupport.windowShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.util.Arrays;

import org.junit.Test;

public class DataVisualizerTest {

	@Test(timeout = 30000)
	public void everyCallUpdatesTheOneWindowTitleAndSizeIncluded() throws Exception {
		DataVisualizer.showImage(picture(100, 50, Color.RED), "first");
		assertTrue(windowShows("first", 100, 50, 5000));
		DataVisualizer.showImage(picture(200, 80, Color.BLUE), "second");
		assertTrue(windowShows("second", 200, 80, 5000));
		// Counts every visible Frame in the JVM, so exactly one must remain after both calls.
		assertEquals(1, Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).count());
	}

}
