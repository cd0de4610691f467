/*
 * Sends the bytes of "Client request" to port 4444 on this machine, waits for a response, closes
 * the connection and prints the reply as text.
 */
package obraro.test;

import obraro.io.net.SocketManager;

public class SocketTest
{
	public static void main( String[] args) throws InterruptedException{
	
		Thread.sleep(0);
		System.out.println("11111");
		SocketManager sm = new SocketManager("127.0.0.1", 4444);
		byte[] data="Client request".getBytes();
		sm.sendData(data, true);
		sm.closeConnection();
		
		// The reply is read after closeConnection, so it must already be stored in SocketManager
		// by the sendData call with response enabled.
		System.out.println(sm.getReceivedString());
		
	}
}
