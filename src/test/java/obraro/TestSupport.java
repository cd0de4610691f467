package obraro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import obraro.io.net.SocketActionListener;
import obraro.io.net.SocketReceivingEventArgument;

public class TestSupport {

	/** A SocketActionListener that only answers dataReceived. */
	public static abstract class Listener implements SocketActionListener {
		public void serverStarted(ServerSocket source) {
		}

		public void dataSent(Socket source, String data) {
		}

		public void dataSent(Socket source, byte[] data) {
		}

		public void dataSending(Socket source, String data) {
		}

		public void dataSending(Socket source, byte[] data) {
		}

		public void dataReceiving(SocketReceivingEventArgument source) {
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs Debian's ffmpeg with the arguments and waits for it. */
	public static void ffmpeg(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
		command.addAll(Arrays.asList(args));
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("ffmpeg failed: " + command);
	}

	/** Starts java with the test's class path and the arguments, its output on this process's output. */
	public static Process java(File directory, String... args) throws IOException {
		return javaCommand(args).directory(directory).inheritIO().start();
	}

	/** @return java with the test's class path and the arguments, not yet started */
	public static ProcessBuilder javaCommand(String... args) {
		List<String> command = new ArrayList<String>(
				Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	/** @return whether the condition came true within the time */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	public static void assertSize(int width, int height, BufferedImage image) {
		org.junit.Assert.assertEquals(width, image.getWidth());
		org.junit.Assert.assertEquals(height, image.getHeight());
	}

	public static BufferedImage picture(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** @return whether a window titled to match the pattern shows a picture of that size within the time */
	public static boolean windowShows(String titlePattern, int width, int height, long millis) throws InterruptedException {
		return waitFor(() -> {
			for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
				if (frame.isVisible() && String.valueOf(frame.getTitle()).matches(titlePattern) && frame instanceof JFrame
						&& ((JFrame) frame).getContentPane().getWidth() == width
						&& ((JFrame) frame).getContentPane().getHeight() == height)
					return true;
			}
			return false;
		}, millis);
	}

}
