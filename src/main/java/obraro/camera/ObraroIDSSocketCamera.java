/*
 * Starts the IDS capture executable as a child process but exchanges frames and settings with it
 * over TCP, opening a new SocketManager connection to ip:port for each request. openCamera builds
 * the arguments, takes the port from a PORT argument, starts the process and waits about two
 * seconds before marking it CONNECTED. getImage sends a one-byte request, reads the whole reply,
 * treats its first byte as a header (2 signals an error carried in the rest) and turns the payload
 * into an image. setAttributes and setAttributesInstantly send a raw command string, and only
 * setAttributes waits for an OK reply.
 */
package obraro.camera;

import obraro.drawing.GraphicsIO;
import obraro.io.FileManager;
import obraro.io.IOManager;
import obraro.io.net.SocketManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class ObraroIDSSocketCamera extends Camera {

	Process process = null;
	BufferedImage image = null;
	public int captureFailTreshold = 10;
	public int captureFailCounter = 0;
	public int sleepDuration = 1500;
	public String ip = "127.0.0.1";
	/**
	 * This is only a default; openCamera replaces it when its arguments contain PORT.
	 */
	public int port = 444;

	@Override
	public String getStatus() {
		return status;
	}
	
	private String[] camCommand;

	@Override
	public void openCamera(String[] command) throws IOException {
		
		camCommand = command;
		int length=0,cursor=1;
		
		if(this.options!=null){
			length+=this.options.length;
		}
		
		if(this.filterOptions!=null){
			length+=this.filterOptions.length;
		}
		
		
		String[] commands = new String[length+camCommand.length+1];
		
		commands[0] = FileManager.getCurrentPath("lib/x86/win/ObraroIDSCapture.exe");
		for(int i=0;i<camCommand.length;i++)
		{
			commands[cursor] = camCommand[i];
			cursor++;
		}
		
		if(this.options!=null)
		{
			for(String op : this.options)
			{
				commands[cursor] = op;
				cursor++;
			}
		}
		
		
		if(this.filterOptions!=null)
		{
			for(String op : this.filterOptions)
			{
				commands[cursor] = op;
				cursor++;
			}
		}
		
		// The value following a "PORT" argument overrides the socket port
		int ix;
		// The scan is case-insensitive and includes the executable path; for example, arguments
		// {"port", "5000"} set port to 5000, and PORT must be followed by an integer.
		for (ix = 0; ix < commands.length && !commands[ix].toUpperCase().equals("PORT"); ix++) {
			;
		}
		if (ix < commands.length) {
			port = Integer.parseInt(commands[ix + 1]);
		}
		
		ProcessBuilder builder = new ProcessBuilder(commands);
		builder.redirectErrorStream(true);
		process = builder.start();
		long begin = System.nanoTime();
		// Busy-waits for sleepDuration ms and then sleeps 500 ms more, about 2 s in all before the
		// socket is first used.
		while ((System.nanoTime() - begin) / 1000000 < sleepDuration)
			;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		status = "CONNECTED";
	}

	public void openCamera() throws IOException {
		openCamera(new String[] { });
	}

	String processResult = null;

	@Override
	public BufferedImage getImage() throws Exception {
		image = null;
		SocketManager sm = new SocketManager(ip, port);
		sm.sendData(new byte[] { 65 }, false);
		// Reads until the server closes the stream, so each frame costs one connection; an empty
		// reply makes buffer.get(0) throw.
		byte[] data = IOUtils.toByteArray(sm.clientSocket.getInputStream());
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		buffer.put(data);
		// First byte is the header, the rest is the payload
		byte header = buffer.get(0);
		buffer.position(1);
		byte[] response = new byte[buffer.remaining()];
		buffer.get(response);
		// Header 2 turns the payload text into the message of the thrown exception.
		if (header == 2) {
			sm.closeConnection();
			throw new Exception(new String(response));
		}
		if (response == null) {
			captureFailCounter++;
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			if (this.captureFailTreshold == captureFailCounter) {
				this.finalizeProcess();
				captureFailCounter = 0;
				status = "FAIL";
			}
		} else {
			captureFailCounter = 0;
			status = "RUNNING";
			image = GraphicsIO.getImage(response);
		}
		sm.closeConnection();
		return image;
	}

	public boolean setAttributesInstantly(String command) {
		SocketManager sm = new SocketManager(ip, port);
		// Returns as soon as the command is sent, without reading any reply.
		boolean result = sm.sendData(command.getBytes(), false);
		sm.closeConnection();
		return result;
	}

	public boolean setAttributes(String command) throws Exception {
		SocketManager sm = new SocketManager(ip, port);
		sm.sendData(command.getBytes(), false);
		// read returns -1 at end of stream, so the result is true only for a positive header
		// followed by exactly OK.
		int header = sm.socketInputStream.read();
		byte[] response = IOManager.readAll(sm.socketInputStream);
		sm.closeConnection();
		return header > 0 && new String(response).equals("OK");
	}

	@Override
	public void finalizeProcess() {
		try {
			// This runs before the null check, so with no process the exception is printed and
			// process stays null.
			PrintWriter processIn = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
			processIn.println("EXIT");
			processIn.flush();
			Thread.sleep(50);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (this.process != null)
			this.process.destroyForcibly();

		this.process = null;
	}

	@Override
	public BufferedImage getImage(String command) throws Exception {
		return getImage();
	}

}
