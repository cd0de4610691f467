/*
 * Loads the OpenCV native library, opens camera device 0 with a capture API whose Videoio constant
 * name comes from camera.ini, then reads 150 frames and shows each. Each frame's Mat bytes are
 * copied straight into a BufferedImage whose type matches the channel count.
 */
package obraro.test;

import obraro.io.IniFileManager;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public class OpenCVCamTest {

	/**
	 * One channel maps to 8-bit gray and three to 3-byte BGR, matching OpenCV's default channel
	 * order; any other count leaves type 0, which the BufferedImage constructor rejects with
	 * IllegalArgumentException.
	 */
	static BufferedImage getSpace(Mat mat) {
		int type = 0;
		if (mat.channels() == 1) {
			type = BufferedImage.TYPE_BYTE_GRAY;
		} else if (mat.channels() == 3) {
			type = BufferedImage.TYPE_3BYTE_BGR;
		}
		int w = mat.cols();
		int h = mat.rows();
		return new BufferedImage(w, h, type);
	}

	/**
	 * The Mat bytes are copied into the raster's own backing array, which works because both are
	 * row-major and interleaved; a 640×480 BGR frame fills 921,600 bytes.
	 */
	static BufferedImage getImage(Mat mat) {
		BufferedImage img = getSpace(mat);
		final WritableRaster raster = img.getRaster();
		final DataBufferByte dataBuffer = (DataBufferByte) raster
				.getDataBuffer();
		byte[] data = dataBuffer.getData();
		mat.get(0, 0, data);
		return img;
	}

	public static void main(String[] args) throws IllegalArgumentException,
			IllegalAccessException, NoSuchFieldException, SecurityException,
			IOException {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		IniFileManager ifm = new IniFileManager("camera.ini");
		ifm.readIni();
		VideoCapture videoCap = new VideoCapture();
		System.out.println("lib begin...");

		videoCap.set(Videoio.CAP_PROP_FPS, 15);
		
		videoCap.set(Videoio.CAP_PROP_AUTO_EXPOSURE, 1);
		videoCap.set(Videoio.CAP_PROP_AUTOFOCUS, 1);
		// The Api value is a field name such as CAP_DSHOW, looked up by reflection as a static int
		// on Videoio; an unknown name throws NoSuchFieldException, which main declares.
		videoCap.open(0, Videoio.class.getDeclaredField(ifm.getValue("Api")).getInt(null));
		System.out.println(videoCap.getBackendName());
		
		System.out.println("camera is opened...");
		for (int i = 0; i < 150; i++) {
			// A fresh Mat is used for each read, so no frame data carries over between iterations.
			Mat image = new Mat();
			System.out.println(i);
			videoCap.read(image);
			DataVisualizer.showImage(getImage(image));
		}
		videoCap.release();
	}
}
