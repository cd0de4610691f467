/*
 * Copies each frame an AppSink delivers, both regular samples and the preroll, into a new RGB
 * image and passes it to frameGrabbed, which subclasses implement. Width and height come from the
 * first structure of the sample's caps.
 */
package obraro.camera.gstreamer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteOrder;

import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;

/*
 * Turns the BGRx (little-endian) or xRGB (big-endian) samples of an AppSink into RGB images.
 */
public abstract class AppSinkListener implements AppSink.NEW_SAMPLE, AppSink.NEW_PREROLL {

	public abstract void frameGrabbed(BufferedImage frame);

	@Override
	public FlowReturn newSample(AppSink elem) {
		return grab(elem.pullSample());
	}

	@Override
	public FlowReturn newPreroll(AppSink elem) {
		return grab(elem.pullPreroll());
	}

	private FlowReturn grab(Sample sample) {
		Structure structure = sample.getCaps().getStructure(0);
		int width = structure.getInteger("width");
		int height = structure.getInteger("height");
		Buffer buffer = sample.getBuffer();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// Reading the mapped bytes as ints in native order puts both BGRx on little-endian and
		// xRGB on big-endian at 0x00RRGGBB, the layout TYPE_INT_RGB stores. The buffer must hold
		// width*height ints, or get throws.
		buffer.map(false).order(ByteOrder.nativeOrder()).asIntBuffer().get(pixels);
		buffer.unmap();
		// The sample is disposed before the callback, so frameGrabbed only ever receives the
		// copied image.
		sample.dispose();
		frameGrabbed(image);
		return FlowReturn.OK;
	}

}
