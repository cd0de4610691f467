/*
 * Runs a socket server on port 1000 whose listener decodes each received byte array as an image
 * and shows it captioned with the current time, the receiving side for frames like those
 * GStreamerAdaptorTest sends. Only serverStarted and dataReceived have bodies; the other callbacks
 * are empty. Both sides enable size info on their SocketManager. A Runnable is also constructed
 * that polls port 1002 with a one-byte request and shows any reply as an image.
 */
package obraro.test;

import obraro.data.DataProcessing;
import obraro.drawing.GraphicsIO;
import obraro.io.net.SocketActionListener;
import obraro.io.net.SocketManager;
import obraro.io.net.SocketReceivingEventArgument;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;

public class GStreamerClientTest
{
	public static void main(String[] args) {
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("client init...");
				
				while (true) {
					synchronized (new Object()) {
							
						// A one-byte payload is sent and the reply bytes, if any, are decoded as
						// an image.
						byte[] data = getResponse("10.100.6.70", 1002, new byte[1]);
						if (data != null) {
							try {
								BufferedImage image = GraphicsIO.getImage(data);
								Thread.yield();							
								
								DataVisualizer.showImage(image);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		SocketManager sm = new SocketManager();
		// Size info is enabled here as on the sending side, so the two agree on how a payload is
		// laid out.
		sm.setAddSizeInfo(true);
		sm.server.socketActions.add(new SocketActionListener() {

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
			public void serverStarted(ServerSocket source) {
				System.out.println("Server started!!!");
			}
			
			@Override
			public void dataReceiving(SocketReceivingEventArgument source) {
				
			}
			
			@Override
			public byte[] dataReceived(Socket source, byte[] data) {
				try {
					if (data != null) {
						synchronized (data) {
							try {
								BufferedImage image = GraphicsIO.getImage(data);
								if (image != null) {
									// The caption is the current time formatted with millisecond
									// precision, so frames can be told apart when several arrive
									// within one second.
									String dateString = DataProcessing.getDateString(DataProcessing.getCurrentTime(), "dd.MM.yyyy hh:mm:ss.SSS");
									DataVisualizer.showImage(image, dateString);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
		});
		// Listens on port 1000, the port GStreamerAdaptorTest sends frames to.
		sm.startServer(1000);
		
	}
	
	/**
	 * Sends the request expecting a reply, closes, then reads what SocketManager stored; on any
	 * exception the trace is printed and null is returned.
	 */
	private static byte[] getResponse(String ip, int port, byte[] data) {
		SocketManager sm = new SocketManager(ip, port);
		byte[] res = null;
		try {
			sm.sendData(data, true);
			sm.closeConnection();
			res = sm.getReceivedData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
