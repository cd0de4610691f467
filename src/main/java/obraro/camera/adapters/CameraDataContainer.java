/*
 * Holds a data object beside an int type tag; both fields are public and mutable.
 */
package obraro.camera.adapters;

public class CameraDataContainer {

	public int type;
	public Object data;

	public CameraDataContainer(int type, Object data) {
		this.type = type;
		this.data = data;
	}

}
