package obraro.test;

import static obraro.TestSupport.ffmpeg;
import static obraro.TestSupport.java;
import static obraro.TestSupport.picture;
import static obraro.TestSupport.windowShows;
import static obraro.TestSupport.assertSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obraro.camera.JCodecCamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The programs that read their input from the working directory, run there on pictures and videos made here.
 */
public class ImageProgramsTest {

	private static final String[] FILES = { "1.jpg", "magara1.jpg", "output_.jpg", "output5.mp4", "ucge_kaynak1.mp4" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void deleteFiles() {
		for (String file : FILES)
			new File(file).delete();
	}

	@Test(timeout = 60000)
	public void petlasGoSavesTheCartoonPictureAndAOneFrameVideo() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "testsrc2=size=320x240", "-frames:v", "1", "magara1.jpg");
		PetlasGO.main(new String[0]);
		assertSize(1920, 1080, ImageIO.read(new File("output_.jpg")));
		JCodecCamera video = new JCodecCamera();
		video.openCamera("output5.mp4");
		assertSize(1920, 1080, video.getImage());
		assertNull(video.getImage());
	}

	@Test(timeout = 60000)
	public void ucgeShowsTheCroppedFramesOfTheVideo() throws Exception {
		ffmpeg("-f", "lavfi", "-i", "color=c=0x303030:s=1280x720:r=10:d=1,drawbox=x=700:y=300:w=80:h=80:color=white:t=fill",
				"-pix_fmt", "yuv420p", "ucge_kaynak1.mp4");
		Ucge.main(new String[0]);
		assertTrue(windowShows("", 1280 - 700, 720 - 240, 10000));
	}

	@Test(timeout = 60000)
	public void scaleTestShowsThePictureAndItTwiceAsWideAndHalfAsHigh() throws Exception {
		ImageIO.write(picture(320, 240, Color.CYAN), "jpg", new File("1.jpg"));
		ScaleTest.main(new String[0]);
		assertTrue(windowShows("", 320, 240, 10000));
		assertTrue(windowShows("", 640, 120, 10000));
	}

	@Test(timeout = 120000)
	public void concurrentCameraTestSavesThePictureOfEachCamera() throws Exception {
		File virtual = new File(folder.getRoot(), "virtual.png");
		ImageIO.write(picture(200, 100, Color.RED), "png", virtual);
		File video = new File(folder.getRoot(), "video.mp4");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "3", "-pix_fmt", "yuv420p", video.getPath());
		Process example = java(folder.getRoot(), ConcurrentCameraTest.class.getName(), "VirtualCamera",
				virtual.getPath(), "PiCamera", "-w 320 -h 240 -e jpg -o -", "JCodecCamera", video.getPath());
		assertEquals(0, example.waitFor());
		assertSize(200, 100, ImageIO.read(new File(folder.getRoot(), "0_VirtualCamera.png")));
		assertSize(320, 240, ImageIO.read(new File(folder.getRoot(), "1_PiCamera.png")));
		assertSize(160, 120, ImageIO.read(new File(folder.getRoot(), "2_JCodecCamera.png")));
	}

}
