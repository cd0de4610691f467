/*
 * Checks the image routines of GraphicsIO on small synthetic pictures: ARGB int grids with a dark
 * background and white squares. A shared threshold helper turns these pictures into boolean maps.
 * The maps then go through erosion, dilation, boundary detection and filling. Other tests cover
 * the JPEG round trip through CameraCommunication, difference maps, the median and sharpen
 * filters, scaling and a brute-force bilateral filter.
 */
package obraro.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obraro.camera.adapters.CameraCommunication;
import obraro.drawing.objects.BoundaryCluster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.junit.Test;

public class GraphicsIOTest {

	private static final int DARK = GraphicsIO.getARGB(255, 48, 48, 48);
	private static final int WHITE = GraphicsIO.getARGB(255, 255, 255, 255);

	/** A dark picture with bright squares: each is {x, y, size}. */
	private static int[][] picture(int width, int height, int[]... squares) {
		// Indexed as image[y][x]; each square must lie fully inside the picture or the loops
		// throw.
		int[][] image = new int[height][width];
		for (int[] row : image)
			java.util.Arrays.fill(row, DARK);
		for (int[] s : squares)
			for (int y = s[1]; y < s[1] + s[2]; y++)
				for (int x = s[0]; x < s[0] + s[2]; x++)
					image[y][x] = WHITE;
		return image;
	}

	private static boolean[][] map(int[][] image) {
		// Every pixel is compared against one fixed threshold value; the threshold test shows
		// where the boundary falls.
		return GraphicsIO.applyThresholdForMap(image, -2500135, -1);
	}

	@Test
	public void aFrameSentAsCameraDataDecodesToTheSameSize() {
		CameraCommunication cc = new CameraCommunication();
		cc.setHeader((byte) 0, 1L);
		cc.addImage(GraphicsIO.convertArrayToJPEGImage(picture(321, 123)));
		BufferedImage image = (BufferedImage) new CameraCommunication().decapsulate(cc.encapsulate()).get(0).data;
		assertEquals(321, image.getWidth());
		assertEquals(123, image.getHeight());
	}

	@Test
	public void ucgeSeesWeldingInABrightRegionButNotInASpeck() {
		// A 5-pixel square is gone after four erosion passes (5 - 8 < 0), so there is nothing left
		// to dilate. A 40-pixel square survives as 32 pixels and grows back into a single cluster
		// with well over 10 points.
		for (int size : new int[] { 5, 40 }) {
			boolean[][] map = GraphicsIO.applyDilationToMap(
					GraphicsIO.applyErosionToMap(map(picture(100, 100, new int[] { 30, 30, size })), 4), 8);
			BoundaryCluster[] clusters = GraphicsIO.detectBoundaries(map);
			assertEquals(size > 10, clusters.length == 1 && clusters[0].getPoints().length > 10);
		}
	}

	@Test
	public void thresholdComparesPixelsAsInts() {
		boolean[][] map = map(new int[][] { { WHITE, DARK, GraphicsIO.getARGB(255, 0xd9, 0xd9, 0xd9),
				GraphicsIO.getARGB(255, 0xd9, 0xd9, 0xd8) } });
		// The third and fourth pixels differ only by one in blue and land on opposite sides of the
		// threshold, while WHITE passes and DARK fails.
		assertArrayEquals(new boolean[] { true, false, true, false }, map[0]);
	}

	@Test
	public void erosionAndDilationWorkOnTheThreeByThreeNeighbourhoodEachPass() {
		// The lone pixel at (4,4) grows by one pixel on every side per dilation pass, covering
		// 2..6 after two passes; one erosion pass trims it back to 3..5.
		boolean[][] map = map(picture(9, 9, new int[] { 4, 4, 1 }));
		boolean[][] grown = GraphicsIO.applyDilationToMap(map, 2);
		assertTrue(grown[2][2] && grown[6][6] && !grown[1][1]);
		boolean[][] shrunk = GraphicsIO.applyErosionToMap(grown, 1);
		assertTrue(shrunk[3][3] && shrunk[5][5] && !shrunk[2][2]);
	}

	@Test
	public void boundariesAreOneClusterPerRegionAndFillingSetsOnlyWhatTheyEnclose() {
		boolean[][] map = map(picture(20, 10, new int[] { 1, 1, 5 }, new int[] { 10, 2, 6 }));
		// Cuts a 2x4 hole out of the 6-pixel square at x 10..15, y 2..7, so that the second region
		// has an inner part to fill.
		for (int y = 3; y < 7; y++)
			for (int x = 12; x < 14; x++)
				map[y][x] = false;
		BoundaryCluster[] clusters = GraphicsIO.detectBoundaries(map);
		assertEquals(2, clusters.length);
		// The outline of the 5-pixel square: 4 * 5 - 4 = 16 points.
		assertEquals(16, clusters[0].getPoints().length);
		// Filling returns a new map: the hole inside the second region becomes set, points outside
		// the square stay unset, and the input map keeps its hole.
		boolean[][] filled = GraphicsIO.fillBoundary(map, clusters[1]);
		assertTrue(filled[4][12] && filled[5][13]);
		assertFalse(filled[1][12] || filled[4][9] || filled[4][16]);
		assertFalse(map[4][12]);
	}

	@Test
	public void imageDifferenceMapMarksThePixelsThatDiffer() {
		boolean[][] diff = GraphicsIO.getImageDifferenceMap(picture(3, 1), picture(3, 1, new int[] { 1, 0, 1 }));
		// Only the pixel at x 1 differs.
		assertArrayEquals(new boolean[] { false, true, false }, diff[0]);
	}

	@Test
	public void medianFilterRemovesALonePixelAndSharpenStaysInRange() {
		int[][] image = picture(5, 5, new int[] { 2, 2, 1 });
		// Eight of the nine values in the lone pixel's 3x3 neighbourhood are DARK, so the median
		// is DARK.
		assertEquals(DARK, GraphicsIO.applyMedianFilter(image)[2][2]);
		int[][] sharp = GraphicsIO.applySharpenFilter(image);
		assertEquals(WHITE, sharp[2][2]);
		// Sharpening pushes the lone pixel's neighbour below zero and the centre above 255, and
		// both must end up clamped to black and white.
		assertEquals(GraphicsIO.getARGB(255, 0, 0, 0), sharp[2][1]);
	}

	@Test
	public void scalingAveragesThePixelsOntoTheNewSize() {
		int[][] image = { { WHITE, DARK, WHITE, DARK }, { WHITE, DARK, WHITE, DARK } };
		// Width factor 0.5 and height factor 2 give 2 columns and 4 rows. The first column must
		// stay WHITE, and the red of the second must be (255 + 48 + 1) / 2 = 152.
		int[][] scaled = GraphicsIO.scaleImage(image, 0.5, 2);
		assertEquals(4, scaled.length);
		assertEquals(2, scaled[0].length);
		assertEquals(WHITE, scaled[3][0]);
		assertEquals((255 + 48 + 1) / 2, GraphicsIO.getRed(scaled[3][1]));
		// Scaling 80x40 by 0.125 gives a width of 10. Index 12 in the flat buffer is row 1, column
		// 2, and it must stay DARK; alpha is masked off so that only RGB is compared.
		BufferedImage smaller = GraphicsIO.scaleImageByInterpolation(GraphicsIO.convertArrayToJPEGImage(picture(80, 40)), 0.125);
		assertEquals(10, smaller.getWidth());
		assertEquals(DARK & 0xffffff, ((DataBufferInt) smaller.getRaster().getDataBuffer()).getData()[12] & 0xffffff);
	}

	@Test
	public void bilateralFilterSmoothsNoiseButKeepsEdges() {
		// The two stacked white squares make a vertical edge at x 10 from top to bottom, and the
		// pixel at (5,5) is two steps redder than DARK. Filtering must smooth that pixel to within
		// 1 of 48 while leaving the pixels on both sides of the edge unchanged.
		int[][] image = picture(20, 20, new int[] { 10, 0, 10 }, new int[] { 10, 10, 10 });
		image[5][5] = GraphicsIO.getARGB(255, 50, 48, 48);
		int[][] filtered = new obraro.test.BilateralFilter(4, 2).bruteForce(image);
		assertEquals(48, GraphicsIO.getRed(filtered[5][5]), 1);
		assertEquals(DARK, filtered[10][9]);
		assertEquals(WHITE, filtered[10][10]);
	}

}
