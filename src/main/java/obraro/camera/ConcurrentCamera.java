/*
 * Runs one camera capture on its own thread and starts it in step with the other parties of a
 * shared CyclicBarrier, so several cameras shoot at about the same moment. A caller sets the
 * camera and command, starts the thread, joins it, and then reads image.
 */
package obraro.camera;

import java.awt.image.BufferedImage;
import java.util.concurrent.CyclicBarrier;

public class ConcurrentCamera implements Runnable {

	final CyclicBarrier barrier;
	private Camera camera;
	private String cameraCommand;
	public BufferedImage image;

	public ConcurrentCamera(CyclicBarrier barrier) {
		super();
		this.barrier = barrier;
	}

	@Override
	public void run() {
		try {
			barrier.await();
			image = null;
			// Retries until the camera returns a non-null image. An exception from await or
			// getImage ends the run, and image keeps whatever was last assigned.
			while(image==null) {
			image = camera.getImage(cameraCommand);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CyclicBarrier getBarrier() {
		return barrier;
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getCameraCommand() {
		return cameraCommand;
	}

	public void setCameraCommand(String cameraCommand) {
		this.cameraCommand = cameraCommand;
	}

	public String getStatus() {
		return camera.getStatus();
	}
	
	

}
