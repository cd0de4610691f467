/*
 * Builds a GStreamer command from camera.ini, opens a GStreamerCamera with it, then loops forever
 * pulling frames and pushing each one as bytes to port 1000 on the host given as the single
 * command-line argument. Every frame opens its own SocketManager connection with size info added
 * and a response expected. Any exception in reading or sending is swallowed, so a bad frame is
 * dropped and the loop moves on.
 */
package obraro.test;

import obraro.camera.GStreamerCamera;
import obraro.drawing.GraphicsIO;
import obraro.io.IniFileManager;
import obraro.io.net.SocketManager;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GStreamerAdaptorTest
{
	static BufferedImage image = null;
	static boolean goLoop = true;
	static Boolean available = true;
	static String ip = "127.0.0.1";
	
	public static void main(String[] args) throws Exception {
		// The host changes only when exactly one argument is passed; zero or two arguments keep
		// the field's default.
		if (args.length == 1)
			ip = args[0];
		IniFileManager ifm = new IniFileManager("service.ini");
		ifm.readIni();
		IniFileManager cifm = new IniFileManager("camera.ini");
		cifm.readIni();
		List<String> gstArgs = new ArrayList<String>();
		int cursor = 1;
		// Keys are probed as GstArg1, GstArg2, … and the scan stops at the first missing index, so
		// GstArg1 and GstArg3 without GstArg2 yield only GstArg1.
		while (cifm.hasKey("GstArg" + cursor)) {
			gstArgs.add(cifm.getValue("GstArg" + cursor));
			cursor++;
		}
		GStreamerCamera adaptor = new GStreamerCamera();
		if (gstArgs.size() > 0) {
			// Slot 0 holds Command and the GstArg values follow in order, e.g. two args give
			// [Command, GstArg1, GstArg2].
			String[] command = new String[gstArgs.size()+1];
			command[0] = cifm.getValue("Command");
			String[] aData = gstArgs.toArray(new String[0]);
			System.arraycopy(aData, 0, command, 1, aData.length);
			 adaptor.openCamera(command);
		}
		else
			adaptor.openCamera(cifm.getValue("Command"));
		
		while (goLoop) {
			try {
				BufferedImage image = adaptor.getImage();
				if (image != null) {
					// Null frames are skipped; non-null frames are serialized by
					// GraphicsIO.getBytes and sent one connection per frame.
					sendData(ip, 1000, GraphicsIO.getBytes(image));
				}
			} catch (Exception e) {}
		}
	}
	
	private static void sendData(String ip, int port, byte[] data) {
		sendData(ip, port, data, true);
	}
	
	/**
	 * A new SocketManager is built per call and closed only after sendData returns; errors from
	 * either call are discarded.
	 */
	private static void sendData(String ip, int port, byte[] data, boolean hasResponse) {
		SocketManager sm = new SocketManager(ip, port, true);
		sm.setAddSizeInfo(true);
		try {
			sm.sendData(data, hasResponse);
			sm.closeConnection();
		} catch (Exception e) {
		}
	}
}
