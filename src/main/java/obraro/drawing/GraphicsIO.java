/*
 * Static image helpers for two forms. BufferedImage is used for file and JPEG byte I/O; int[y][x]
 * ARGB arrays are used for scaling, cropping, and 3x3 median and sharpen filtering. Thresholding
 * and differencing turn arrays into boolean maps. Erosion and dilation clean those maps,
 * detectBoundaries splits them into 8-connected clusters of edge cells, and fillBoundary turns a
 * cluster back into a filled region. Most array methods read the width from row 0, so they need a
 * non-empty rectangular array.
 */
package obraro.drawing;

import obraro.drawing.objects.BoundaryCluster;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class GraphicsIO {

	public static byte[] getBytes(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	public static BufferedImage getImage(byte[] data) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	public static BufferedImage readBufferedImage(String path) throws IOException {
		return ImageIO.read(new File(path));
	}

	public static boolean saveImage(BufferedImage image, String format, String path) throws IOException {
		return ImageIO.write(image, format, new File(path));
	}

	/**
	 * Each getter shifts the wanted byte down and masks it, so no other byte leaks in: 0xff336699
	 * gives red 0x33, green 0x66, blue 0x99.
	 */
	public static int getRed(int argb) {
		return (argb >> 16) & 0xff;
	}

	public static int getGreen(int argb) {
		return (argb >> 8) & 0xff;
	}

	public static int getBlue(int argb) {
		return argb & 0xff;
	}

	public static int getARGB(int alpha, int red, int green, int blue) {
		// Inputs are not masked, so each must lie in 0..255 or it spills into the next channel.
		// Alpha 255 in the top byte makes the result a negative int.
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static int[][] convertToIntegerArray(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[][] result = new int[h][w];
		for (int i = 0; i < h; i++) {
			// Each getRGB call fills one row, result[i], with ARGB values in the default sRGB
			// model.
			image.getRGB(0, i, w, 1, result[i], 0, w);
		}
		return result;
	}

	public static BufferedImage convertArrayToJPEGImage(int[][] image) {
		// The width comes from row 0, so every row must be at least that long. The alpha byte is
		// dropped because the target is TYPE_INT_RGB.
		int w = image[0].length;
		int h = image.length;
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < h; i++) {
			result.setRGB(0, i, w, 1, image[i], 0, w);
		}
		return result;
	}

	public static BufferedImage scaleImageByInterpolation(BufferedImage image, double ratio) {
		// The size is rounded and kept at least 1: a width of 3 at ratio 0.1 rounds to 0 and
		// becomes 1.
		int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
		int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return result;
	}

	public static int[][] scaleImage(int[][] image, double widthScaleRatio, double heightScaleRatio) {
		// The target size is rounded with no lower bound, so it can be 0.
		int w = (int) Math.round(image[0].length * widthScaleRatio);
		int h = (int) Math.round(image.length * heightScaleRatio);
		int[][][] sc = new int[h][w][3];
		int[][] count = new int[h][w];
		// each source pixel is spread over up to ceil(ratio) target pixels per axis
		int wScaleSize = (int) Math.ceil(widthScaleRatio);
		int hScaleSize = (int) Math.ceil(heightScaleRatio);
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
				// Source pixel (i,j) adds its channels to target cells starting at its rounded
				// scaled position. Example at ratio 0.5: source rows 1 and 2 both map to row 1
				// (0.5 and 1.0 round to 1), and row 3 maps to row 2 (1.5 rounds to 2).
				for (int k = 0, y = (int) Math.round(i*heightScaleRatio) + k; k < hScaleSize && y < h; k++, y++) {
					for (int l = 0, x = (int) Math.round(j*widthScaleRatio) + l; l < wScaleSize && x < w; l++, x++) {
						count[y][x]++;
						sc[y][x][0] += GraphicsIO.getRed(image[i][j]);
						sc[y][x][1] += GraphicsIO.getGreen(image[i][j]);
						sc[y][x][2] += GraphicsIO.getBlue(image[i][j]);
					}
				}
			}
		}
		int[][] result = new int[h][w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Each cell becomes the rounded mean of the sources added to it, with alpha set to
				// 255. A cell that no source reached divides 0 by 0.0, giving NaN, which
				// Math.round turns into 0, so it comes out black.
				result[i][j] = GraphicsIO.getARGB(255, (int) Math.round(sc[i][j][0] / (double)count[i][j]), 
						(int) Math.round(sc[i][j][1] / (double)count[i][j]),
						(int) Math.round(sc[i][j][2] / (double)count[i][j]));
			}
		}
		return result;
	}

	public static int[][] getPartOfImageArray(int[][] image, int x, int y, int width, int height) {
		int[][] result = new int[height][];
		for (int i = 0; i < height; i++) {
			// copyOfRange makes new rows, so the crop shares no array with image. The rows must
			// exist, but columns past a row's end are padded with 0.
			result[i] = Arrays.copyOfRange(image[y + i], x, x + width);
		}
		return result;
	}

	/**
	 * The values of one channel in the 3x3 neighbourhood of a pixel, edges repeated.
	 */
	private static int[] neighbourhood(int[][] image, int i, int j, int shift) {
		int h = image.length;
		int w = image[0].length;
		int[] values = new int[9];
		int k = 0;
		for (int di = -1; di < 2; di++) {
			// Coordinates are clamped, so at an edge the border pixel repeats: at (0,0) the corner
			// value fills four of the nine slots.
			int y = Math.min(h - 1, Math.max(0, i + di));
			for (int dj = -1; dj < 2; dj++) {
				int x = Math.min(w - 1, Math.max(0, j + dj));
				// Values are stored row by row, so the centre pixel sits at index 4, matching the
				// kernel layout.
				values[k++] = (image[y][x] >> shift) & 0xff;
			}
		}
		return values;
	}

	public static int[][] applyMedianFilter(int[][] image) {
		return applyFilter(image, null);
	}

	public static int[][] applySharpenFilter(int[][] image) {
		// The centre is weighted 5, minus the four edge neighbours, so a flat area keeps its
		// value: 5v - 4v = v.
		return applyFilter(image, new int[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 });
	}

	/**
	 * Filters each channel with the 3x3 kernel, clamped, or with the median where kernel is null.
	 */
	private static int[][] applyFilter(int[][] image, int[] kernel) {
		int h = image.length;
		int w = image[0].length;
		int[][] result = new int[h][w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// The source pixel's alpha byte is kept unchanged; only the colour channels at
				// shifts 0, 8 and 16 are filtered.
				int argb = image[i][j] & 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) {
					int[] values = neighbourhood(image, i, j, shift);
					int v = 0;
					if (kernel == null) {
						Arrays.sort(values);
						// The median is index 4 of the nine sorted values.
						v = values[4];
					} else {
						for (int k = 0; k < 9; k++)
							v += values[k] * kernel[k];
						// Clamped because sharpening can leave 0..255: centre 200 with four
						// neighbours at 0 sums to 1000, which becomes 255.
						v = Math.min(255, Math.max(0, v));
					}
					argb |= v << shift;
				}
				result[i][j] = argb;
			}
		}
		return result;
	}

	public static boolean[][] applyThresholdForMap(int[][] image, int min, int max) {
		boolean[][] map = new boolean[image.length][image[0].length];
		for (int i = 0; i < image.length; i++)
			for (int j = 0; j < image[0].length; j++)
				map[i][j] = image[i][j] >= min && image[i][j] <= max;
		return map;
	}

	public static boolean[][] applyErosionToMap(boolean[][] map, int count) {
		return morph(map, count, false);
	}

	public static boolean[][] applyDilationToMap(boolean[][] map, int count) {
		return morph(map, count, true);
	}

	/**
	 * Applies count passes of a 3x3 dilation (a cell is set if any neighbour is) or erosion (a cell stays set only if
	 * every neighbour is); cells outside the map are left out.
	 */
	private static boolean[][] morph(boolean[][] map, int count, boolean dilate) {
		int h = map.length;
		int w = map[0].length;
		for (int c = 0; c < count; c++) {
			boolean[][] result = new boolean[h][w];
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					// v starts at the value that only a neighbour of the other kind can flip:
					// false for dilation, true for erosion. The cell itself is among the
					// neighbours.
					boolean v = !dilate;
					for (int y = Math.max(0, i - 1); y <= Math.min(h - 1, i + 1); y++)
						for (int x = Math.max(0, j - 1); x <= Math.min(w - 1, j + 1); x++)
							if (map[y][x] == dilate)
								v = dilate;
					result[i][j] = v;
				}
			}
			// Each pass reads only the previous pass's map, so a change doesn't spread within one
			// pass. With a count of 0 the input array itself is returned.
			map = result;
		}
		return map;
	}

	public static boolean[][] getImageDifferenceMap(int[][] first, int[][] second) {
		boolean[][] map = new boolean[first.length][first[0].length];
		for (int i = 0; i < first.length; i++)
			for (int j = 0; j < first[0].length; j++)
				map[i][j] = first[i][j] != second[i][j];
		return map;
	}

	/**
	 * @return a cluster for each 8-connected region of set cells, holding the cells of the region that touch an unset
	 *         cell or the map's edge
	 */
	public static BoundaryCluster[] detectBoundaries(boolean[][] map) {
		int h = map.length;
		int w = map[0].length;
		boolean[][] visited = new boolean[h][w];
		List<BoundaryCluster> clusters = new ArrayList<BoundaryCluster>();
		// Cells are queued as y*w+x. Visited is set when a cell is queued, so each cell enters at
		// most once and h*w slots always suffice.
		int[] queue = new int[h * w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				if (!map[i][j] || visited[i][j])
					continue;
				List<Point> points = new ArrayList<Point>();
				int head = 0, tail = 0;
				queue[tail++] = i * w + j;
				visited[i][j] = true;
				while (head < tail) {
					int y = queue[head] / w;
					int x = queue[head++] % w;
					// A cell is an edge point if it lies on the map border or one of its 4
					// neighbours is unset. Growth below uses all 8 neighbours, so cells that touch
					// only diagonally still join one cluster.
					if (y == 0 || x == 0 || y == h - 1 || x == w - 1 || !map[y - 1][x] || !map[y + 1][x]
							|| !map[y][x - 1] || !map[y][x + 1])
						points.add(new Point(x, y));
					for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++)
						for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++)
							if (map[ny][nx] && !visited[ny][nx]) {
								visited[ny][nx] = true;
								queue[tail++] = ny * w + nx;
							}
				}
				// Points are in breadth-first order from the region's first cell in row-major
				// scan, not in order around the outline.
				clusters.add(new BoundaryCluster(points.toArray(new Point[0])));
			}
		}
		return clusters.toArray(new BoundaryCluster[0]);
	}

	/**
	 * @return a copy of the map with the cluster's boundary and every cell that it encloses set
	 */
	public static boolean[][] fillBoundary(boolean[][] map, BoundaryCluster cluster) {
		boolean[][] result = new boolean[map.length][];
		for (int i = 0; i < map.length; i++)
			result[i] = map[i].clone();
		Point[] points = cluster.getPoints();
		if (points.length == 0)
			return result;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
		for (Point p : points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		// flood the outside from a frame one cell around the boundary's box; what it does not reach is inside
		int w = maxX - minX + 3;
		int h = maxY - minY + 3;
		boolean[][] boundary = new boolean[h][w];
		for (Point p : points)
			boundary[p.y - minY + 1][p.x - minX + 1] = true;
		boolean[][] outside = new boolean[h][w];
		int[] queue = new int[h * w];
		int head = 0, tail = 0;
		queue[tail++] = 0;
		outside[0][0] = true;
		while (head < tail) {
			int y = queue[head] / w;
			int x = queue[head++] % w;
			// The flood moves in only 4 directions, so it can't slip diagonally between boundary
			// cells; an 8-connected outline therefore still closes off its inside.
			int[][] next = { { y - 1, x }, { y + 1, x }, { y, x - 1 }, { y, x + 1 } };
			for (int[] n : next) {
				if (n[0] >= 0 && n[1] >= 0 && n[0] < h && n[1] < w && !boundary[n[0]][n[1]] && !outside[n[0]][n[1]]) {
					outside[n[0]][n[1]] = true;
					queue[tail++] = n[0] * w + n[1];
				}
			}
		}
		// Every cell of the box the flood didn't reach, boundary cells included, is set at map
		// position local - 1 + min.
		for (int y = 1; y < h - 1; y++)
			for (int x = 1; x < w - 1; x++)
				if (!outside[y][x])
					result[y + minY - 1][x + minX - 1] = true;
		return result;
	}

}
