/*
 * Drives the imagestream websocket end to end. A Viewer sends one-letter text commands (S for the
 * study, P for parameters, M, T for a table of files, G) and reads the replies. Each R header
 * announces one binary chunk of a file. next() joins the chunks into whole files by row id and
 * checks that each chunk arrives at the expected offset and length, so the tests can compare the
 * result byte for byte with the files study() wrote.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** A viewer on the websocket of the web app that Maven started on 127.0.0.2. */
public class ImageStreamTest {
	private static final File STUDY = new File(IMEnvBase.getEnv("MAIN_DATA") + "/studies/ST1");
	private static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();

	@BeforeClass
	public static void study() throws Exception {
		STUDY.mkdirs();
		Random random = new Random(7);
		// A fixed seed gives the same contents on each run; the big file spans many chunks and the
		// small one few.
		for (String[] f : new String[][] { { "big.dcm", "1300000" }, { "mid.dcm", "200000" }, { "small.dcm", "5000" } }) {
			byte[] data = new byte[Integer.parseInt(f[1])];
			random.nextBytes(data);
			Files.write(new File(STUDY, f[0]).toPath(), data);
			FILES.put(f[0], data);
		}
	}

	/** The viewer's side: messages arrive whole, text as String, binary as byte[]. */
	static class Viewer implements WebSocket.Listener {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream binary = new ByteArrayOutputStream();
		final WebSocket ws;
		/** The bytes of each file as the R messages put them together. */
		final Map<String, ByteArrayOutputStream> files = new HashMap<String, ByteArrayOutputStream>();
		String lastHeader;

		Viewer() throws Exception {
			ws = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.2:" + IMEnvBase.getEnv("HTTP_PORT") + "/imagestream"), this).get();
		}

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				received.add(text.toString());
				text.setLength(0);
			}
			// The websocket delivers the next message only after request(1); without it, the
			// viewer would stall after the first message.
			ws.request(1);
			// Returning null lets the client reuse the data at once, which is fine because the
			// text was appended and the bytes copied.
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			byte[] part = new byte[data.remaining()];
			data.get(part);
			binary.write(part, 0, part.length);
			if (last) {
				received.add(binary.toByteArray());
				binary.reset();
			}
			ws.request(1);
			return null;
		}

		void send(String message) throws Exception {
			ws.sendText(message, true).get();
		}

		/** The next text message, echoing pings and putting chunks together on the way. */
		String next() throws Exception {
			while (true) {
				// After 20 seconds without a message, m is null and s.startsWith throws, which
				// ends the test instead of hanging it.
				Object m = received.poll(20, TimeUnit.SECONDS);
				if (m instanceof byte[]) {
					if (lastHeader != null) {
						// The header fields split by ';' are [1] row id, [2] file size, [3] offset
						// in the file and [4] chunk length; e.g. "R1;1;200000;0;4096;" is row 1 of
						// a 200000-byte file.
						String[] h = lastHeader.split(";");
						assertEquals(Integer.parseInt(h[4]), ((byte[]) m).length);
						ByteArrayOutputStream file = files.computeIfAbsent(h[1], k -> new ByteArrayOutputStream());
						// The offset must equal the bytes kept so far, so a chunk that is lost,
						// repeated or out of order fails here.
						assertEquals(Long.parseLong(h[3]), file.size());
						file.write((byte[]) m, 0, ((byte[]) m).length);
						lastHeader = null;
					}
					continue;
				}
				String s = (String) m;
				// Messages starting with A are sent back unchanged.
				if (s.startsWith("A")) {
					send(s);
				} else if (s.startsWith("R")) {
					lastHeader = s;
				} else {
					return s;
				}
			}
		}
	}

	@Test
	public void streamsTheAskedImagesToTheViewer() throws Exception {
		Viewer viewer = new Viewer();
		viewer.send("SNOSUCHSTUDY");
		assertEquals("Sfalse", viewer.next());
		viewer.send("SST1");
		assertEquals("Strue", viewer.next());
		viewer.send("PbwDecrement=0.5;bwAvgWeight=x");
		// Only bwDecrement takes the new value; bwAvgWeight=x leaves 0.98, and the reply lists
		// every parameter.
		assertEquals("PbwIncrement=1.002;bwAgIncrement=0.01;bwDecrement=0.5;bwThresholdIncrement=0.9;"
			+ "bwThresholdDecrement=0.8;bwAvgWeight=0.98", viewer.next());
		viewer.send("M");
		assertTrue(viewer.next().startsWith("M"));
		viewer.send("T1;1:big.dcm;2:missing.dcm;3:small.dcm");
		// The missing file of row 2 is reported with -1 before the table ends with D1.
		assertEquals("E1;2;-1;missing.dcm", viewer.next());
		assertEquals("D1", viewer.next());
		assertArrayEquals(FILES.get("big.dcm"), viewer.files.get("1").toByteArray());
		assertArrayEquals(FILES.get("small.dcm"), viewer.files.get("3").toByteArray());
		viewer.send("G");
		assertTrue(viewer.next().startsWith("GbwAcc="));
	}

	@Test
	public void aNewTableCarriesOverTheImageInProgress() throws Exception {
		Viewer viewer = new Viewer();
		viewer.send("SST1");
		assertEquals("Strue", viewer.next());
		viewer.send("T1;1:mid.dcm");
		Object first = viewer.received.poll(20, TimeUnit.SECONDS);
		assertTrue(((String) first).startsWith("R1;1;200000;0;4096;"));
		// poll took the header, not next(), so it is handed to the viewer by hand for the chunk
		// that follows.
		viewer.lastHeader = (String) first;
		viewer.send("T2;5:small.dcm;1:mid.dcm");
		// Row 1 of the new table goes on from the offset already sent, or the offset check in
		// next() would fail; no D1 may come before D2.
		assertEquals("D2", viewer.next());
		assertArrayEquals(FILES.get("mid.dcm"), viewer.files.get("1").toByteArray());
		assertArrayEquals(FILES.get("small.dcm"), viewer.files.get("5").toByteArray());
	}
}
