/*
 * Wraps a video file as a Camera: a JCodec frame grabber is opened lazily on the first
 * getImage(String) call and reused afterwards, so seek, getFPS and getImage all act on the same
 * stream position.
 */
package obraro.camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

public class JCodecCamera extends Camera {

	FrameGrab grab = null;

	@Override
	public void finalizeProcess() {

	}

	@Override
	public void openCamera(String[] command) throws IOException {
		// Only the first token of the command is used, as the video file path.
		File file = new File(command[0]);
		try {
			grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
		} catch (JCodecException e) {
			e.printStackTrace();
		}
	}

	public double getFPS() {
		// Frames per second is total frames over total duration, e.g. 300 frames over 10.0 seconds
		// gives 30.0.
		return grab.getVideoTrack().getMeta().getTotalFrames() / grab.getVideoTrack().getMeta().getTotalDuration();
	}

	public void seek(double second) {
		try {
			grab.seekToSecondPrecise(second);
		} catch (IOException | JCodecException e) {
			e.printStackTrace();
		}
	}

	@Override
	public BufferedImage getImage() throws Exception {

		Picture picture = grab.getNativeFrame();

		// A null frame is passed back as null rather than converted.
		if (picture != null) {
			return AWTUtil.toBufferedImage(picture);
		} else
			return null;

	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		// Once a grabber exists, later command strings are ignored.
		if (grab == null)
			openCamera(command.split(" "));
		return getImage();
	}

}
