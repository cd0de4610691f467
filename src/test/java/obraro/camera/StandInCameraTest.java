package obraro.camera;

import static obraro.TestSupport.freePort;
import static obraro.TestSupport.assertSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The cameras of devices and capture helpers that this machine lacks, through their stand-ins: stubs/raspistill
 * (linked into /usr/local/bin), fswebcam's test source and the helpers under stubs/lib/x86/win, which the cameras
 * find under the working directory.
 */
public class StandInCameraTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void workInStubs() {
		// Set once for the whole class, and every test relies on it; it also stays set for any
		// later test class run in the same JVM.
		System.setProperty("user.dir", new File("stubs").getAbsolutePath());
	}

	@Test(timeout = 60000)
	public void piCameraReadsTheJpegOfRaspistillAndFinalizesMoreThanOnce() throws Exception {
		PiCamera camera = new PiCamera();
		assertSize(320, 240, camera.getImage("-w 320 -h 240 -e jpg -o -"));
		// The second call checks that finalizing again after the process has been ended does not
		// throw.
		camera.finalizeProcess();
		camera.finalizeProcess();
	}

	@Test(timeout = 60000)
	public void fsWebCameraReadsThePictureOfFswebcam() throws Exception {
		FsWebCamera camera = new FsWebCamera();
		assertSize(320, 240, camera.getImage("-d test -r 320x240"));
		// Deletes the picture file left under stubs by the capture.
		new File("stubs/image.jpg").delete();
	}

	private static void signal(Process process, String signal) throws Exception {
		// Sends the signal through the shell's kill, using the child's pid; waitFor makes the
		// caller wait until kill has exited before it goes on.
		new ProcessBuilder("sh", "-c", "kill -" + signal + " " + process.pid()).inheritIO().start().waitFor();
	}

	@Test(timeout = 60000)
	public void directCaptureCameraReadsPicturesInMemoryAndFromAFileAndNoneWithoutAReplyInTimeAndLateRepliesInTurn() throws Exception {
		ObraroDirectCaptureCamera camera = new ObraroDirectCaptureCamera();
		// A long timeout for the reads that must succeed; it is set to zero only for the reads
		// that must fail.
		camera.captureTimeout = 5000000000L;
		camera.openCamera("");
		assertSize(640, 480, camera.getImage(""));
		assertEquals("RUNNING", camera.getStatus());
		camera.runInMemory = false;
		camera.fileName = new File(folder.getRoot(), "frame.jpg").getPath();
		assertSize(640, 480, camera.getImage(""));
		assertTrue(new File(camera.fileName).isFile());
		// With the helper suspended and a zero timeout, neither of the next two reads gets a
		// reply, so both return null while their requests stay pending in the helper.
		signal(camera.process, "STOP");
		camera.captureTimeout = 0;
		assertNull(camera.getImage(""));
		assertNull(camera.getImage(""));
		signal(camera.process, "CONT");
		// Gives the resumed helper time to send its late replies; the next two reads take those
		// replies in turn, and processResult then reports four captures: the two earlier reads
		// plus the two that timed out.
		Thread.sleep(1000);
		camera.captureTimeout = 5000000000L;
		camera.getImage("");
		camera.getImage("");
		assertEquals("CAPTURED 4", camera.processResult);
		camera.finalizeProcess();
	}

	@Test(timeout = 60000)
	public void idsCameraCountsTheFramesThatItReadsAndReadsNoneWithoutAReplyInTimeAndLateRepliesInTurn() throws Exception {
		ObraroIDSCamera camera = new ObraroIDSCamera();
		camera.captureTimeout = 5000000000L;
		camera.openCamera();
		assertSize(640, 480, camera.getImage(""));
		assertSize(640, 480, camera.getImage(""));
		assertEquals(2, camera.frameCount);
		assertEquals("RUNNING", camera.getStatus());
		signal(camera.process, "STOP");
		camera.captureTimeout = 0;
		assertNull(camera.getImage(""));
		assertNull(camera.getImage(""));
		signal(camera.process, "CONT");
		Thread.sleep(1000);
		camera.captureTimeout = 5000000000L;
		assertSize(640, 480, camera.getImage(""));
		assertSize(640, 480, camera.getImage(""));
		// The null reads add nothing to frameCount, so the two earlier reads plus these two give
		// four.
		assertEquals(4, camera.frameCount);
		camera.finalizeProcess();
	}

	@Test(timeout = 60000)
	public void idsSocketCameraReadsPicturesAndSetsAttributesOnThePortOfItsArguments() throws Exception {
		ObraroIDSSocketCamera camera = new ObraroIDSSocketCamera();
		int port = freePort();
		// The arguments come as key/value pairs, and the PORT pair must set the port field.
		camera.openCamera(new String[] { "PORT", "" + port });
		assertEquals(port, camera.port);
		assertSize(640, 480, camera.getImage(""));
		// Both ways of setting attributes must report success on the same connection.
		assertTrue(camera.setAttributes("EXPOSURE 10"));
		assertTrue(camera.setAttributesInstantly("GAIN 2"));
		camera.finalizeProcess();
	}

}
