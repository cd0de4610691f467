/*
 * Receives images pushed over a socket. openCamera parses the first command element as a port and
 * starts a SocketManager server whose listener stores each received byte array. getImage decodes
 * the most recent bytes with GraphicsIO, or returns null until data has arrived.
 */
package obraro.camera;

import obraro.drawing.GraphicsIO;
import obraro.io.net.SocketActionListener;
import obraro.io.net.SocketManager;
import obraro.io.net.SocketReceivingEventArgument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketCamera extends Camera {

	protected SocketManager sm = null;
	protected byte[] imageBytes = null;

	@Override
	public void finalizeProcess() {

	}

	@Override
	public void openCamera(String[] command) throws IOException {

		int port = Integer.parseInt(command[0]);
		sm = new SocketManager();
		sm.server.socketActions.add(new SocketActionListener() {
			public void dataSent(Socket source, String data) {

			}

			public void dataSent(Socket source, byte[] data) {

			}

			public void dataSending(Socket source, String data) {

			}

			public void dataSending(Socket source, byte[] data) {

			}

			public void serverStarted(ServerSocket source) {
				System.out.println("Server started!!!");

			}

			public void dataReceiving(SocketReceivingEventArgument source) {
			}

			public byte[] dataReceived(Socket source, byte[] data) {
				try {
					// Null payloads are skipped, so the last non-null frame stays in place.
					if (data != null)
						synchronized (data) {
							imageBytes = data;
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		sm.startServer(port);
	}

	@Override
	public BufferedImage getImage() throws Exception {
		BufferedImage res = null;
		Thread.yield();
		// Every call decodes the stored bytes again, so repeated calls with no new data return
		// separate images built from the same bytes.
		if (imageBytes != null)
			res = GraphicsIO.getImage(imageBytes);

		return res;
	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		return getImage();
	}

}
