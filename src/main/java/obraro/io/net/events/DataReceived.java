/*
 * Callback from a socket and its bytes to an object array.
 */
package obraro.io.net.events;

import java.net.Socket;

public interface DataReceived {

	public Object[] fire(Socket source, byte[] data);

}
