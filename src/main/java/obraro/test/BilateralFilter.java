/*
 * The constructor precomputes both weight tables, so bruteForce only looks them up. Spatial
 * weights are Gaussian in the offset within a square window; range weights are indexed by the
 * squared RGB distance.
 */
package obraro.test;

import obraro.drawing.GraphicsIO;

/*
 * Bilateral filter: each pixel becomes the mean of its window, weighted by distance (spatialSigma) and by colour
 * difference (rangeSigma).
 */
public class BilateralFilter {

	private final int radius;
	private final double[][] spatialWeights;
	private final double[] rangeWeights;

	public BilateralFilter(double spatialSigma, double rangeSigma) {
		// The window radius is 2 sigma rounded up: sigma 1.5 gives radius 3, a 7x7 window.
		radius = (int) Math.ceil(2 * spatialSigma);
		spatialWeights = new double[2 * radius + 1][2 * radius + 1];
		for (int i = -radius; i <= radius; i++)
			for (int j = -radius; j <= radius; j++)
				spatialWeights[i + radius][j + radius] = Math.exp(-(i * i + j * j) / (2 * spatialSigma * spatialSigma));
		// The largest squared colour distance is 3*255*255 = 195075, so every d2 indexes the table
		// directly.
		rangeWeights = new double[3 * 255 * 255 + 1];
		for (int d = 0; d < rangeWeights.length; d++)
			rangeWeights[d] = Math.exp(-d / (2 * rangeSigma * rangeSigma));
	}

	public int[][] bruteForce(int[][] image) {
		int h = image.length;
		int w = image[0].length;
		int[][] result = new int[h][w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int r = GraphicsIO.getRed(image[i][j]);
				int g = GraphicsIO.getGreen(image[i][j]);
				int b = GraphicsIO.getBlue(image[i][j]);
				double sr = 0, sg = 0, sb = 0, sw = 0;
				// The window is clipped at the image edge, not padded, so border pixels average
				// over fewer neighbours. With positive sigmas the centre has weight 1*1, so sw is
				// never zero.
				for (int y = Math.max(0, i - radius); y <= Math.min(h - 1, i + radius); y++) {
					for (int x = Math.max(0, j - radius); x <= Math.min(w - 1, j + radius); x++) {
						int pr = GraphicsIO.getRed(image[y][x]);
						int pg = GraphicsIO.getGreen(image[y][x]);
						int pb = GraphicsIO.getBlue(image[y][x]);
						int d2 = (pr - r) * (pr - r) + (pg - g) * (pg - g) + (pb - b) * (pb - b);
						double weight = spatialWeights[y - i + radius][x - j + radius] * rangeWeights[d2];
						sr += weight * pr;
						sg += weight * pg;
						sb += weight * pb;
						sw += weight;
					}
				}
				// Alpha is set to 255; the input alpha is dropped.
				result[i][j] = GraphicsIO.getARGB(255, (int) Math.round(sr / sw), (int) Math.round(sg / sw),
						(int) Math.round(sb / sw));
			}
		}
		return result;
	}

}
