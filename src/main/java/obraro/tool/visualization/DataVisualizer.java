package obraro.tool.visualization;

import obraro.drawing.GraphicsIO;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class DataVisualizer {

	private static class ImagePanel extends JPanel {

		private static final long serialVersionUID = 1L;
		volatile BufferedImage image;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			BufferedImage im = image;
			if (im != null)
				g.drawImage(im, 0, 0, null);
		}

		/**
		 * Shows the panel's image in the frame at the image's size.
		 */
		void fit(JFrame frame) {
			Dimension size = new Dimension(image.getWidth(), image.getHeight());
			if (!size.equals(getPreferredSize()) || !frame.isVisible()) {
				setPreferredSize(size);
				frame.pack();
				frame.setVisible(true);
			}
			repaint();
		}
	}

	private static JFrame frame = null;
	private static final ImagePanel panel = new ImagePanel();
	private static volatile String title = "";
	private static volatile boolean pending = false;
	private static int nextFrameX = 0;

	public static void showImage(BufferedImage image) {
		showImage(image, "");
	}

	/**
	 * Shows the image in the one window that every call updates. Calls that come while the window is busy only
	 * change the image that it shows next.
	 */
	public static void showImage(BufferedImage image, String title) {
		panel.image = image;
		DataVisualizer.title = title;
		if (pending)
			return;
		pending = true;
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				pending = false;
				if (frame == null) {
					frame = new JFrame();
					frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					frame.add(panel);
				}
				frame.setTitle(DataVisualizer.title);
				panel.fit(frame);
			}
		});
	}

	/**
	 * Opens a window of its own, to the right of the one opened before.
	 */
	public static void showImageInNewFrame(int[][] image) {
		final ImagePanel p = new ImagePanel();
		p.image = GraphicsIO.convertArrayToJPEGImage(image);
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame f = new JFrame();
				f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				f.add(p);
				f.setLocation(nextFrameX, 0);
				p.fit(f);
				nextFrameX += f.getWidth();
			}
		});
	}

}
