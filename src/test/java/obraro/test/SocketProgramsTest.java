/*
 * Starts stubs/TestServers.java as a separate Java process and waits until something accepts on
 * port 65432. Each socket program's main then runs in this JVM with System.out captured, and the
 * test checks the lines it prints. The servers process lives for the whole class and is destroyed
 * afterwards.
 */
package obraro.test;

import static obraro.TestSupport.java;
import static obraro.TestSupport.picture;
import static obraro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * SocketTest and SocketClientTestTeknofest against the servers of stubs/TestServers.java.
 */
public class SocketProgramsTest {

	private static Process servers;

	@BeforeClass
	public static void startServers() throws Exception {
		servers = java(null, "stubs/TestServers.java");
		// Retries a plain connect until it succeeds or 20 seconds pass; each attempt's socket is
		// closed at once.
		assertTrue(waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 65432)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20000));
	}

	@AfterClass
	public static void stopServers() {
		servers.destroy();
	}

	private interface Program {
		void run() throws Exception;
	}

	private static String[] output(Program program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The buffer's PrintStream flushes on every line, and the finally block restores
		// System.out even when the program throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		// Splits on newline only, so every line the program printed becomes one element.
		return bytes.toString().split("\n");
	}

	@Test(timeout = 30000)
	public void socketTestPrintsTheAnswerOfTheServer() throws Exception {
		String[] lines = output(() -> SocketTest.main(new String[0]));
		// Only the last printed line matters: the server's answer.
		assertEquals("Client request", lines[lines.length - 1]);
	}

	@Test(timeout = 30000)
	public void teknofestClientPrintsTheLineThatTheDetectionServerAnswersToItsPicture() throws Exception {
		// The program reads its picture from this fixed path, so the test writes a 400x300 picture
		// there and deletes it afterwards.
		File file = new File("C:\\Users\\user\\Desktop\\object-detection-deep-learning\\images\\16.png");
		ImageIO.write(picture(400, 300, Color.ORANGE), "png", file);
		try {
			String[] lines = output(() -> SocketClientTestTeknofest.main(new String[0]));
			// The second printed line must give the picture's width and height as the server
			// answers them.
			assertEquals("400x300", lines[1]);
		} finally {
			file.delete();
		}
	}

}
