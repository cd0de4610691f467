package obraro.test;

import obraro.drawing.GraphicsIO;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;

public class ScaleTest
{
	public static int[][] scaleImage(int[][] image, double widthScaleRatio, double heightScaleRatio) {
		int w = (int) Math.round(image[0].length * widthScaleRatio);
		int h = (int) Math.round(image.length * heightScaleRatio);
		int[][][] sc = new int[h][w][3];
		int[][] count = new int[h][w];
		// each source pixel is spread over up to ceil(ratio) target pixels per axis
		int wScaleSize = (int) Math.ceil(widthScaleRatio);
		int hScaleSize = (int) Math.ceil(heightScaleRatio);
		for (int i = 0; i < image.length; i++) {
			for (int j = 0; j < image[0].length; j++) {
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
				result[i][j] = GraphicsIO.getARGB(255, (int) Math.round(sc[i][j][0] / (double)count[i][j]), 
						(int) Math.round(sc[i][j][1] / (double)count[i][j]),
						(int) Math.round(sc[i][j][2] / (double)count[i][j]));
			}
		}
		return result;
	}
	public static void main(String[] args) throws Exception {
		BufferedImage image = GraphicsIO.readBufferedImage("1.jpg");
		int[][] im = GraphicsIO.convertToIntegerArray(image);
		DataVisualizer.showImageInNewFrame(im);
		DataVisualizer.showImageInNewFrame(scaleImage(im, 2, .5));
	}
}
