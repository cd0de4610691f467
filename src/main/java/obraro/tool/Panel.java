/*
 * A JPanel subclass that adds only a serialVersionUID.
 */
package obraro.tool;

import javax.swing.JPanel;

public class Panel extends JPanel {

	private static final long serialVersionUID = 1L;

}
