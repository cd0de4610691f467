/*
 * Stand-in for the servers that obraro.test.SocketTest and obraro.test.SocketClientTestTeknofest call:
 * on 127.0.0.1:4444 an echo server, answering each request with what it got;
 * on 127.0.0.1:65432 the object-detection server, which reads a picture to the end of the request and answers one
 * line with its size, "<width>x<height>". Each answers, then closes the connection.
 *
 * java stubs/TestServers.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.UnaryOperator;
import javax.imageio.ImageIO;

public class TestServers {

	static void serve(int port, UnaryOperator<byte[]> answer) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(answer.apply(socket.getInputStream().readAllBytes()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static void main(String[] args) throws IOException {
		serve(4444, request -> request);
		serve(65432, request -> {
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(request));
				return (image == null ? "not a picture\n" : image.getWidth() + "x" + image.getHeight() + "\n").getBytes();
			} catch (IOException e) {
				return (e + "\n").getBytes();
			}
		});
		System.out.println("listening on 4444 and 65432");
	}
}
