/*
 * Loads 1.jpg into an int pixel array and shows it beside a copy scaled by 2 horizontally and 0.5
 * vertically, each in its own frame.
 */
package obraro.test;

import obraro.drawing.GraphicsIO;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;

public class ScaleTest
{
	public static void main(String[] args) throws Exception {
		BufferedImage image = GraphicsIO.readBufferedImage("1.jpg");
		int[][] im = GraphicsIO.convertToIntegerArray(image);
		DataVisualizer.showImageInNewFrame(im);
		// The x factor comes before the y factor, as in PetlasGO's 1920/width, 1080/height call.
		DataVisualizer.showImageInNewFrame(GraphicsIO.scaleImage(im, 2, .5));
	}
}
