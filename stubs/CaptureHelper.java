/*
 * Stand-in for the Windows capture helpers lib/x86/win/ObraroDirectCapture.exe (a DirectShow camera) and
 * lib/x86/win/ObraroIDSCapture.exe (an IDS industrial camera), started through the two scripts of those names.
 * It draws its frames, 640x480: colour bars that move with the frame number.
 *
 * java CaptureHelper.java DIRECT <args>: on standard input, CAPTURE -> a line, the JPEG picture in Base64;
 * CAPTURE <file> -> writes the picture to that file, then a line; EXIT -> it ends; any other line -> a line.
 *
 * java CaptureHelper.java IDS <args>: a line when it is ready; on standard input, an empty line ->
 * "<frame count> <JPEG picture in Base64>"; EXIT -> it ends. With the arguments PORT <n> it also listens on
 * 127.0.0.1:n, one request a connection, ended by the client: the single byte 65 -> header 1 and the JPEG picture
 * (header 2 and a message on an error); any other request, an attribute command -> header 1 and "OK".
 * It answers, then closes the connection.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.ImageIO;

public class CaptureHelper {

	static int frameCount = 0;

	static synchronized byte[] frame() throws Exception {
		frameCount++;
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 8; i++) {
			g.setColor(Color.getHSBColor(i / 8f, 1, 1));
			int x = (i * 80 + frameCount * 8) % 640;
			g.fillRect(x, 0, 80, 480);
			g.fillRect(x - 640, 0, 80, 480);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static void serve(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept()) {
				byte[] request = socket.getInputStream().readAllBytes();
				OutputStream out = socket.getOutputStream();
				if (Arrays.equals(request, new byte[] { 65 })) {
					try {
						byte[] picture = frame();
						out.write(1);
						out.write(picture);
					} catch (Exception e) {
						out.write(2);
						out.write(String.valueOf(e).getBytes());
					}
				} else {
					out.write(1);
					out.write("OK".getBytes());
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		boolean direct = args[0].equals("DIRECT");
		for (int i = 1; i < args.length - 1; i++) {
			if (args[i].equalsIgnoreCase("PORT")) {
				int port = Integer.parseInt(args[i + 1]);
				Thread server = new Thread(() -> {
					try {
						serve(port);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				server.setDaemon(true);
				server.start();
			}
		}
		if (!direct)
			System.out.println("READY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.equals("EXIT")) {
			if (direct && line.equals("CAPTURE")) {
				System.out.println(Base64.getEncoder().encodeToString(frame()));
			} else if (direct && line.startsWith("CAPTURE ")) {
				Files.write(Paths.get(line.substring(8)), frame());
				System.out.println("CAPTURED " + frameCount);
			} else if (direct) {
				System.out.println("SET " + line);
			} else if (line.isEmpty()) {
				byte[] picture = frame();
				System.out.println(frameCount + " " + Base64.getEncoder().encodeToString(picture));
			}
		}
	}
}
