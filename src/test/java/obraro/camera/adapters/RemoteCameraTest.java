/*
 * Runs the inspect server as a separate Java process and drives it over its socket protocol. Each
 * request is a CameraCommunication message sent on a fresh SocketManager connection. Class setup
 * waits until the server answers a connection request, then starts the client in this JVM so that
 * its window can be checked. Frame delivery is measured by a local receiver that counts decoded
 * messages carrying data. framesInASecond samples that counter to tell whether frames still flow
 * after each control request.
 */
package obraro.camera.adapters;

import static obraro.TestSupport.freePort;
import static obraro.TestSupport.javaCommand;
import static obraro.TestSupport.waitFor;
import static obraro.TestSupport.windowShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obraro.TestSupport.Listener;
import obraro.camera.ObraroInspectClient;
import obraro.camera.adapters.CameraCommunication.Request;
import obraro.io.net.SocketManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * ObraroInspectServer on port 1000, in a program of its own, and ObraroInspectClient on port 1005, started as their
 * main methods start them.
 */
public class RemoteCameraTest {

	private static Process server;
	private static File serverOutput;

	@BeforeClass
	public static void startServerAndClient() throws Exception {
		// Server output goes to a temporary file so that the pipeline test can search it for a
		// state warning.
		serverOutput = File.createTempFile("server", ".log");
		serverOutput.deleteOnExit();
		server = javaCommand(ObraroInspectServer.class.getName()).redirectErrorStream(true).redirectOutput(serverOutput)
				.start();
		SocketManager first = new SocketManager("127.0.0.1", 1000, true);
		// Retries until the server accepts; the lambda captures first, so every attempt reuses one
		// manager.
		assertTrue(waitFor(() -> first.sendData(message(Request.Connection), true), 20000));
		first.closeConnection();
		// The answer is a single zero byte.
		assertArrayEquals("the answer to a request that comes as the server starts", new byte[1], first.getReceivedData());
		ObraroInspectClient.main(new String[0]);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static byte[] message(Request request, Object... data) {
		CameraCommunication cc = new CameraCommunication();
		// The header holds the request type and the current time as its timestamp.
		cc.setHeader((byte) request.getTypeIndex(), System.currentTimeMillis());
		for (Object d : data) {
			if (d instanceof String)
				cc.addData((String) d);
			else
				cc.addData((int) (Integer) d);
		}
		return cc.encapsulate();
	}

	private static void send(Request request, Object... data) {
		SocketManager sm = new SocketManager("127.0.0.1", 1000, true);
		assertTrue(sm.sendData(message(request, data), true));
		sm.closeConnection();
		// Every request sent this way must be answered with exactly one byte.
		assertEquals(1, sm.getReceivedData().length);
	}

	@Test
	public void aMessageClearedAndFilledAgainHoldsOnlyItsNewData() {
		CameraCommunication cc = new CameraCommunication();
		cc.setHeader((byte) Request.OpenCamera.getTypeIndex(), 1);
		cc.addData("videotestsrc");
		// Encapsulating before clear checks that clear also drops data that was already packed, so
		// the decoded envelope holds only the port added afterwards.
		cc.encapsulate();
		cc.clear();
		cc.setHeader((byte) Request.DataRequest.getTypeIndex(), 2);
		cc.addData(1005);
		List<CameraDataContainer> envelope = new CameraCommunication().decapsulate(cc.encapsulate());
		assertEquals(1, envelope.size());
		assertEquals(1005, envelope.get(0).data);
	}

	@Test(timeout = 60000)
	public void clientShowsTheServersFramesTitledWithItsAddressAndTheFramesDate() throws Exception {
		assertTrue(windowShows("127\\.0\\.0\\.1 \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d .*", 1920, 1080, 20000));
	}

	/** @return the port of a receiver that counts the frames it is sent */
	private static int receiver(AtomicInteger count) throws Exception {
		int port = freePort();
		SocketManager receiver = new SocketManager();
		receiver.setAddSizeInfo(true);
		receiver.server.socketActions.add(new Listener() {
			public byte[] dataReceived(Socket source, byte[] data) {
				// Counts only messages whose first container decodes to data.
				if (new CameraCommunication().decapsulate(data).get(0).data != null)
					count.incrementAndGet();
				return null;
			}
		});
		receiver.startServer(port);
		return port;
	}

	@Test(timeout = 60000)
	public void serverObeysDataRequestPausePlayStopAndCloseConnection() throws Exception {
		AtomicInteger count = new AtomicInteger();
		int port = receiver(count);
		send(Request.DataRequest, "127.0.0.1", port);
		// Waiting for more than two frames shows that the stream keeps running rather than sending
		// once.
		assertTrue(waitFor(() -> count.get() > 2, 10000));
		// Pause and Stop must each halt frames for a whole second, and Play must restart them
		// after either one.
		for (Request stop : new Request[] { Request.Pause, Request.Stop }) {
			send(stop);
			assertEquals("frames after " + stop, 0, framesInASecond(count));
			send(Request.Play);
			assertTrue(framesInASecond(count) > 0);
		}
		// CloseConnection halts frames too, and a new DataRequest to the same port must restart
		// them.
		send(Request.CloseConnection);
		assertEquals(0, framesInASecond(count));
		send(Request.DataRequest, "127.0.0.1", port);
		assertTrue("frames after a new DataRequest", waitFor(() -> count.get() > 2, 10000));
	}

	@Test(timeout = 60000)
	public void aNewClientsOpenCameraStopsTheOldPipelineAndFramesGoOn() throws Exception {
		AtomicInteger count = new AtomicInteger();
		// Opens a new pipeline while the old one may still be streaming; the server log must not
		// hold the warning about a state change of the old pipeline.
		send(Request.OpenCamera, "autovideosrc ! videoconvert ! capsfilter caps=video/x-raw,width=1920,height=1080");
		send(Request.DataRequest, "127.0.0.1", receiver(count));
		assertTrue(waitFor(() -> count.get() > 2, 10000));
		String output = new String(Files.readAllBytes(serverOutput.toPath()));
		assertFalse(output, output.contains("PLAYING instead of the NULL state"));
	}

	private static int framesInASecond(AtomicInteger count) throws InterruptedException {
		// The half-second wait lets frames already on their way arrive before the reset, so only
		// frames sent during the following second are counted.
		Thread.sleep(500);
		count.set(0);
		Thread.sleep(1000);
		return count.get();
	}

}
