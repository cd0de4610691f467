/*
 * Base type for picture sources. A subclass opens its device from a command given as words,
 * returns frames through getImage and releases the device in finalizeProcess; callers read status,
 * options and isContinuous.
 */
package obraro.camera;

import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class Camera {

	protected String status = null;
	public String[] options = null;
	public String[] filterOptions = null;
	public boolean isContinuous = false;

	public abstract BufferedImage getImage() throws Exception;

	public abstract BufferedImage getImage(String command) throws Exception;

	public abstract void finalizeProcess();

	public abstract void openCamera(String[] command) throws IOException;

	public void openCamera(String command) throws IOException {
		// Splits on each single space, so two spaces in a row give an empty word, and quoted
		// arguments are not kept together.
		openCamera(command.split(" "));
	}

	public String getStatus() {
		return status;
	}

}
