/*
 * Reads an MJPEG stream through ObraroMjpegAdapter running on its own thread. openCamera takes the
 * URL from the first command element and returns only once the adapter's sequence leaves zero.
 * getImage returns the adapter's current frame and records its sequence.
 */
package obraro.camera;

import obraro.camera.adapters.ObraroMjpegAdapter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

public class ObraroMjpegCamera extends Camera {

	private Thread mainThread = null;
	private ObraroMjpegAdapter mainAdapter = null;
	private String[] command;
	private long sequence = 0;

	@Override
	public void finalizeProcess() {
	}

	@Override
	public void openCamera(String[] command) throws IOException {
		this.command = command;
		mainAdapter = new ObraroMjpegAdapter(new URL(this.command[0]));
		mainThread = new Thread(mainAdapter);
		mainThread.start();
		while (mainAdapter.getSequence() == 0) {
		}
	}

	@Override
	public BufferedImage getImage() throws Exception {
		if (mainThread == null) {
			return null;
		} else {
			sequence = mainAdapter.sequence;
			return mainAdapter.getFrame();
		}
	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		if (mainThread == null || mainAdapter == null) {
			openCamera(command);
		}
		return getImage();
	}

}
