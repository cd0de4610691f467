/*
 * Drives an external capture executable as a child process, writing text commands to its standard
 * input and reading one-line replies from its standard output. openCamera builds the argument list
 * (executable, given command, then inherited options and filterOptions), starts the process, waits
 * sleepDuration and marks it RUNNING. getImage opens the camera if no process exists, sends any
 * pending settings once, then sends CAPTURE and turns the reply into an image, either by decoding
 * it as base64 or by reading fileName from disk. Failed captures are counted, and when the count
 * reaches captureFailTreshold the process is killed and relaunched from commandArray.
 * finalizeProcess sends EXIT and then destroys the process.
 */
package obraro.camera;

import obraro.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;

import javax.imageio.ImageIO;

/*
 * Talks to the capture process through its standard input and reads the replies from its standard output.
 */

public class ObraroDirectCaptureCamera extends Camera {

	@Override
	public BufferedImage getImage() throws IOException {
		// The executable path is passed as the command, which getImage(String) uses only when it
		// has to open the process.
		return getImage(FileManager.getCurrentPath("lib/x86/win/ObraroDirectCapture.exe"));
	}

	Process process = null;
	PrintWriter processIn = null;
	BufferedReader processOut = null;
	DataInputStream dataInputStream = null;
	BufferedImage image = null;
	
	BufferedImage previousFrame;
	/**
	 * Compared for equality with captureFailCounter, which every decoded image resets, so ten
	 * consecutive failed captures trigger a restart.
	 */
	public int captureFailTreshold = 10;
	public int captureFailCounter = 0;
	public int sleepDuration = 1000;
	public int numberOfReadingTrials = 3;
	/**
	 * In nanoseconds, so 20000000 allows 20 ms for each capture reply.
	 */
	public long captureTimeout = 20000000;
	/**
	 * When true the reply line itself is the base64-encoded image; when false the image is read
	 * from fileName after the reply arrives.
	 */
	public boolean runInMemory = true;
	public String fileName = null;
	/**
	 * Each entry is sent once through applyCommand before the next capture, and then the array is
	 * cleared.
	 */
	public String[] settings = null;
	
	/**
	 * Kept so that the automatic restart in getImage can relaunch the process with the same
	 * arguments.
	 */
	public String[] commandArray;

	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Applies command on the opened process. Reads result
	 * 
	 * @param command
	 *            command line sent to the process
	 * @param timeout
	 *            maximum time for waiting command to be applied. (in nanoseconds)
	 * @return the reply line, or null if there is no process or no reply in time
	 * @throws IOException
	 */
	private String applyCommand(String command, long timeout) throws IOException {

		if (process == null) {
			return null;
		}
		
		processIn.println(command);
		processIn.flush();
		long begin = System.nanoTime();
		// Busy-polls until a reply is buffered or the timeout passes; only one line is read, so
		// any extra lines stay for later reads.
		while (!processOut.ready() && System.nanoTime() - begin < timeout)
			;
		if (processOut.ready()) {
			return processOut.readLine();
		}

		return null;
	}

	@Override
	public void openCamera(String[] command) throws IOException {
		
		commandArray = command;
		
		// cursor starts at 1 because slot 0 holds the executable; with 2 command entries, 3
		// options and no filterOptions the array has 6 slots.
		int length=0,cursor=1;
		
		if(this.options!=null){
			length+=this.options.length;
		}
		
		if(this.filterOptions!=null){
			length+=this.filterOptions.length;
		}
		
		
		String[] commands = new String[length+command.length+1];
		
		commands[0] = FileManager.getCurrentPath("lib/x86/win/ObraroDirectCapture.exe");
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
		// Merging stderr into stdout means any diagnostic text from the process arrives on
		// processOut alongside the replies.
		builder.redirectErrorStream(true);
		process = builder.start();
		processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
		processIn = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
		previousFrame = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
		try {
			Thread.sleep(sleepDuration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		status = "RUNNING";
	}

	String processResult = null;

	@Override
	public BufferedImage getImage(String command) throws IOException {
		if (process == null) {
			this.openCamera(command);
		}
		if(this.settings!=null)
		{
			for(int i=0;i<this.settings.length;i++)
			{
				applyCommand(this.settings[i],50000000);
			}
			this.settings=null;
		}
		image = null;

		dataInputStream = new DataInputStream(process.getInputStream());
		
		if (fileName == null) {
			processIn.println("CAPTURE");
		} else {
			processIn.println("CAPTURE " + fileName);
		}
		processIn.flush();
		processResult = null;
		long begin = System.nanoTime();

		// Waits for either raw bytes or a buffered line, bounded by captureTimeout.
		while (dataInputStream.available()<=0 &&  !processOut.ready() && System.nanoTime() - begin <= captureTimeout)
			;
		if (processOut.ready())
			processResult = processOut.readLine();
		// No reply, an empty line, SKIP or RUNNING each count as a failed capture.
		if (processResult == null || processResult.equals("SKIP")||processResult.equals("RUNNING")||processResult.equals("")) {
			captureFailCounter++;
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
			// On reaching the threshold the process is killed and relaunched from commandArray;
			// status stays null until an image decodes.
			if (this.captureFailTreshold == captureFailCounter) {
				/*
				 * Seems process is blocked. Restarts it
				 */
				this.finalizeProcess();
				this.openCamera(commandArray);
				captureFailCounter = 0;
				status = null;
			}
		} else {
			try {
				if (runInMemory) {
					InputStream is = new ByteArrayInputStream(Base64.getDecoder().decode(processResult));
					// Read BufferedImage from string
					image = ImageIO.read(is);
				} else {
					image = ImageIO.read(new File(fileName));
				}

			} catch (Exception e) {

			}
		}
		// A reply that fails to decode leaves image null without counting as a failure.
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

}
