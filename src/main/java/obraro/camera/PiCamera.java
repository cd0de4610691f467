/*
 * Captures a still by running raspistill through sudo and decoding the image it writes to standard
 * output; the default command uses "-o -" for this. The image is read before waiting for the
 * process to exit, and finalizeProcess kills any process still held.
 */
package obraro.camera;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PiCamera extends Camera {

	private Process pr = null;

	@Override
	public BufferedImage getImage() throws IOException {

		return getImage("-w 1920 -h 1080 -e jpg -o -");

	}

	@Override
	public BufferedImage getImage(String command) throws IOException {

		pr = Runtime.getRuntime().exec("sudo raspistill " + command);
		BufferedInputStream bis = new BufferedInputStream(pr.getInputStream());

		BufferedImage image = ImageIO.read(bis);
		bis.close();

		while (pr.isAlive())
			;
		return image;

	}

	@Override
	public void finalizeProcess() {
		if (pr != null)
			pr.destroyForcibly();
		pr = null;
	}

	@Override
	public void openCamera(String[] command) throws IOException {

	}

}
