/*
 * Sends and serves one-message TCP connections. As a server, startServer accepts on a background
 * thread and serves each connection on a new thread. Serving fires dataReceiving, reads one
 * message, asks every listener in server.socketActions for an answer, and writes back the last
 * non-null one. As a client, sendData opens a fresh socket and writes the message, and
 * closeConnection then reads the answer if one was asked for and closes the socket. Both sides
 * must agree on addSizeInfo, or messages are framed differently.
 */
package obraro.io.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/*
 * One message a connection. With addSizeInfo each message goes with its length first (4 bytes, big-endian);
 * without it a request ends where the client shuts its output and an answer where the server closes the connection.
 */
public class SocketManager {

	public static class Server {
		/**
		 * CopyOnWriteArrayList lets listeners be added while serving threads iterate over the
		 * list, without ConcurrentModificationException.
		 */
		public final List<SocketActionListener> socketActions = new CopyOnWriteArrayList<SocketActionListener>();
	}

	public final Server server = new Server();
	public Socket clientSocket = null;
	public InputStream socketInputStream = null;
	private String ip;
	private int port;
	private boolean addSizeInfo = false;
	private boolean waitForResponse = false;
	private byte[] receivedData = null;

	public SocketManager() {
	}

	public SocketManager(String ip, int port) {
		this(ip, port, false);
	}

	public SocketManager(String ip, int port, boolean addSizeInfo) {
		this.ip = ip;
		this.port = port;
		this.addSizeInfo = addSizeInfo;
	}

	public void setAddSizeInfo(boolean addSizeInfo) {
		this.addSizeInfo = addSizeInfo;
	}

	public void startServer(int port) {
		final ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// serverStarted fires on the caller's thread before the accept loop starts.
		fire(l -> l.serverStarted(serverSocket));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop has no exit; an accept error is printed and the next accept is tried.
				while (true) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void serve(Socket socket) {
		// try-with-resources closes the socket after any answer is written; without size info,
		// that close is what ends the answer for the client.
		try (Socket s = socket) {
			fire(l -> l.dataReceiving(new SocketReceivingEventArgument(s)));
			byte[] data = read(s.getInputStream());
			byte[] answer = null;
			for (SocketActionListener listener : server.socketActions) {
				// Every listener is asked, even after one has answered. A later non-null answer
				// replaces an earlier one, and an exception in one listener doesn't stop the
				// others.
				try {
					byte[] result = listener.dataReceived(s, data);
					if (result != null)
						answer = result;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (answer != null) {
				final byte[] a = answer;
				fire(l -> l.dataSending(s, a));
				write(s.getOutputStream(), a);
				fire(l -> l.dataSent(s, a));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void fire(Consumer<SocketActionListener> event) {
		for (SocketActionListener listener : server.socketActions) {
			try {
				event.accept(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private byte[] read(InputStream in) throws IOException {
		if (!addSizeInfo)
			return in.readAllBytes();
		DataInputStream dis = new DataInputStream(in);
		int size = dis.readInt();
		if (size < 0)
			throw new IOException("Invalid message size: " + size);
		// readNBytes returns fewer bytes only at end of stream, which becomes EOFException: a
		// header of 10 followed by 6 bytes and a close fails.
		byte[] data = dis.readNBytes(size);
		if (data.length < size)
			throw new EOFException();
		return data;
	}

	private void write(OutputStream out, byte[] data) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		if (addSizeInfo)
			dos.writeInt(data.length);
		dos.write(data);
		dos.flush();
	}

	/**
	 * Sends the data as one message. The answer, if waitForResponse, is read at closeConnection() from what is left of
	 * socketInputStream.
	 * 
	 * @return whether the data was sent
	 */
	public boolean sendData(byte[] data, boolean waitForResponse) {
		this.waitForResponse = waitForResponse;
		// Cleared so that an answer from an earlier send isn't returned for this one.
		receivedData = null;
		try {
			clientSocket = new Socket(ip, port);
			socketInputStream = clientSocket.getInputStream();
			write(clientSocket.getOutputStream(), data);
			if (!addSizeInfo)
				clientSocket.shutdownOutput();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void closeConnection() {
		if (clientSocket == null)
			return;
		try {
			// A read error is swallowed and leaves receivedData null; the socket is closed in
			// either case.
			if (waitForResponse)
				receivedData = read(socketInputStream);
		} catch (IOException e) {
		}
		waitForResponse = false;
		try {
			clientSocket.close();
		} catch (IOException e) {
		}
	}

	public byte[] getReceivedData() {
		return receivedData;
	}

	public String getReceivedString() {
		// Decoded with the platform's default charset.
		return receivedData == null ? null : new String(receivedData);
	}

}
