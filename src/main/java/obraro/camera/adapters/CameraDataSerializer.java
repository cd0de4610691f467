package obraro.camera.adapters;

/**
 * Base class for serialization and deserialization of data.
 */
public abstract class CameraDataSerializer {
    
    public abstract byte[] serialize(Object data);
    public abstract Object deserialize(byte[] data);
}
