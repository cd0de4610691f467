/*
 * Exercises SocketManager as server and client on loopback ports. In the first test, listeners on
 * a SocketManager server answer byte arrays. In the second, a raw ServerSocket sends back a reply
 * with a bad size field. In the third, a port with no listener tests a failed connect. Each client
 * sends, closes its connection, and then reads what it received.
 */
package obraro.io.net;

import static obraro.TestSupport.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obraro.TestSupport.Listener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketManagerTest {

	@Test(timeout = 30000)
	public void aListenerThatThrowsStopsNeitherTheServerNorTheOthersAnswer() throws Exception {
		int port = freePort();
		SocketManager server = new SocketManager();
		server.setAddSizeInfo(true);
		// This listener throws on every message. The next one must still answer, and the server
		// must keep serving, which the loop checks by connecting twice.
		server.server.socketActions.add(new Listener() {
			public byte[] dataReceived(Socket source, byte[] data) {
				throw new IllegalStateException("not ready");
			}
		});
		server.server.socketActions.add(new Listener() {
			public byte[] dataReceived(Socket source, byte[] data) {
				// Swaps the two bytes so that the reply differs from the request.
				return new byte[] { data[1], data[0] };
			}
		});
		server.startServer(port);
		for (int i = 0; i < 2; i++) {
			SocketManager client = new SocketManager("127.0.0.1", port, true);
			assertTrue(client.sendData(new byte[] { 1, 2 }, true));
			client.closeConnection();
			assertArrayEquals(new byte[] { 2, 1 }, client.getReceivedData());
		}
	}

	@Test(timeout = 30000)
	public void anAnswerOfNegativeSizeIsNoAnswer() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					// Reads five bytes: the four-byte size field and the single data byte,
					// matching the layout of the reply written next.
					socket.getInputStream().readNBytes(5);
					// A size field of all 0xFF bytes reads as -1 as a signed int, so the data byte
					// 7 must be ignored and nothing recorded as received.
					socket.getOutputStream().write(new byte[] { -1, -1, -1, -1, 7 });
				} catch (IOException e) {
				}
			}).start();
			SocketManager client = new SocketManager("127.0.0.1", server.getLocalPort(), true);
			assertTrue(client.sendData(new byte[] { 1 }, true));
			client.closeConnection();
			assertNull(client.getReceivedData());
		}
	}

	@Test
	public void sendingToAPortWhereNobodyListensFails() throws Exception {
		// Nothing listens on the port that freePort returns, so sendData must return false and
		// nothing must be received.
		SocketManager client = new SocketManager("127.0.0.1", freePort());
		assertFalse(client.sendData(new byte[] { 1 }, true));
		client.closeConnection();
		assertNull(client.getReceivedData());
	}

}
