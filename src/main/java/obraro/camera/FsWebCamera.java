/*
 * Captures a still by running fswebcam through sudo, writing to image.jpg under FileManager's
 * current path, and reading that file back with ImageIO. openCamera runs each preset command in
 * order and waits for each to exit. getImage(command) replaces the stored fswebcam arguments for
 * this shot and for later ones.
 */
package obraro.camera;

import obraro.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class FsWebCamera extends Camera {

	@Override
	public BufferedImage getImage(String command) throws IOException {
		this.command = command;
		return getImage();
	}

	public int shotSequenceCount = 1;
	private String command = "-d /dev/video0 -r 1920x1080";
	public String[] preExecutedCommandList = new String[] {};

	@Override
	public BufferedImage getImage() throws IOException {
		String file = FileManager.getCurrentPath("image.jpg");
		Process pr = null;
		// Runs fswebcam shotSequenceCount times and waits for each process to end. Every run
		// overwrites the same file, so only the last shot is read. With a count of 0 no command
		// runs, and the read sees whatever file is already there.
		for (int i = 0; i < shotSequenceCount; i++) {
			pr = Runtime.getRuntime().exec("sudo fswebcam --no-banner " + command + " " + file);
			while (pr.isAlive()) {

			}
		}
		BufferedImage image = ImageIO.read(new File(file));
		return image;
	}

	@Override
	public void finalizeProcess() {

	}

	@Override
	public void openCamera(String[] command) throws IOException {

		Process pr = null;
		for (int i = 0; i < preExecutedCommandList.length; i++) {
			pr = Runtime.getRuntime().exec(preExecutedCommandList[i]);
			while (pr.isAlive()) {

			}
		}

	}

	public int getShotSequenceCount() {
		return shotSequenceCount;
	}

	public void setShotSequenceCount(int shotSequenceCount) {
		this.shotSequenceCount = shotSequenceCount;
	}

	public String[] getPreExecutedCommandList() {
		return preExecutedCommandList;
	}

	public void setPreExecutedCommandList(String[] preExecutedCommandList) {
		this.preExecutedCommandList = preExecutedCommandList;
	}

}
