/*
 * Wraps a VLC embedded media player to grab still frames from a media URL. start builds an
 * iconified window whose canvas is the video surface and begins playback, and terminate releases
 * the player, factory and window. getImage polls snapshots between the two. When isContinuous is
 * false, every getImage call starts and tears down its own player.
 */
package obraro.camera;

import obraro.tool.Frame;
import obraro.tool.Panel;

import com.sun.jna.NativeLibrary;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import uk.co.caprica.vlcj.player.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

public class VlcCam extends Camera {

	private String path = ".";
	private MediaPlayerFactory factory;
	private EmbeddedMediaPlayer player;
	public Panel playerPanel = new Panel();
	private String mediaUrl;
	int time = 0;
	Frame vlcFrame;

	@Override
	public BufferedImage getImage() throws Exception {

		// Without a live player, playback is started, torn down, paused for 500 ms and started
		// again before any snapshot is taken.
		if (!this.isContinuous || this.player == null) {
			start(mediaUrl);
			terminate();
			Thread.sleep(500);
			start(mediaUrl);
		}

		BufferedImage img = null;
		// Spins until the player yields a snapshot, with no timeout.
		while (img == null) {
			img = player.getSnapshot();
		}
		if (!isContinuous)
			terminate();
		
		return img;
	}

	@Override
	public BufferedImage getImage(String mediaURL) throws Exception {
		this.setMediaUrl(mediaURL);
		return getImage();
	}

	public void start() {
		start(mediaUrl);
	}

	private boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void start(String mediaUrl) {
		this.start(mediaUrl, 1280, 720);
	}

	public void start(String mediaUrl, int width, int height) {
		// Does nothing while already playing, so a new URL or size is ignored until terminate
		// runs.
		if (!isPlaying()) {

			this.mediaUrl = mediaUrl;
			File vlcInstallPath = new File(path);
			// Lets JNA look for libvlc under the configured path directory.
			NativeLibrary.addSearchPath("libvlc", vlcInstallPath.getAbsolutePath());
			Canvas vs = new Canvas();
			vs.setBackground(Color.black);
			vlcFrame = new Frame();
			vlcFrame.setTitle("Vlc Player");
			vlcFrame.setSize(width, height);
			vlcFrame.setVisible(true);
			vlcFrame.getContentPane().setLayout(new BorderLayout());
			vlcFrame.getContentPane().add(vs, BorderLayout.CENTER);
			vlcFrame.setState(java.awt.Frame.ICONIFIED);
			vlcFrame.validate();
			// Uses filterOptions and options from Camera when they are set, otherwise the
			// defaults.
			if (filterOptions == null) {
				factory = new MediaPlayerFactory();
			} else {
				factory = new MediaPlayerFactory(filterOptions);
			}
			player = factory.newEmbeddedMediaPlayer();
			player.setPlaySubItems(true);
			player.setVideoSurface(factory.newVideoSurface(vs));
			if (options == null) {
				player.playMedia(mediaUrl);
			} else {
				player.playMedia(mediaUrl, options);
			}
		}

	}

	/**
	 * Must follow start, since it dereferences player, factory and vlcFrame; afterwards player is
	 * null, so the next getImage starts playback again.
	 */
	public void terminate() {
		player.release();
		factory.release();
		vlcFrame.exit();
		vlcFrame.dispose();
		player = null;
		factory = null;
		System.gc();
		System.runFinalization();
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	@Override
	public void finalizeProcess() {
	}

	@Override
	public void openCamera(String[] command) throws IOException {
	}

}
