/*
 * Carries the accepted socket to dataReceiving listeners before its message is read.
 */
package obraro.io.net;

import java.net.Socket;

public class SocketReceivingEventArgument {

	public final Socket source;

	public SocketReceivingEventArgument(Socket source) {
		this.source = source;
	}

}
