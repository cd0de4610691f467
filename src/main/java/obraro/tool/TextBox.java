/*
 * A JTextField subclass that adds only a serialVersionUID.
 */
package obraro.tool;

import javax.swing.JTextField;

public class TextBox extends JTextField {

	private static final long serialVersionUID = 1L;

}
