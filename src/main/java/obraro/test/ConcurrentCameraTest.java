/*
 * Command-line check that several cameras capture together. Each argument pair names a Camera
 * subclass, loaded by reflection and opened with its command. Each camera is wrapped in a
 * ConcurrentCamera that runs on its own thread, and all of them share one CyclicBarrier sized to
 * the camera count. The main thread joins each thread in turn, saves and reports its picture and
 * status, then finalises that camera.
 */
package obraro.test;

import obraro.camera.Camera;
import obraro.camera.ConcurrentCamera;
import obraro.drawing.GraphicsIO;

import java.awt.image.BufferedImage;
import java.util.concurrent.CyclicBarrier;

/*
 * Arguments: pairs of a camera class name in obraro.camera and that camera's command.
 * Captures with all cameras at the same moment and saves each picture as <index>_<class name>.png.
 */
public class ConcurrentCameraTest
{
	public static void main(String[] args) throws Exception {
		int count = args.length / 2;
		// Halving drops an odd trailing argument; with no pairs, CyclicBarrier throws, since the
		// number of parties must be positive.
		CyclicBarrier barrier = new CyclicBarrier(count);
		Camera[] cameras = new Camera[count];
		ConcurrentCamera[] concurrentCameras = new ConcurrentCamera[count];
		Thread[] threads = new Thread[count];
		for (int i = 0; i < count; i++) {
			cameras[i] = (Camera) Class.forName("obraro.camera." + args[2 * i]).getDeclaredConstructor().newInstance();
			cameras[i].openCamera(args[2 * i + 1]);
			concurrentCameras[i] = new ConcurrentCamera(barrier);
			concurrentCameras[i].setCamera(cameras[i]);
			concurrentCameras[i].setCameraCommand(args[2 * i + 1]);
			threads[i] = new Thread(concurrentCameras[i]);
			threads[i].start();
		}
		for (int i = 0; i < count; i++) {
			threads[i].join();
			BufferedImage image = concurrentCameras[i].getImage();
			String size = "no picture";
			if (image != null) {
				GraphicsIO.saveImage(image, "png", i + "_" + args[2 * i] + ".png");
				size = image.getWidth() + "x" + image.getHeight();
			}
			System.out.println(args[2 * i] + " status " + concurrentCameras[i].getStatus() + ", " + size);
			cameras[i].finalizeProcess();
		}
		// Ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}
}
