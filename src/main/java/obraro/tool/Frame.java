package obraro.tool;

import javax.swing.JFrame;

public class Frame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Closes the window without ending the program.
	 */
	public void exit() {
		setVisible(false);
	}

}
