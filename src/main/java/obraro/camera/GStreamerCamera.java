/*
 * Pulls frames from a GStreamer pipeline built from a launch description into an AppSink. It keeps
 * the newest frame for getImage, shows it, and forwards frames to a list of network addresses.
 * openCamera configures the sink with native-order 32-bit raw caps, then builds and plays the
 * pipeline on a background thread while the caller sleeps two seconds. The default listener counts
 * frames for getFPS. When no send is in progress, it encodes the frame with CameraCommunication
 * and sends it to each address from a new thread.
 */
package obraro.camera;

import obraro.camera.adapters.CameraAddressContainer;
import obraro.camera.adapters.CameraCommunication;
import obraro.camera.gstreamer.AppSinkListener;
import obraro.io.net.SocketManager;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import org.freedesktop.gstreamer.Bin;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.Pipeline;
import org.freedesktop.gstreamer.elements.AppSink;

public class GStreamerCamera extends Camera {

	private BufferedImage image = null;
	protected long sequence;
	protected long beginTime;
	AppSink videoSink = null;
	private boolean sync = false;
	private Pipeline pipe;
	private final LinkedList<CameraAddressContainer> addressList = new LinkedList<CameraAddressContainer>();
	/**
	 * Array snapshot of addressList, rebuilt after every change. The sending thread can therefore
	 * loop over a fixed array while the list is edited.
	 */
	private CameraAddressContainer[] addressArray;

	public void setAddresses(CameraAddressContainer... list) {
		for (CameraAddressContainer cameraAddressContainer : list) {
			addressList.add(cameraAddressContainer);
		}
		addressArray = addressList.toArray(new CameraAddressContainer[] {});
	}

	public void clearAddressList() {
		addressList.clear();
		addressArray = null;
		System.gc();
	}

	public void removeAddress(String ip) {
		int index = -1;
		for (int i = 0; i < addressArray.length; i++) {
			if (addressArray[i].ip.equals(ip)) {
				index = i;
				break;
			}
		}
		addressList.remove(index);
		addressArray = addressList.toArray(new CameraAddressContainer[] {});
	}

	public void addAddress(CameraAddressContainer container) {
		addressList.add(container);
		addressArray = addressList.toArray(new CameraAddressContainer[] {});
	}

	/**
	 * Divides the frames counted since the last play() by the elapsed seconds. For example, 300
	 * frames over 10000 ms gives 30.0.
	 */
	public float getFPS() {
		float sec = System.currentTimeMillis() - beginTime;
		sec /= 1000;
		return sequence / sec;
	}

	private boolean isIdle = true;

	AppSinkListener listener = new AppSinkListener() {
		@Override
		public void frameGrabbed(BufferedImage frame) {
			
			final long time = System.currentTimeMillis();
			++sequence;
			Thread.yield();
				

			// Reads the array reference once, so a rebuild during the send does not change which
			// addresses this frame goes to.
			final CameraAddressContainer[] addresses = addressArray;
			// isIdle lets only one send thread run at a time. Frames that arrive while it runs are
			// still stored and shown but are not sent.
			if (addresses != null && isIdle) {
				isIdle = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Thread.yield();

						CameraCommunication cc = new CameraCommunication();
						cc.setHeader((byte) 0, time);
						cc.addImage(frame);
						byte[] data = cc.encapsulate();
						for (CameraAddressContainer container : addresses) {
							try {
								// A failure on one address is swallowed so that the remaining
								// addresses still receive the frame.
								sendData(container.ip, container.port, data, false);
							} catch (Exception e) {
	
							}
						}
						isIdle = true;
					}
				}).start();

			}
			image = frame;
			DataVisualizer.showImage(image);
			System.gc();

		}
		
	};

	public void setListener(AppSinkListener listener) {
		this.listener = listener;
	}

	@Override
	public BufferedImage getImage() {
		Thread.yield();
		return image;
	}

	public void pause() {
		pipe.pause();

	}

	public void play() {
		sequence = 0;
		beginTime = System.currentTimeMillis();
		pipe.play();
	}

	public void stop() {
		pipe.stop();
	}

	public void openCamera() {
		openCamera("autovideosrc ! videoconvert ! capsfilter caps=video/x-raw,width=1920,height=1080");
	}

	public boolean isSync() {
		return sync;
	}

	/**
	 * Takes effect only once a sink and a pipeline exist; otherwise the field is left unchanged.
	 * The pipeline is stopped, sync is set, and play() restarts it, which also resets the FPS
	 * counters.
	 */
	public void setSync(boolean sync) {
		if (videoSink != null && pipe != null) {

			stop();
			videoSink.set("sync", sync);
			this.sync = sync;
			play();
		}
	}

	@Override
	public void openCamera(String command) {
		Gst.init();
		videoSink = new AppSink("ObraroGstDriver");
		videoSink.set("emit-signals", true);
		videoSink.set("sync", sync);
		videoSink.connect((AppSink.NEW_SAMPLE) listener);
		videoSink.connect((AppSink.NEW_PREROLL) listener);
		StringBuilder caps = new StringBuilder("video/x-raw,pixel-aspect-ratio=1/1,");
		// Chooses the raw pixel format by native byte order: BGRx on little-endian machines, xRGB
		// otherwise.
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
			caps.append("format=BGRx");
		else
			caps.append("format=xRGB");
		videoSink.setCaps(new Caps(caps.toString()));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Parsing with ghost pads lets the bin link directly to the sink. Any previous
				// pipeline is stopped before being replaced, and play() resets the frame counters.
				Bin bin = Gst.parseBinFromDescription(command, true);
				if (pipe != null)
					pipe.stop();
				pipe = new Pipeline();
				pipe.addMany(new Element[] { bin, videoSink });
				Pipeline.linkMany(new Element[] { bin, videoSink });
				play();
			}
		}).start();
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens a connection to ip and port with a size prefix on the data, sends it, closes, and
	 * returns any received bytes. On failure the error is printed and null is returned.
	 */
	private static byte[] sendData(String ip, int port, byte[] data, boolean waitForResponse) {
		SocketManager sm = new SocketManager(ip, port);
		sm.setAddSizeInfo(true);
		byte[] res = null;
		try {
			sm.sendData(data, waitForResponse);
			sm.closeConnection();
			res = sm.getReceivedData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void main(String[] args) throws InterruptedException {
		GStreamerCamera cam = new GStreamerCamera();
		cam.openCamera();
	}

	@Override
	public void finalizeProcess() {

	}

	@Override
	public void openCamera(String[] command) throws IOException {
		openCamera(String.join(" ", command));
	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		return getImage();
	}

}
