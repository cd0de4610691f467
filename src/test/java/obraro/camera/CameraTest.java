/*
 * JUnit tests that drive each camera source end to end against inputs the test makes itself. The
 * inputs are picture files in a temporary folder, GStreamer test patterns, a video and an MJPEG
 * stream made by the ffmpeg program, and TCP senders and receivers. Frames come either straight
 * from getImage or through capture, which runs a ConcurrentCamera on the test thread. Tests with
 * timeouts depend on real time.
 */
package obraro.camera;

import static obraro.TestSupport.assertSize;
import static obraro.TestSupport.ffmpeg;
import static obraro.TestSupport.freePort;
import static obraro.TestSupport.picture;
import static obraro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import obraro.TestSupport.Listener;
import obraro.camera.adapters.CameraAddressContainer;
import obraro.camera.adapters.CameraCommunication;
import obraro.drawing.GraphicsIO;
import obraro.io.net.SocketManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CameraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static BufferedImage capture(Camera camera, String command) {
		// A one-party barrier has no other camera to wait for, so calling run directly captures on
		// the test thread.
		ConcurrentCamera concurrentCamera = new ConcurrentCamera(new CyclicBarrier(1));
		concurrentCamera.setCamera(camera);
		concurrentCamera.setCameraCommand(command);
		concurrentCamera.run();
		return concurrentCamera.getImage();
	}

	@Test
	public void virtualCameraGivesTheFolderInNumericOrderThenStartsAgain() throws Exception {
		// Files are written as 10, 2, 1, so text order (1, 10, 2) differs from numeric order. The
		// expected widths 1, 2, 10, 1 check numeric order and the wrap back to the start.
		for (int width : new int[] { 10, 2, 1 })
			ImageIO.write(picture(width, 4, Color.RED), "png", new File(folder.getRoot(), width + ".png"));
		VirtualCamera camera = new VirtualCamera();
		camera.setVirtualDirectory(folder.getRoot().getPath());
		for (int width : new int[] { 1, 2, 10, 1 })
			assertEquals(width, camera.getImage().getWidth());
	}

	@Test
	public void virtualStereoCameraGivesThePairsAfterTheBeginIndexToTheEndIndexInItsDirectoryThenStartsAgain()
			throws Exception {
		// Writes left1..3 and right1..3, each as wide as its index, so a picture's width tells
		// which pair was read.
		for (int width = 1; width <= 3; width++)
			for (String side : new String[] { "left", "right" })
				ImageIO.write(picture(width, 4, Color.RED), "png", new File(folder.getRoot(), side + width + ".png"));
		VirtualStereoCamera camera = new VirtualStereoCamera();
		camera.setImageDirectory(folder.getRoot().getPath());
		camera.setLeftImageAlias("left");
		camera.setRightImageAlias("right");
		camera.setImageType("png");
		camera.setBeginIndex(1);
		camera.setEndIndex(3);
		// With begin 1 and end 3, the expected widths 2, 3, 2 show that reading starts at the pair
		// after the begin index and wraps back there after the end.
		for (int width : new int[] { 2, 3, 2 }) {
			BufferedImage[] pair = camera.getMultipleImage();
			assertEquals(width, pair[0].getWidth());
			assertEquals(width, pair[1].getWidth());
		}
	}

	@Test(timeout = 60000)
	public void gstreamerCameraOpensThePipelineOfTheCommandPartsInRightColours() throws Exception {
		GStreamerCamera camera = new GStreamerCamera();
		// The pipeline goes in as separate parts through the array form of openCamera; the caps
		// filter fixes the size at 320x240.
		camera.openCamera(new String[] { "videotestsrc pattern=red", "! videoconvert",
				"! capsfilter caps=video/x-raw,width=320,height=240" });
		BufferedImage image = capture(camera, "");
		assertSize(320, 240, image);
		// The red pattern must read as 0xff0000 once alpha is masked, so swapped channels in the
		// frame copy would show as 0x0000ff.
		assertEquals(0xff0000, image.getRGB(10, 10) & 0xffffff);
		camera.stop();
	}

	@Test(timeout = 60000)
	public void gstreamerCameraStreamsToTheRegisteredAddressesOnly() throws Exception {
		AtomicInteger[] counts = { new AtomicInteger(), new AtomicInteger() };
		// Two receivers on free ports count the frames that decode to 160x120. They use
		// size-prefixed messages, so the camera's sender must prefix them too.
		int[] ports = { freePort(), freePort() };
		for (int i = 0; i < 2; i++) {
			final AtomicInteger count = counts[i];
			SocketManager receiver = new SocketManager();
			receiver.setAddSizeInfo(true);
			receiver.server.socketActions.add(new Listener() {
				public byte[] dataReceived(Socket source, byte[] data) {
					// decapsulate must give a list whose first container holds the BufferedImage.
					BufferedImage image = (BufferedImage) new CameraCommunication().decapsulate(data).get(0).data;
					if (image.getWidth() == 160 && image.getHeight() == 120)
						count.incrementAndGet();
					return null;
				}
			});
			receiver.startServer(ports[i]);
		}
		GStreamerCamera camera = new GStreamerCamera();
		camera.openCamera("videotestsrc ! videoconvert ! capsfilter caps=video/x-raw,width=160,height=120");
		camera.addAddress(new CameraAddressContainer("127.0.0.2", ports[1]));
		camera.setAddresses(new CameraAddressContainer("127.0.0.1", ports[0]));
		assertTrue(waitFor(() -> counts[0].get() > 2 && counts[1].get() > 2, 10000));
		camera.removeAddress("127.0.0.1");
		// The pause lets frames already in flight arrive before the counts are reset and measured
		// over one second.
		Thread.sleep(500);
		counts[0].set(0);
		counts[1].set(0);
		Thread.sleep(1000);
		assertEquals(0, counts[0].get());
		assertTrue(counts[1].get() > 0);
		camera.clearAddressList();
		Thread.sleep(500);
		counts[1].set(0);
		Thread.sleep(1000);
		assertEquals(0, counts[1].get());
		camera.stop();
	}

	@Test
	public void autofocusStepsTheFocusAndSettlesOnTheSharpestStep() throws Exception {
		final int[] focus = { -1 };
		ObraroGStreamerCamera camera = new ObraroGStreamerCamera() {
			@Override
			public boolean setFocus(int value) {
				focus[0] = value;
				return super.setFocus(value);
			}

			/** A checkerboard whose contrast is highest at focus 300. */
			@Override
			public BufferedImage getImage() {
				// Contrast falls by 1 for each 10 focus units away from 300 and is 0 from 400
				// away: focus 250 gives 35, and 300 gives 40.
				int contrast = Math.max(0, 40 - Math.abs(focus[0] - 300) / 10);
				BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 480; y++)
					for (int x = 0; x < 640; x++) {
						// 64-pixel checker squares around grey 128, so higher contrast means
						// sharper edges.
						int v = 128 + ((x / 64 + y / 64) % 2 == 0 ? contrast : -contrast);
						image.setRGB(x, y, GraphicsIO.getARGB(255, v, v, v));
					}
				return image;
			}
		};
		// The test expects the last focus set to be the peak, 300, so autofocus must end on the
		// best step it found.
		camera.autofocusStep = 50;
		assertTrue(camera.autofocus());
		assertEquals(300, focus[0]);
	}

	@Test
	public void jcodecCameraGivesEachFrameOfTheVideoThenNull() throws Exception {
		String video = new File(folder.getRoot(), "video.mp4").getPath();
		// ffmpeg writes five frames of its test source at 320x240 in yuv420p.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-frames:v", "5", "-pix_fmt", "yuv420p", video);
		JCodecCamera camera = new JCodecCamera();
		// Each call passes the same path and must return the next frame, then null after the
		// fifth, so the camera keeps its place in the file between calls.
		for (int i = 0; i < 5; i++) {
			BufferedImage image = camera.getImage(video);
			assertSize(320, 240, image);
		}
		assertNull(camera.getImage(video));
	}

	@Test(timeout = 60000)
	public void vlcCamTakesASnapshotOnceOrFromAPlayerThatKeepsRunning() throws Exception {
		File file = new File(folder.getRoot(), "picture.png");
		ImageIO.write(picture(320, 240, Color.GREEN), "png", file);
		VlcCam camera = new VlcCam();
		BufferedImage image = camera.getImage(file.getPath());
		assertSize(320, 240, image);
		// Colour is checked loosely: green above 200 and red below 60.
		assertTrue(GraphicsIO.getGreen(image.getRGB(10, 10)) > 200 && GraphicsIO.getRed(image.getRGB(10, 10)) < 60);
		// A single snapshot leaves the player window hidden. With isContinuous, the same window
		// object stays across calls and is visible.
		assertFalse(camera.vlcFrame.isVisible());
		camera.isContinuous = true;
		camera.getImage(file.getPath());
		obraro.tool.Frame frame = camera.vlcFrame;
		assertNotNull(camera.getImage(file.getPath()));
		assertSame(frame, camera.vlcFrame);
		assertTrue(frame.isVisible());
		camera.terminate();
	}

	@Test(timeout = 60000)
	public void socketCameraGivesTheLastPictureSentToIt() throws Exception {
		int port = freePort();
		SocketCamera camera = new SocketCamera();
		// The port is passed as a string command.
		camera.openCamera("" + port);
		for (int width : new int[] { 100, 200 }) {
			// Each picture goes as JPEG bytes on its own connection, ended by the close. waitFor
			// polls capture until the newest width shows, since the test has no signal for when
			// the camera has the picture.
			try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
				out.write(GraphicsIO.getBytes(picture(width, 50, Color.BLUE)));
			}
			assertTrue(waitFor(() -> {
				try {
					return capture(camera, "").getWidth() == width;
				} catch (Exception e) {
					return false;
				}
			}, 5000));
		}
	}

	@Test(timeout = 60000)
	public void mjpegCameraGivesTheNewestPictureOfTheStream() throws Exception {
		int port = freePort();
		String url = "http://127.0.0.1:" + port + "/cam.mjpg";
		// With -listen 1, ffmpeg serves the stream itself in real time (-re). The two-second sleep
		// gives it time to start listening before the camera connects.
		Process server = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"testsrc=size=640x480:rate=10", "-f", "mpjpeg", "-listen", "1", url).inheritIO().start();
		try {
			Thread.sleep(2000);
			ObraroMjpegCamera camera = new ObraroMjpegCamera();
			BufferedImage image = capture(camera, url);
			assertSize(640, 480, image);
		} finally {
			// Destroyed in finally so ffmpeg doesn't outlive a failing test.
			server.destroy();
		}
	}

}
