/*
 * Runs an IDS capture executable as a child process and pulls frames from it over its pipes.
 * openCamera launches it with the given arguments plus the inherited options, waits for its first
 * output line, and marks it CONNECTED. Each getImage call writes an empty line, waits up to
 * captureTimeout for a reply of the form "<frame count> <base64 image>", stores the count in
 * frameCount and decodes the image. After captureFailTreshold consecutive empty replies the
 * process is killed and status becomes FAIL, with no automatic reopen.
 */
package obraro.camera;

import obraro.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ObraroIDSCamera extends Camera {

	Process process = null;
	PrintWriter processIn = null;
	BufferedReader processOut = null;
	DataInputStream dataInputStream = null;
	BufferedImage image = null;
	public int captureFailTreshold = 10;
	public int captureFailCounter = 0;
	public int frameCount = 0;
	/**
	 * In milliseconds; bounds the startup wait in openCamera.
	 */
	public int sleepDuration = 1500;
	public int numberOfReadingTrials = 3;
	/**
	 * In nanoseconds, so each capture waits at most 150 ms for a reply.
	 */
	public long captureTimeout = 150000000;
	public boolean runInMemory = true;
	public String fileName = null;

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void openCamera(String[] command) throws IOException {
		int length=0,cursor=1;
		
		if(this.options!=null){
			length+=this.options.length;
		}
		
		if(this.filterOptions!=null){
			length+=this.filterOptions.length;
		}
		
		
		String[] commands = new String[length+command.length+1];
		
		commands[0] = FileManager.getCurrentPath("lib/x86/win/ObraroIDSCapture.exe");
		for(int i=0;i<command.length;i++)
		{
			commands[cursor] = command[i];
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
		
		ProcessBuilder builder = new ProcessBuilder(commands);
		builder.redirectErrorStream(true);
		process = builder.start();
		processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
		processIn = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
		long begin = System.nanoTime();
		// readLine blocks until a line arrives, so this usually ends at the process's first output
		// line; it only loops while the stream has ended, for at most sleepDuration ms.
		while (processOut.readLine() == null && (System.nanoTime() - begin) / 1000000 < sleepDuration)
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
	public BufferedImage getImage() throws IOException {
		image = null;

		// getImage never opens the process, so openCamera must have run first, and must run again
		// after a FAIL teardown.
		processIn = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));

		// An empty line is the capture request.
		processIn.println();
		processIn.flush();
		processResult = null;
		long begin = System.nanoTime();
		while (!processOut.ready() && (System.nanoTime() - begin) <= captureTimeout)
			;
		if (processOut.ready())
			processResult = processOut.readLine();
		if (processResult == null || processResult.equals("")) {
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
			try {
				// Reply is "<frame count> <base64 image>"
				int index = processResult.indexOf(' ');
				// For example, "42 <data>" sets frameCount to 42 and decodes <data>; a reply with
				// no space makes substring throw, which is swallowed and leaves image null.
				frameCount=Integer.parseInt(processResult.substring(0, index));
				index++;
				InputStream is = new ByteArrayInputStream(Base64.getDecoder().decode(processResult.substring(index)));
				image = ImageIO.read(is);
			} catch (Exception e) {

			}
		}
		if (image != null) {
			captureFailCounter=0;
			status = "RUNNING";
		}

		return image;
	}

	@Override
	public void finalizeProcess() {
		try {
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
		// The command is ignored and a normal capture is made.
		return getImage();
	}

}
