package obraro.io.net;

import java.net.ServerSocket;
import java.net.Socket;

public interface SocketActionListener {

	public void serverStarted(ServerSocket source);

	public void dataSent(Socket source, String data);

	public void dataSent(Socket source, byte[] data);

	public void dataSending(Socket source, String data);

	public void dataSending(Socket source, byte[] data);

	public void dataReceiving(SocketReceivingEventArgument source);

	/**
	 * @return the answer sent back to the client, or null for none
	 */
	public byte[] dataReceived(Socket source, byte[] data);

}
