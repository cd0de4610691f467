/*
 * Acts as a network client of a remote camera. It starts a local socket server, asks the target to
 * open its camera with a command, then asks the target to stream to this client's ip and port.
 * Packets coming from targetIp go to the dataReceived hook, whose returned pair sets the latest
 * image and timestamp read by getImage and getTime. dataReceived must be set before openCamera,
 * because the server listener calls it for each packet from the target.
 */
package obraro.camera;

import obraro.camera.adapters.CameraCommunication;
import obraro.camera.adapters.CameraDataContainer;
import obraro.io.net.SocketActionListener;
import obraro.io.net.SocketManager;
import obraro.io.net.SocketReceivingEventArgument;
import obraro.io.net.events.DataReceived;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ObraroInspectClient extends Camera{

	public String targetIp = "127.0.0.1";
	public String clientIp = "127.0.0.1";
	/**
	 * When true, openCamera replaces clientIp with the local host address before that address is
	 * sent to the target.
	 */
	public boolean useHostAddress = false;
	public int targetPort = 1000;
	public int clientPort = 1005;
	
	private BufferedImage image = null;
	private long time = 0;

	public void startServer(int port) {
		SocketManager sm = new SocketManager();
		sm.setAddSizeInfo(true);
		sm.server.socketActions.add(new SocketActionListener() {
			public void serverStarted(ServerSocket source) {
			}

			public void dataSent(Socket source, String data) {
			}

			public void dataSent(Socket source, byte[] data) {
			}

			public void dataSending(Socket source, String data) {

			}

			public void dataSending(Socket source, byte[] data) {
			}

			public void dataReceiving(SocketReceivingEventArgument source) {
			}

			// Packets from any host other than targetIp are dropped. The hook's result is read as
			// {BufferedImage, long time}; a null result keeps the previous image and time.
			public byte[] dataReceived(Socket source, byte[] data) {
				String cameraIp = source.getInetAddress().getHostAddress();
				if(cameraIp.equals(targetIp)) {
					Object[]o = dataReceived.fire(source, data);
					if(o!=null) {
						image = (BufferedImage)o[0];
						time = (long)o[1];
					}
				}
				return null; 
			}
 
			
		});

		sm.startServer(port);
	}
	
	
	
	public static void main(String[] args) throws IOException {
		
		//Test
		
		ObraroInspectClient client = new ObraroInspectClient();
		// This test hook decodes the packet, shows the first container's image labelled with the
		// sender and date, and returns image and time in the order the server listener expects.
		client.dataReceived = new DataReceived() {
			@Override
			public Object[] fire(Socket sourceParam, byte[] dataParam) {
				
				String cameraIp = sourceParam.getInetAddress().getHostAddress();
				CameraCommunication comm = new CameraCommunication();
				List<CameraDataContainer> list = comm.decapsulate(dataParam);
				CameraDataContainer container = list.get(0);
				DataVisualizer.showImage((BufferedImage) container.data, cameraIp+" "+comm.getDate());
				return new Object[] {container.data ,comm.getTimeAsLong()};
			}
		};
		client.openCamera("autovideosrc ! videoconvert ! capsfilter caps=video/x-raw,width=1920,height=1080");
		
	}

	/**
	 * Sends one size-prefixed packet and closes the connection. Errors are printed, so openCamera
	 * carries on even if the target cannot be reached.
	 */
	private static void sendData(String ip,int port,byte[]data,boolean hasResponse){
		
		SocketManager sm = new SocketManager(ip, port);
		sm.setAddSizeInfo(true);
		try {
			sm.sendData(data, hasResponse);
			sm.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	}
	

	@Override
	public void finalizeProcess() {
		
		
	}


	@Override
	public void openCamera(String command) throws IOException {
		
		if(useHostAddress)
			clientIp = InetAddress.getLocalHost().getHostAddress();
		
		
		// The server starts before either request, so it is already listening when the target
		// begins sending frames.
		startServer(clientPort);

		//Connect camera
	
		
		CameraCommunication cc = new CameraCommunication();
		// First request: OpenCamera, stamped with the current time and carrying the camera command
		// text.
		cc.setHeader((byte) CameraCommunication.Request.OpenCamera.getTypeIndex(), System.currentTimeMillis());
		cc.addData(command);
		sendData(targetIp, targetPort, cc.encapsulate() ,true);

		
		//Send Data Request Command
		
		cc = new CameraCommunication();
		// Second request: DataRequest, carrying the ip and port where the target should send
		// frames.
		cc.setHeader((byte) CameraCommunication.Request.DataRequest.getTypeIndex(), System.currentTimeMillis());
		cc.addData(clientIp);
		cc.addData(clientPort);		
		byte[]data = cc.encapsulate();
		sendData(targetIp, targetPort, data,true);
		
		
		
	}
	
	@Override
	public void openCamera(String[] command) throws IOException {}
	
	@Override
	public BufferedImage getImage() throws Exception {	
		return image;
	}


	
	@Override
	public BufferedImage getImage(String command) throws Exception {
		return image;
	}

	public String getTargetIp() {
		return targetIp;
	}

	public void setTargetIp(String targetIp) {
		this.targetIp = targetIp;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public boolean isUseHostAddress() {
		return useHostAddress;
	}

	public void setUseHostAddress(boolean useHostAddress) {
		this.useHostAddress = useHostAddress;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public DataReceived getDataReceived() {
		return dataReceived;
	}

	public void setDataReceived(DataReceived dataReceived) {
		this.dataReceived = dataReceived;
	}

	public DataReceived dataReceived;

	public long getTime() {
		return time;
	}
	
	

}
