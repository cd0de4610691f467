/*
 * Plain holder that pairs a host string with a port number.
 */
package obraro.camera.adapters;

public class CameraAddressContainer {

	public String ip;
	public int port;

	public CameraAddressContainer() {

	}

	public CameraAddressContainer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

}
