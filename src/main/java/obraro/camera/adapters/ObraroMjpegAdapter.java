/*
 * Decodes the frames of an HTTP multipart JPEG stream on whatever thread calls run. It reads
 * header lines until a blank line follows a Content-length, then reads that many bytes as one
 * picture. It publishes each picture through volatile fields, which getFrame and getSequence read
 * from other threads.
 */
package obraro.camera.adapters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/*
 * Reads an MJPEG stream over HTTP: parts separated by a boundary, each with a Content-length header and a JPEG picture.
 */
public class ObraroMjpegAdapter implements Runnable {

	private final URL url;
	private volatile BufferedImage frame = null;
	public volatile long sequence = 0;

	public ObraroMjpegAdapter(URL url) {
		this.url = url;
	}

	@Override
	public void run() {
		try (DataInputStream in = new DataInputStream(url.openStream())) {
			int length = -1;
			String line;
			while ((line = readLine(in)) != null) {
				if (line.toLowerCase().startsWith("content-length:")) {
					// substring(15) skips the 15 characters of "content-length:". A value that
					// isn't a number throws NumberFormatException, which is not caught and ends
					// run.
					length = Integer.parseInt(line.substring(15).trim());
				} else if (line.isEmpty() && length >= 0) {
					byte[] data = new byte[length];
					in.readFully(data);
					// ImageIO.read gives null for bytes it can't decode, so getFrame can return
					// null after good frames.
					frame = ImageIO.read(new ByteArrayInputStream(data));
					sequence++;
					length = -1;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Returns null only at end of stream and drops each \r, so CRLF and LF lines read alike.
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return null;
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	public BufferedImage getFrame() {
		return frame;
	}

	public long getSequence() {
		return sequence;
	}

}
