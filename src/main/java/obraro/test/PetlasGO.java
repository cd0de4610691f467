/*
 * Turns one still image into a stylized 1920×1080 frame, saves it as output_.jpg and encodes it
 * into output5.mp4 at 8 fps. The image is scaled to 75%, then given a hue, saturation and
 * brightness boost, three bilateral-filter passes, and an edge-aware posterization. Edge pixels
 * are posterized coarsely and flat ones finely, then a median filter, sharpening and upscaling
 * follow. The loop breaks after the first processed pass, so the video holds one frame. The
 * finally block closes the channel even if encoding throws.
 */
package obraro.test;

import obraro.camera.JCodecCamera;
import obraro.drawing.GraphicsIO;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

public class PetlasGO {
	
	public static void main(String[] args) throws Exception {
		JCodecCamera cam = new JCodecCamera();
		
		
		SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableFileChannel("output5.mp4");
            AWTSequenceEncoder encoder = new AWTSequenceEncoder(out, Rational.R(8, 1));
            BufferedImage bImage = GraphicsIO.readBufferedImage("magara1.jpg");
            bImage = GraphicsIO.scaleImageByInterpolation(bImage, 0.75);
            
            int cursor = 0;
            BilateralFilter bf = new BilateralFilter(4, 2);
            while (bImage != null && cursor < 360) {
            	// cursor starts at 0, a multiple of 3, so the first pass processes the loaded
            	// JPEG; other counts would only pull a camera frame and skip processing.
            	if (cursor % 3 != 0) {
            		cursor++;
            		try {
    					bImage = cam.getImage();
    				} catch (Exception e1) {
    					
    				}
            		continue;
            	}
				int[][] image = GraphicsIO.convertToIntegerArray(bImage);
				int w = image[0].length;
		        int h = image.length;
		        for (int i = 0; i < h; i++) {
		        	for (int j = 0; j < w; j++) {
		        		int r = GraphicsIO.getRed(image[i][j]);
		        		int g = GraphicsIO.getGreen(image[i][j]);
		        		int b = GraphicsIO.getBlue(image[i][j]);
		        		float[] hsv = new float[3];
		        		Color.RGBtoHSB(r, g, b, hsv);
		        		// Hue ×1.05, saturation ×1.6 and brightness ×1.1, each then capped at 1;
		        		// e.g. saturation 0.7 becomes 1.12 and is cut to 1.
		        		hsv[0] = (float) (hsv[0] * 1.05);
		        		hsv[1] = (float) (hsv[1] * 1.6);
		        		hsv[2] = (float) (hsv[2] * 1.1);
		        		for (int k = 0; k < hsv.length; k++) {
		        			if (hsv[k] > 1)
		        				hsv[k] = 1;
		        		}
		        		// The alpha byte is forced to fully opaque on every pixel.
		        		image[i][j] = 0xff000000 | Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]);
		        		
		        	}
		        }
				for (int i = 0; i < 3; i++) {
					image = bf.bruteForce(image);
				}
				int[][] diffImage = new int[h][w];
				boolean[][] diffMap = new boolean[h][w];
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < w; j++) {
						int r = GraphicsIO.getRed(image[i][j]);
						int g = GraphicsIO.getGreen(image[i][j]);
						int b = GraphicsIO.getBlue(image[i][j]);
						// Each pixel is compared with its 3×3 neighbourhood, clipped at the
						// borders, using the mean absolute channel difference; e.g. differences
						// 30, 15 and 0 give 15. diffImage keeps the largest value.
						for (int di = -1; di < 2; di++) {
							int y = i + di;
							for (int dj = -1; dj < 2; dj++) {
								int x = j + dj;
								if (y >= 0 && x >= 0 && y < h && x < w) {
									int diff = (Math.abs(r - GraphicsIO.getRed(image[y][x])) + 
											Math.abs(g - GraphicsIO.getGreen(image[y][x])) + 
											Math.abs(b - GraphicsIO.getBlue(image[y][x]))) / 3;
									if (diff > 10) {
										diffMap[i][j] = true;
									}
									if (diffImage[i][j] < diff) {
										diffImage[i][j] = diff;
									}
								}
							}
						}
					}
				}
				int ed = 75;
				int cd = 6;
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < w; j++) {
		        		int r = GraphicsIO.getRed(image[i][j]);
		        		int g = GraphicsIO.getGreen(image[i][j]);
		        		int b = GraphicsIO.getBlue(image[i][j]);
		        		// diffImage is reused as the output: a neighbour difference above 32 marks
		        		// an edge. Edge channels snap down to multiples of 75 and the rest to
		        		// multiples of 6, e.g. red 200 becomes 150 on an edge and 198 elsewhere.
		        		if (diffImage[i][j] > 32) {
		        			diffImage[i][j] = GraphicsIO.getARGB(255, (r/ed)*ed, (g/ed)*ed, (b/ed)*ed);
		        		} else {
		        			
		        			diffImage[i][j] = GraphicsIO.getARGB(255, (r/cd)*cd, (g/cd)*cd, (b/cd)*cd);
		        		}
					}
				}
				diffImage = GraphicsIO.applyMedianFilter(diffImage);
				diffImage = GraphicsIO.applySharpenFilter(diffImage);
				// The factors stretch to exactly 1920×1080, e.g. a 480-pixel-wide array gets an x
				// factor of 4.0.
				diffImage = GraphicsIO.scaleImage(diffImage, 1920 / (double) diffImage[0].length, 1080 / (double) diffImage.length);
				GraphicsIO.saveImage(GraphicsIO.convertArrayToJPEGImage(diffImage), "JPEG", "output_.jpg");
	            encoder.encodeImage(GraphicsIO.convertArrayToJPEGImage(diffImage));
	            System.out.println(cursor);
				break;
            }

            // finish() is needed to complete the MP4 container before the channel is closed.
            encoder.finish();
        } finally {
            NIOUtils.closeQuietly(out);
        }
	}
}
