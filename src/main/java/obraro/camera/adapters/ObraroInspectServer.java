/*
 * Runs a socket server that decodes incoming camera requests and drives a GStreamer camera with
 * them. startServer attaches a listener whose only active handler passes each received payload to
 * the dataReceived callback and replies with a one-byte array. main installs a callback that
 * decodes the payload with CameraCommunication and maps its header to camera actions. dataReceived
 * must be assigned before any data arrives.
 */
package obraro.camera.adapters;

import obraro.camera.GStreamerCamera;
import obraro.io.net.SocketActionListener;
import obraro.io.net.SocketManager;
import obraro.io.net.SocketReceivingEventArgument;
import obraro.io.net.events.DataReceived;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ObraroInspectServer {

	public DataReceived dataReceived;

	public void startServer(int port) {

		SocketManager sm = new SocketManager();
		sm.setAddSizeInfo(true);
		sm.server.socketActions.add(new SocketActionListener() {

			@Override
			public void serverStarted(ServerSocket source) {
			}

			@Override
			public void dataSent(Socket source, String data) {
			}

			@Override
			public void dataSent(Socket source, byte[] data) {
			}

			@Override
			public void dataSending(Socket source, String data) {
			}

			@Override
			public void dataSending(Socket source, byte[] data) {
			}

			@Override
			public void dataReceiving(SocketReceivingEventArgument source) {
			}

			@Override
			public byte[] dataReceived(Socket source, byte[] data) {
				dataReceived.fire(source, data);
				return new byte[1];
			}

		});

		sm.startServer(port);

	}

	public static void main(String[] args) {

		ObraroInspectServer server = new ObraroInspectServer();

		server.dataReceived = new DataReceived() {

			private final GStreamerCamera camera = new GStreamerCamera();

			@Override
			public Object[] fire(Socket source, byte[] data) {

				CameraCommunication comm = new CameraCommunication();
				List<CameraDataContainer> envelope = comm.decapsulate(data);

				// The header is an ordinal into Request, so a value outside its range throws
				// before any action is taken.
				switch (CameraCommunication.Request.values()[comm.getHeaderType()]) {
				case CloseConnection:
					camera.clearAddressList();
					break;
				case DataRequest:
					// Expects the envelope to carry the host string first and the port integer
					// second.
					camera.addAddress(
							new CameraAddressContainer((String) envelope.get(0).data, (int) envelope.get(1).data));
					break;
				case OpenCamera:
					camera.openCamera((String) envelope.get(0).data);
					break;
				case Play:
					camera.play();
					break;
				case Pause:
					camera.pause();
					break;
				case Stop:
					camera.stop();
					break;
				default:
					break;
				}

				return null;
			}

		};
		// Listens on fixed port 1000.
		server.startServer(1000);

	}

	private void sendData(String ip, int port, byte[] data) {
		sendData(ip, port, data, false);
	}

	/**
	 * Opens a connection for each call, sends with size info and closes it; failures are printed
	 * rather than thrown.
	 */
	private static void sendData(String ip, int port, byte[] data, boolean hasResponse) {

		SocketManager sm = new SocketManager(ip, port);
		sm.setAddSizeInfo(true);

		try {
			sm.sendData(data, hasResponse);
			sm.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
