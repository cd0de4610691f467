/*
 * Adds flash and lens-focus control through external shell commands, plus a contrast-based
 * autofocus, to a GStreamer camera. setFocus packs a position into two values and passes them to
 * i2cset. autofocus sweeps focus positions, grabs a frame at each through getImage, scores its
 * sharpness with laplacianMean and finally returns the lens to the best-scoring position. The
 * scoring helpers downscale the frame to one eighth, convert it to gray and apply a 3x3 Laplacian
 * kernel. main opens a pipeline and prints the frame rate.
 */
package obraro.camera;

import obraro.drawing.GraphicsIO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

public class ObraroGStreamerCamera extends GStreamerCamera{

	/**
	 * With these defaults autofocus tries positions 0, 10, ..., 1000, which is up to 101 frames.
	 */
	public int autofocusMin = 0;
	public int autofocusMax = 1000;
	public int autofocusStep = 10;

	public ObraroGStreamerCamera() {
		super();
	}
	
	public boolean setFlash(int id,int r,int g,int b){
		try {
			Process p=Runtime.getRuntime().exec("echo -e " + id + " " + r);
			// Busy-waits until the spawned command exits; its exit code is not checked, so true
			// only means exec did not throw.
			while(p.isAlive()){}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public boolean setFlash(int envelope) {
		try {
			Process p=Runtime.getRuntime().exec("echo $((16#"+Integer.toHexString(envelope)+"))>>");
			while(p.isAlive()){}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public boolean setFocus(int value) {
		// Example: value 100 gives val 1600 (0x640), data1 6 and data2 64; the mask keeps ten
		// bits, so 1024 wraps to 0.
		int val = (value << 4) & 0x3ff0;
		int data1 = val >> 8;
		int data2 = val & 0x000000F0;
		data1 &= 0x3f;
		try {
			Process p=Runtime.getRuntime().exec("i2cset -y 0 0x0c " + data1 + " " + data2);
			while(p.isAlive()){}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public boolean autofocus() {
		double maxLaplacianMean = 0;
		int focalDistance = 0;
		BufferedImage image;
		double lm;
		double lastMean = 0;
		int decCount = 0;
		// The sweep stops when setFocus fails or after five consecutive falling scores; for
		// example, scores 10, 12, 11, 10, 9, 8, 7 stop at the seventh position and keep the
		// position that scored 12.
		for (int i = autofocusMin; i <= autofocusMax; i += autofocusStep) {
			if (setFocus(i))
			{
				image = this.getImage();
				lm = laplacianMean(image);
				if (lm > maxLaplacianMean) {
					maxLaplacianMean = lm;
					focalDistance = i;
				}
				if (lastMean > lm) {
					decCount++;
				} else
					decCount = 0;
				lastMean = lm;
				if (decCount == 5)
					break;
			}else
				break;
		}
		// If no score exceeds 0, focalDistance stays 0 and the lens is set to position 0
		// regardless of autofocusMin.
		return setFocus(focalDistance);
	}

	/**
	 * Byte-backed rasters are read as 4 bytes per pixel in A, B, G, R order when an alpha raster
	 * exists, or else as 3 bytes in B, G, R order, and are repacked as ARGB ints; int-backed
	 * rasters go through getRGB, and any other buffer type yields null.
	 */
	private static int[] getARGBPixels(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (image.getRaster().getDataBuffer() instanceof DataBufferByte) {
			byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			boolean hasAlphaChannel = (image.getAlphaRaster() != null);

			int[] result = new int[height * width];
			if (hasAlphaChannel) {
				final int pixelLength = 4;
				int inx = 0;
				for (int pixel = 0; pixel < pixels.length; pixel += pixelLength) {
					int argb = 0;
					argb += (((int) pixels[pixel] & 0xff) << 24); // alpha
					argb += ((int) pixels[pixel + 1] & 0xff); // blue
					argb += (((int) pixels[pixel + 2] & 0xff) << 8); // green
					argb += (((int) pixels[pixel + 3] & 0xff) << 16); // red
					result[inx] = argb;
					inx++;
				}
			} else {
				final int pixelLength = 3;
				int inx = 0;
				for (int pixel = 0; pixel < pixels.length; pixel += pixelLength) {
					int argb = 0;
					argb += -16777216; // 255 alpha
					argb += ((int) pixels[pixel] & 0xff); // blue
					argb += (((int) pixels[pixel + 1] & 0xff) << 8); // green
					argb += (((int) pixels[pixel + 2] & 0xff) << 16); // red
					result[inx] = argb;
					inx++;
				}
			}
			return result;
		} else if (image.getRaster().getDataBuffer() instanceof DataBufferInt) {
			return image.getRGB(0, 0, width, height, null, 0, width);
		} else {
			return null;
		}
	}

	private static int getARGB(int alpha,int red,int green,int blue) {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * The divisor is (int)(1/coeff), so coeff 0.25 divides responses by 4; coeff must be positive
	 * and at most 1 for the divisor to be at least 1.
	 */
	private static BufferedImage laplace(BufferedImage image,double coeff) {
		image = GraphicsIO.scaleImageByInterpolation(image, 0.125);
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] argbPixels = getARGBPixels(image);
		int[] res = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
		int gray[] = new int[argbPixels.length];
		for (int i = 0; i < argbPixels.length; i++) {
			gray[i] = (GraphicsIO.getRed(argbPixels[i]) + GraphicsIO.getGreen(argbPixels[i]) + GraphicsIO.getBlue(argbPixels[i])) / 3;
		}
		int[][] mat = { { -1, -1, -1 }, { -1, 8, -1 }, { -1, -1, -1 } };
		int val=(int)(1.0/coeff);
		// Border rows and columns are skipped, so they keep their zero value in result.
		for (int i = 1; i < h - 1; i++) {
			for (int j = 1; j < w - 1; j++) {
				int gVal = 0;
				for (int y = 0; y < 3; y++) {
					int yPos = y - 1 + i;
					for (int x = 0; x < 3; x++) {
						int xPos = x - 1 + j;
						int pos = yPos * w + xPos;
						gVal += gray[pos]*mat[y][x];
					}
				}
				int pos = i*w+j;
				gVal /= val;
				if (gVal > 255)
					gVal = 255;
				if (gVal < 0)
					gVal = 0;
				int v = Math.round(gVal);
				res[pos] = getARGB(255, v, v, v);
			}
		}
		return result;
	}

	/**
	 * Returns the mean clamped Laplacian response of the frame after it is downscaled to one
	 * eighth; a higher value means more edge contrast, which autofocus treats as sharper.
	 */
	private static double laplacianMean(BufferedImage image) {
		image = GraphicsIO.scaleImageByInterpolation(image, 0.125);
		int w = image.getWidth();
		int h = image.getHeight();
		int[] argbPixels = getARGBPixels(image);
		int gray[] = new int[argbPixels.length];
		for (int i = 0; i < argbPixels.length; i++) {
			gray[i] = (GraphicsIO.getRed(argbPixels[i]) + GraphicsIO.getGreen(argbPixels[i]) + GraphicsIO.getBlue(argbPixels[i])) / 3;
		}
		int[][] mat = { { -1, -1, -1 }, { -1, 8, -1 }, { -1, -1, -1 } };
		double r=0;
		// The sum covers only interior pixels but is divided by all w*h pixels; for example, an
		// 8x8 image sums 36 values and divides by 64.
		double count = w*h;
		for (int i = 1; i < h - 1; i++) {
			for (int j = 1; j < w - 1; j++) {
				int gVal = 0;
				for (int y = 0; y < 3; y++) {
					int yPos = y - 1 + i;
					for (int x = 0; x < 3; x++) {
						int xPos = x - 1 + j;
						int pos = yPos * w + xPos;
						gVal += gray[pos]*mat[y][x];
					}
				}
				// Clamping to 0..255 discards negative responses, so only one side of each edge
				// adds to the score.
				if (gVal > 255)
					gVal = 255;
				if (gVal < 0)
					gVal = 0;
				int v = Math.round(gVal);
				r+=v/count;
			}
		}
		return r;
	}

	/**
	 * Opens a capture pipeline and prints getFPS once a second until an exception ends the loop.
	 */
	public static void main(String[] args) {
		try {
			ObraroGStreamerCamera cam = new ObraroGStreamerCamera();
			cam.openCamera("autovideosrc ! videoconvert ! videorate ! capsfilter caps=video/x-raw,width=1920,height=1080,framerate=30/1");
			while (true) {
				System.out.println(cam.getFPS());
				Thread.sleep(1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
