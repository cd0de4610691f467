/*
 * Replays a numbered sequence of stereo image pairs stored on disk as though they came from a live
 * camera. Setters configure the directory, index range, file prefixes, extension and delay. Each
 * getMultipleImage call then advances the shared cursor, pauses, and reads the matching left and
 * right files. The single-image and lifecycle overrides inherited from Camera return null or do
 * nothing.
 */
package obraro.camera;

import obraro.drawing.GraphicsIO;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Paths;

public class VirtualStereoCamera extends Camera {

	private String imageUrl;

	private int beginIndex = 0;
	private int endIndex = 0;

	private int sleepDuration = 50;

	private int cursor = 0;

	private String imageDirectory = "";

	private String rightImageAlias = "r";
	private String leftImageAlias = "l";

	private String imageType = "jpg";

	/**
	 * Returns a two-element array with the left image at index 0 and the right image at index 1.
	 */
	public BufferedImage[] getMultipleImage() throws Exception {
		// The cursor is reset when it lies outside [beginIndex, endIndex) and is incremented
		// before reading, so the indices read run from beginIndex+1 to endIndex; with begin 0 and
		// end 3, calls read 1, 2, 3 and then wrap back to 1.
		if (cursor < beginIndex || cursor >= endIndex) {
			cursor = beginIndex;
		}

		cursor++;

		// Paces the replay by sleepDuration milliseconds per pair.
		Thread.sleep(sleepDuration);

		BufferedImage[] images = new BufferedImage[2];
		// Each file name joins alias, cursor and extension inside imageDirectory, for example
		// l1.jpg.
		images[0] = GraphicsIO.readBufferedImage(Paths.get(imageDirectory, leftImageAlias + cursor
				+ "." + imageType).toString());
		images[1] = GraphicsIO.readBufferedImage(Paths.get(imageDirectory, rightImageAlias + cursor
				+ "." + imageType).toString());

		return images;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getSleepDuration() {
		return sleepDuration;
	}

	public void setSleepDuration(int sleepDuration) {
		this.sleepDuration = sleepDuration;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public String getImageDirectory() {
		return imageDirectory;
	}

	public void setImageDirectory(String imageDirectory) {
		this.imageDirectory = imageDirectory;
	}

	public String getRightImageAlias() {
		return rightImageAlias;
	}

	public void setRightImageAlias(String rightImageAlias) {
		this.rightImageAlias = rightImageAlias;
	}

	public String getLeftImageAlias() {
		return leftImageAlias;
	}

	public void setLeftImageAlias(String leftImageAlias) {
		this.leftImageAlias = leftImageAlias;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	@Override
	public BufferedImage getImage() throws Exception {
		return null;
	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		return null;
	}

	@Override
	public void finalizeProcess() {
	}

	@Override
	public void openCamera(String[] command) throws IOException {
	}

}
