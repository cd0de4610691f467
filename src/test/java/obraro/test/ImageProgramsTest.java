/*
 * Creates input pictures and videos with ImageIO and ffmpeg under the fixed names the programs
 * read from the working directory. It then runs each program's main and checks the files it writes
 * or the windows it shows. After each test, the After hook deletes every name in FILES, inputs and
 * outputs alike. The concurrent camera test differs: it runs in a temporary folder as a separate
 * Java process and checks the picture saved for each camera named on its command line.
 */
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
import obraro.drawing.GraphicsIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The programs that read their input from the working directory, run there on pictures and videos made here.
 */
public class ImageProgramsTest {

	/**
	 * Every input and output name the tests use in the working directory; a file written under any
	 * other name is not deleted.
	 */
	private static final String[] FILES = { "1.jpg", "magara1.jpg", "output_.jpg", "output5.mp4", "ucge_kaynak1.mp4" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void deleteFiles() {
		for (String file : FILES)
			new File(file).delete();
	}

	/** A grey picture whose upper half and, below it, left column are black. */
	@Test(timeout = 60000)
	public void petlasGoSavesTheCartoonPictureOutliningEdgesOnBothSidesAndAOneFrameVideo() throws Exception {
		BufferedImage picture = picture(320, 240, new Color(130, 130, 130));
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.BLACK);
		// The black upper half makes a horizontal edge at y 120, and the one-pixel black column at
		// x 0 puts an edge on the left border.
		g.fillRect(0, 0, 320, 120);
		g.fillRect(0, 120, 1, 120);
		ImageIO.write(picture, "jpg", new File("magara1.jpg"));
		PetlasGO.main(new String[0]);
		BufferedImage cartoon = ImageIO.read(new File("output_.jpg"));
		// The output is 1920x1080 while the input is 320x240, so the scale is 6 across and 4.5
		// down. The input's edge at y 120 lands near y 540, and the column's edge near x 6.
		assertSize(1920, 1080, cartoon);
		assertTrue("the grey below the edge is drawn darker than the grey away from it",
				GraphicsIO.getRed(cartoon.getRGB(960, 542)) < GraphicsIO.getRed(cartoon.getRGB(960, 600)) - 30);
		assertTrue("so is the grey beside the edge on the border",
				GraphicsIO.getRed(cartoon.getRGB(12, 900)) < GraphicsIO.getRed(cartoon.getRGB(100, 900)) - 30);
		// The video written alongside holds a single frame: the first read returns it and the
		// second returns null.
		JCodecCamera video = new JCodecCamera();
		video.openCamera("output5.mp4");
		assertSize(1920, 1080, video.getImage());
		assertNull(video.getImage());
	}

	/** A grey box that shows in the second of twenty frames: handling for two frames, then idle. */
	@Test(timeout = 60000)
	public void ucgeShowsTheCroppedFramesOfTheVideoCountingHandlingOnlyWhileThereIsMotion() throws Exception {
		// Ten frames a second for two seconds makes twenty frames. The box is enabled only between
		// 0.1 and 0.15 seconds, which covers the second frame alone.
		ffmpeg("-f", "lavfi", "-i", "color=c=0x303030:s=1280x720:r=10:d=2,drawbox=x=600:y=250:w=200:h=200:color=0x909090:t=fill:"
				+ "enable='between(t,0.1,0.15)'", "-pix_fmt", "yuv420p", "ucge_kaynak1.mp4");
		Ucge.main(new String[0]);
		// The window must be 580x480: the frame less 700 across and 240 down.
		assertTrue(windowShows("", 1280 - 700, 720 - 240, 10000));
		BufferedImage shown = new BufferedImage(1280 - 700, 720 - 240, BufferedImage.TYPE_INT_RGB);
		// Paints the content pane of the JFrame whose width matches into the buffer, so that its
		// pixels can be compared.
		for (java.awt.Frame frame : java.awt.Frame.getFrames())
			if (frame instanceof JFrame && ((JFrame) frame).getContentPane().getWidth() == shown.getWidth())
				((JFrame) frame).getContentPane().paint(shown.getGraphics());
		assertTrue(showsText(shown, "Handling:0:0.", 10, 60) || showsText(shown, "Handling:0:1.", 10, 60));
	}

	/** @return whether the picture has the text in green, as Ucge draws it at the point, and nothing else green there */
	private static boolean showsText(BufferedImage shown, String text, int x, int y) {
		// Draws the text in the same font into a blank picture. The comparison runs pixel by pixel
		// over the text's width, from 20 above the baseline to 3 below it. Each pixel must be pure
		// green in both pictures or in neither, and one mismatch fails.
		BufferedImage expected = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = expected.createGraphics();
		g.setColor(Color.GREEN);
		g.setFont(new Font("DIALOG", Font.BOLD, 24));
		g.drawString(text, x, y);
		for (int i = x; i < x + g.getFontMetrics().stringWidth(text); i++)
			for (int j = y - 20; j < y + 4; j++)
				if ((expected.getRGB(i, j) == Color.GREEN.getRGB()) != (shown.getRGB(i, j) == Color.GREEN.getRGB()))
					return false;
		return true;
	}

	@Test(timeout = 60000)
	public void scaleTestShowsThePictureAndItTwiceAsWideAndHalfAsHigh() throws Exception {
		// A cyan 320x240 picture; ScaleTest must open one window at that size and one at 640x120.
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
		// Three frames of ffmpeg's test pattern at 160x120.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "3", "-pix_fmt", "yuv420p", video.getPath());
		// The arguments come as pairs of camera class and input, and the program runs in the
		// temporary folder and must exit with 0.
		Process example = java(folder.getRoot(), ConcurrentCameraTest.class.getName(), "VirtualCamera",
				virtual.getPath(), "PiCamera", "-w 320 -h 240 -e jpg -o -", "JCodecCamera", video.getPath());
		assertEquals(0, example.waitFor());
		// Each picture is named by the camera's position in the arguments and its class, and has
		// the size of that camera's input.
		assertSize(200, 100, ImageIO.read(new File(folder.getRoot(), "0_VirtualCamera.png")));
		assertSize(320, 240, ImageIO.read(new File(folder.getRoot(), "1_PiCamera.png")));
		assertSize(160, 120, ImageIO.read(new File(folder.getRoot(), "2_JCodecCamera.png")));
	}

}
