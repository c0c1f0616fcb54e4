/*
 * Tests RemoteLimitedResult against a peer stub started once for the class in a separate JVM, then
 * queries it through generateResult and reads rows back with next and getValue. The stub filters
 * rows by glob pattern, sorts them and cuts them at the limit, and its answer's ISCOMPLETE flag
 * shows up as isComplete. The tests cover limits, archive mode, three ways a query can fail, and
 * parseRemoteResult fed directly with a hand-written answer.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestData;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.TableParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Against the peer stub (stubs/PeerDevice.java) on 127.0.0.3 serving src/test/resources/peer/tables.txt. */
public class RemoteLimitedResultTest {
	private static Process peer;

	@BeforeClass
	public static void startPeer() throws Exception {
		peer = new ProcessBuilder("java", "stubs/PeerDevice.java", "127.0.0.3", IMEnvBase.getEnv("HTTP_PORT"),
			"src/test/resources/peer/tables.txt").inheritIO().start();
		// Returns as soon as one connection succeeds; after 300 failed tries of 100 ms each, about
		// 30 seconds, it ends without throwing.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.3", Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")))) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopPeer() {
		peer.destroy();
	}

	@Before
	public void setUp() throws Exception {
		TestData.devices();
	}

	/**
	 * Asks for PNAME and PID, sorted by PNAME descending because of the leading "-", keeping rows
	 * whose PID matches "p*"; the stub's glob ignores case, so P1 and P2 match.
	 */
	private static RemoteLimitedResult query(FieldManager table, String peerId, int limit) {
		Properties filters = new Properties();
		filters.setProperty("PID", "p*");
		return new RemoteLimitedResult(table, new TableParams("PNAME,PID", "-PNAME", filters), null, peerId, limit);
	}

	private static List<String> rows(RemoteLimitedResult result) {
		List<String> rows = new ArrayList<String>();
		while (result.next()) {
			// ACCN is never requested, so every expected row string ends in an empty third part.
			rows.add(result.getValue("PNAME") + "|" + result.getValue("PID") + "|" + result.getValue("ACCN"));
		}
		return rows;
	}

	@Test
	public void getsTheMatchingRowsOfThePeerUpToTheLimit() {
		RemoteLimitedResult result = query(new IMFieldManager(), "PEER", 2);
		assertTrue(result.generateResult());
		// Descending order puts "Müller^Jörg" before "Doe^John"; the peer holds three matches, so
		// a limit of 2 leaves the result incomplete and countAll counts only the two rows
		// returned.
		assertEquals(List.of("Müller^Jörg|P2|", "Doe^John|P1|"), rows(result));
		assertEquals(2, result.countAll());
		assertFalse(result.isComplete());

		result = query(new IMFieldManager(), "PEER", 10);
		assertTrue(result.generateResult());
		// With a limit of 10, all three matches fit, so the peer reports the answer as complete.
		assertEquals(3, result.countAll());
		assertTrue(result.isComplete());
	}

	@Test
	public void asksArchivesByTheirMode() {
		// Empty filters and no sort; only PNAME is asked for, so the single expected row has empty
		// PID and ACCN parts.
		RemoteLimitedResult result = new RemoteLimitedResult(new ArchivesFieldManager(ArchivesFieldManager.Mode.STUDY),
			new TableParams("PNAME", null, new Properties()), null, "PEER", 5);
		assertTrue(result.generateResult());
		assertEquals(List.of("Archived^Ann||"), rows(result));
	}

	@Test
	public void givesNoRowsWhenThePeerCannotAnswer() throws Exception {
		// While this marker file exists, generateResult for PEER must fail; the finally block
		// removes it so later queries reach the peer again.
		File down = new File(IMEnvBase.getEnv("TMP"), "peerdown.PEER");
		down.createNewFile();
		try {
			assertFalse(query(new IMFieldManager(), "PEER", 2).generateResult());
		} finally {
			down.delete();
		}
		assertFalse(query(new IMFieldManager(), "NOBODY", 2).generateResult());
		// A table name the stub does not know gets a 404, and next then yields no rows.
		RemoteLimitedResult result = query(() -> "NoSuchTable", "PEER", 2);
		assertFalse(result.generateResult());
		assertFalse(result.next());
	}

	@Test
	public void parsesEncodedValuesAndEmptyAnswers() throws Exception {
		RemoteLimitedResult result = query(new IMFieldManager(), "PEER", 2);
		// The answer uses the stub's format, so "%26" and "%3D" decode to "&" and "=", and "PID="
		// gives an empty value.
		result.parseRemoteResult(new ByteArrayInputStream(
			"&ISCOMPLETE=true\n&PNAME=a%26b%3Dc&PID=\n&PNAME=x\n".getBytes(StandardCharsets.UTF_8)));
		assertTrue(result.isComplete());
		assertEquals(List.of("a&b=c||", "x||"), rows(result));
		// A second parse with only the header line leaves no rows, so its rows replace those of
		// the first parse rather than adding to them.
		result.parseRemoteResult(new ByteArrayInputStream("&ISCOMPLETE=false\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals(0, result.countAll());
		assertFalse(result.isComplete());
	}
}
