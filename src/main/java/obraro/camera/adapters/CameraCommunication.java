/*
 * Packs typed values into one framed byte message for camera modules and parses such messages
 * back. An instance collects entries through the addImage and addData overloads; each entry is a
 * one-byte type index, a four-byte length and a payload, and totalByteSize tracks their summed
 * size. encapsulate then writes a header byte and an eight-byte time ahead of the entries.
 * decapsulate reverses this: it reads the header and time into the same fields and hands each
 * payload to the serializer at the entry's type index. The serializer table, indexed by
 * DataType.typeIndex, is the codec for both directions, and clear resets an instance for reuse.
 */
package obraro.camera.adapters;

import obraro.drawing.GraphicsIO;

import java.awt.image.BufferedImage;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Class realizing data functionalities for vision modules to communicate using a common data structure. Streams of
 * bytes are used for sending and receiving data to encapsulate other data types.
 */
public class CameraCommunication {

    /**
     * Each typeIndex is both the byte written before an entry and the position of its codec in the
     * serializer array, so a constant's index and its slot there must stay aligned. The array has
     * slots only for indices 0 through 10, so decapsulate throws for indices 11 to 13.
     */
    public static enum DataType {
        Byte(0),
        Short(1),
        Int(2),
    	Long(3),
        Float(4),
        Double(5),
        Boolean(6),
        String(7),
        BufferedImage(8),
        IntegerImage(9),
        Map(10),
    	JavaScript(11),
    	SettingsFile(12),
    	Attributes(13);
        
        private int typeIndex;

        private DataType(int index) {
            this.typeIndex = index;
        }

        public int getTypeIndex() {
            return this.typeIndex;
        }

    }
    
    /**
     * Constants carry indexes 0 to 9 in declaration order; this class never converts them itself,
     * and setHeader takes the header as a raw byte.
     */
    public static enum Request {
    	CloseConnection(0),
        Connection(1),
        ClockSynchronization(2),
        DataRequest(3),
        Response(4),
        OpenCamera(5),
        Play(6),
        Pause(7),
        Stop(8),
        Flash(9)
        ;

        private int typeIndex;

        private Request(int index) {
            this.typeIndex = index;
        }

        public int getTypeIndex() {
            return this.typeIndex;
        }

    }
    
    /**
     * Shared by every instance and read on each call by the Short, Int, Long, Float, Double and
     * Boolean codecs, so changing it alters all later encoding and decoding. The image codecs set
     * no order and so stay big-endian.
     */
    public static ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    
    /**
     * One codec per DataType index, from 0 (Byte) to 10 (Map). Each serialize casts its Object
     * argument to that type, so a wrong type raises ClassCastException, and each deserialize
     * expects exactly the payload bytes of one entry.
     */
    private final static CameraDataSerializer[] serializer = new CameraDataSerializer[] {
        
        new CameraDataSerializer() {

            @Override
            public byte[] serialize(Object data) {
                // Unboxes a Byte into a one-byte payload; deserialize returns the first byte and
                // ignores any extra.
                return new byte[] {(Byte)data};
            }

            @Override
            public Object deserialize(byte[] data) {
                return data[0];
            }
        }
            
        ,
     
        new CameraDataSerializer() {

            @Override
            public byte[] serialize(Object data) {
                // Two bytes in the current byteOrder; deserialize needs at least two bytes or
                // getShort throws BufferUnderflowException.
                ByteBuffer byteBuffer = ByteBuffer.allocate(2);
                byteBuffer.order(byteOrder);
                byteBuffer.putShort((short) data);
                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.getShort();
            }
        }

        ,
        
        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(byteOrder);
                byteBuffer.putInt((int) data);
                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.getInt();
            }
        }

        ,
        
        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byteBuffer.order(byteOrder);
                byteBuffer.putLong((long) data);
                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.getLong();
            }
        }

        ,
        
        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(byteOrder);
                byteBuffer.putFloat((float) data);
                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.getFloat();
            }
        }

        ,
        
        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byteBuffer.order(byteOrder);
                byteBuffer.putDouble((double) data);
                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.getDouble();
            }
        }

        ,
        
        new CameraDataSerializer() {

            @Override
            public byte[] serialize(Object data) {
                boolean d = (Boolean)data;
                // True becomes {1} and false a single zero byte; deserialize treats any nonzero
                // first byte as true.
                return d ? new byte[] {1} : new byte[1];
            }
        
            @Override
            public Object deserialize(byte[] data) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                byteBuffer.order(byteOrder);
                return byteBuffer.get() != 0;
            }
        }

        ,

        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                String s = (String)data;
                // Uses the platform default charset, as does new String(data) in deserialize, so
                // both ends must share that charset for non-ASCII text.
                return s.getBytes();
            }

            @Override
            public Object deserialize(byte[] data) {
                return new String(data);
            }
        }

        ,

        new CameraDataSerializer() {
       
            @Override
            public byte[] serialize(Object data) {
                BufferedImage image = (BufferedImage)data;
                // Any exception from GraphicsIO becomes a null result instead of propagating, in
                // both directions.
                try {
                    return GraphicsIO.getBytes(image);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public Object deserialize(byte[] data) {
                try {
                    return GraphicsIO.getImage(data);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        ,

        new CameraDataSerializer() {

            @Override
            public byte[] serialize(Object data) {

                // Row-major with no size prefix, since addImage writes width and height ahead of
                // these bytes. Width is taken from row 0, so at least one row is needed, and a
                // shorter later row throws ArrayIndexOutOfBoundsException. For 2 rows of 3 ints
                // this yields 24 bytes.
                int[][] image = (int[][])data;

                ByteBuffer byteBuffer = ByteBuffer.allocate(image.length * image[0].length * 4);

                for (int i = 0; i < image.length; i++)
                    for (int j = 0; j < image[0].length; j++){
                        byteBuffer.putInt(image[i][j]);
                }

                return byteBuffer.array();
            }

            @Override
            public Object deserialize(byte[] data) {

                // first two bytes from the left of the byte array represent the size of the image in x-direction,
                // second two bytes from the left of the byte array represent the size of the image in y-direction,
                // the next bytes represent the elements of the image

                ByteBuffer byteBuffer = ByteBuffer.wrap(data);

                // Width comes first, then height, as addImage(int[][]) writes them; the result is
                // indexed [row][column], matching the order in which serialize walked the rows.
                short w = byteBuffer.getShort();
                short h = byteBuffer.getShort();
                if (w < 0 || h < 0)
                    throw new IllegalArgumentException("Invalid image size: " + w + "x" + h);
                // The product is taken as long so large sizes cannot wrap. For example, w=3 and
                // h=2 need 24 remaining bytes, and fewer throws before any array is allocated.
                if ((long) w * h * 4 > byteBuffer.remaining())
                    throw new BufferUnderflowException();
                int[][] image = new int[h][w];

                for (int i = 0; i < h; i++){
                    for (int j = 0; j < w; j++){
                        image[i][j] = byteBuffer.getInt();
                    }
                }

                return image;
            }
        }

        ,

        new CameraDataSerializer() {

            @Override
            public byte[] serialize(Object data) {

                boolean[][] image = (boolean[][])data;

                // One byte per cell, 1 for true and 0 for false; a 2 by 3 map gives 6 bytes.
                byte[] result = new byte[image.length * image[0].length];

                int k = 0;
                for (int i = 0; i < image.length; i++)
                    for (int j = 0; j < image[0].length; j++){
                        result[k] = image[i][j] ? (byte)1 : (byte)0;
                        k++;
                    }

                return result;
            }

            @Override
            public Object deserialize(byte[] data) {

                // first two bytes from the left of the byte array represent the size of the image in x-direction,
                // second two bytes from the left of the byte array represent the size of the image in y-direction,
                // the next bytes represent the elements of the image
        
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);

                short w = byteBuffer.getShort();
                short h = byteBuffer.getShort();
                if (w < 0 || h < 0)
                    throw new IllegalArgumentException("Invalid image size: " + w + "x" + h);
                // Same size check as the integer image but at one byte per cell; w=3 and h=2 need
                // 6 bytes.
                if ((long) w * h > byteBuffer.remaining())
                    throw new BufferUnderflowException();

                boolean[][] image = new boolean[h][w];

                for (int i = 0; i < h; i++)
                    for (int j = 0; j < w; j++)
                        image[i][j] = byteBuffer.get() != 0;

                return image;
            }
        }
    };
    
    /**
     * Only stored and returned by its getter and setter; encapsulate and decapsulate build their
     * own buffers.
     */
    private ByteBuffer byteBuffer;
    /**
     * Sum of the sizes of all entries in dataList, entry headers included. encapsulate sizes its
     * output from it, so it must match the bytes actually queued.
     */
    private int totalByteSize;
    /**
     * Holds byte arrays only, in write order; encapsulate casts each element to byte[].
     */
    private List<Object> dataList;
    /**
     * First byte of a message, set by setHeader or by decapsulate, and -1 after clear.
     */
    private byte headerType;
    /**
     * Millisecond value written as the eight bytes after the header byte; getDate wraps it in a
     * Date.
     */
    private long time;
    
    public CameraCommunication() {
        byteBuffer = null;
        totalByteSize = 0;
        dataList = new LinkedList<Object>();
    }
    
    public long getTimeAsLong() {
		return this.time;
    }

	public Date getDate() {
		return new Date(this.time);
	}
    
    public byte getHeaderType() { return headerType; }
    
    /**
     * Delegates with the Timestamp's millisecond value; a null Timestamp throws
     * NullPointerException.
     */
    public void setHeader(byte header, Timestamp time) {
    	this.setHeader(header, time.getTime());
    }
    
    public void setHeader(byte header, long time) {
    	headerType = header;
		this.time = time;
    }
    
    /**
     * The entry is a type byte, a four-byte length of the encoded image and then the image bytes,
     * hence 5 plus the payload size.
     */
    public void addImage(BufferedImage image) {
    	byte[] imageBytes = serializer[DataType.BufferedImage.typeIndex].serialize(image);
    	dataList.add(new byte[] {(byte) DataType.BufferedImage.typeIndex});
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(imageBytes.length));
    	dataList.add(imageBytes);
    	totalByteSize += 5 + imageBytes.length;
    }
    
    public void addImage(int[][] image) {
        byte[] imageBytes = serializer[DataType.IntegerImage.typeIndex].serialize(image);
        dataList.add(new byte[] {(byte) DataType.IntegerImage.typeIndex});
        // The length covers the four bytes of width and height plus the pixels. For 2 rows of 3
        // ints this is 24 + 4 = 28, and the entry adds 1 + 4 + 28 = 33 to totalByteSize.
        dataList.add(serializer[DataType.Int.typeIndex].serialize(imageBytes.length + 4));
        // Width is the length of row 0 and height the row count, each cast to short, so a side
        // above 32767 wraps negative and deserialize rejects it.
        dataList.add(serializer[DataType.Short.typeIndex].serialize((short) image[0].length));
        dataList.add(serializer[DataType.Short.typeIndex].serialize((short) image.length));
        dataList.add(imageBytes);
        totalByteSize += 9 + imageBytes.length;
    }
    
    /**
     * Same layout as the integer image with one byte per cell; a 2 by 3 map adds 1 + 4 + 4 + 6 =
     * 15 bytes.
     */
    public void addImage(boolean[][] image) {
        byte[] imageBytes = serializer[DataType.Map.typeIndex].serialize(image);
        dataList.add(new byte[] {(byte) DataType.Map.typeIndex});
        dataList.add(serializer[DataType.Int.typeIndex].serialize(imageBytes.length + 4));
        dataList.add(serializer[DataType.Short.typeIndex].serialize((short) image[0].length));
        dataList.add(serializer[DataType.Short.typeIndex].serialize((short) image.length));
        dataList.add(imageBytes);
        totalByteSize += 9 + imageBytes.length;
    }
    
    public void addData(String data) {
    	int ix = DataType.String.typeIndex;
    	// Encodes directly with the platform charset, as the String codec does, so the length
    	// field counts bytes, not characters.
    	byte[] d = data.getBytes();
    	dataList.add(new byte[] {(byte) ix});
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(d.length));
    	dataList.add(d);
    	totalByteSize += 5 + d.length;
    }
    
    public void addData(int data) {
    	int ix = DataType.Int.typeIndex;
    	dataList.add(new byte[] {(byte) ix});
    	// Each fixed-size add writes a length equal to its payload size: 4 here, giving 1 + 4 + 4
    	// = 9 bytes.
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(4));
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(data));
    	totalByteSize += 9;
    }
    
    public void addData(float data) {
    	int ix = DataType.Float.typeIndex;
    	dataList.add(new byte[] {(byte) ix});
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(4));
    	dataList.add(serializer[DataType.Float.typeIndex].serialize(data));
    	totalByteSize += 9;
    }
    
    public void addData(double data) {
    	int ix = DataType.Double.typeIndex;
    	dataList.add(new byte[] {(byte) ix});
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(8));
    	dataList.add(serializer[ix].serialize(data));
    	// One type byte, four length bytes and eight double bytes.
    	totalByteSize += 13;
    }
    
    /**
     * Unboxes the argument, so a null Boolean throws NullPointerException; the entry is 1 + 4 + 1
     * = 6 bytes.
     */
    public void addData(Boolean data) {
        int ix = DataType.Boolean.typeIndex;
    	dataList.add(new byte[] {(byte) ix});
    	dataList.add(serializer[DataType.Int.typeIndex].serialize(1));
    	dataList.add(new byte[] {(byte) (data ? 1 : 0)});
    	totalByteSize += 6;
    }
    
    public byte[] getBytes() { return encapsulate(); }
    
    /**
     * Does not clear dataList, so repeated calls return the same bytes and later adds append to
     * them.
     */
    public byte[] encapsulate() {
    	byte[] timeBytes = serializer[DataType.Long.typeIndex].serialize(time);
        // One header byte plus eight time bytes plus the queued entries. If totalByteSize is below
        // the real total, put throws BufferOverflowException; if it is above, the array ends in
        // unused zero bytes.
        ByteBuffer bb = ByteBuffer.allocate(totalByteSize + 1 + timeBytes.length);
        bb.put(headerType);
        bb.put(timeBytes);
        for (Object object : dataList) {
        	byte[] data = (byte[]) object;
        	bb.put(data);
		}
        return bb.array();
    }
    
    /**
     * Overwrites headerType and time on this instance but leaves dataList untouched; input shorter
     * than nine bytes throws BufferUnderflowException while the header is read.
     */
    public List<CameraDataContainer> decapsulate(byte[] data) {
    	List<CameraDataContainer> result = new LinkedList<CameraDataContainer>();
    	ByteBuffer bb = ByteBuffer.wrap(data);
    	headerType = bb.get();
    	time = bb.getLong();
    	while (bb.hasRemaining()) {
    		byte ix = bb.get();
    		// Rejects indices with no codec before reading the length, so a bad byte stops parsing
    		// at once instead of misreading later entries.
    		if (ix < 0 || ix >= serializer.length)
    			throw new IllegalArgumentException("Unknown data type index: " + ix);
    		int len = bb.getInt();
    		if (len < 0)
    			throw new IllegalArgumentException("Invalid data length: " + len);
    		// A length of 10 with only 6 bytes left throws here rather than inside bb.get(d).
    		if (len > bb.remaining())
    			throw new BufferUnderflowException();
    		byte[] d = new byte[len];
    		bb.get(d);
    		// The codec receives exactly this entry's payload; for image types that payload starts
    		// with the width and height shorts.
    		Object res = serializer[ix].deserialize(d);
    		result.add(new CameraDataContainer(ix, res));
    	}
    	return result;
    }
    
    /**
     * @return the byte buffer saved in this module
     */
    public ByteBuffer getByteBuffer() {
        return this.byteBuffer;
    }
    
    /**
     * Saves the given byte buffer in this communication module
     * @param byteBuffer
     */
    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }
    
    /**
     * @return the total size of the data saved in the data container
     */
    public int getTotalByteSize() {
        return totalByteSize;
    }
    
    /**
     * Sets the total size of the data saved in the data container.
     * @param totalByteSize
     */
    public void setTotalByteSize(int totalByteSize) {
        this.totalByteSize = totalByteSize;
    }
    
    /**
     * Converts the given byte array to an integer matrix of the given size.
     * @param imageBytes
     * @param xLength
     * @param yLength
     * @return the integer matrix
     */
    public int[][] convertBytesToArray(byte[] imageBytes, int xLength, int yLength) {
        // The first dimension is xLength. Reads big-endian ints row by row and needs at least 4 *
        // xLength * yLength bytes, or getInt throws BufferUnderflowException.
        int[][] intImage = new int[xLength][yLength];   
        ByteBuffer bb = ByteBuffer.wrap(imageBytes);
        for (int i = 0; i < xLength; i++) {
            for (int j = 0; j < yLength; j++) {                
                intImage[i][j] = bb.getInt(); 
            }
        }
        return intImage;
    }
    
    
    /**
     * Converts the given boolean map to a byte array.
     * @param image
     * @return the byte array, one byte per element
     */
    public byte[] convertMapToBytes(boolean[][] image) {
        
        // Same row-major, one-byte-per-cell layout as the Map codec, without width and height.
        byte[] imageBytes = new byte[image.length * image[0].length];

        int k = 0;
        for (int i = 0; i < image.length; i++)
            for (int j = 0; j < image[0].length; j++){
                imageBytes[k] = image[i][j] ? (byte)1 : (byte)0;
                k++;
            }

        return imageBytes;
    }
    
    /**
     * Converts the given byte array to a boolean map of the given size, one byte per element.
     * @param imageBytes
     * @param xLength
     * @param yLength
     * @return the boolean map
     */
    public boolean[][] convertBytesToMap(byte[] imageBytes, int xLength, int yLength) {             
        boolean[][] map = new boolean[xLength][yLength];
        int k = 0;
        for (int i = 0; i < xLength; i++) {
            for (int j = 0; j < yLength; j++) {                 
                // Only a byte equal to 1 becomes true; any other value gives false, whereas the
                // Map codec treats any nonzero byte as true.
                map[i][j] = imageBytes[k] == 1;
                k++;
            }
        }
        return map;
    }
    
    /**
     * Converts a byte array to an integer.
     * @param bytes
     * @return the integer
     */
    int fromByteArray(byte[] bytes) {
        // Reads the first four bytes in big-endian order; fewer than four throws
        // BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

	/**
	 * Leaves the stored byteBuffer as is. After clear, encapsulate writes header -1 and time -1
	 * unless setHeader is called first.
	 */
	public void clear() {
		headerType = -1;
		time = -1;
		dataList.clear();
		totalByteSize = 0;
	}
}
