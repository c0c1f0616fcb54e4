package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestData;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Against the archive that stubs/archive.sh started with the studies of src/test/resources/archive. */
public class QRResultTest {
	private static final String UID = "1.2.826.0.1.3680043.9.7433.";

	private static String tmp(String name) {
		return IMEnvBase.getEnv("TMP") + "/" + name;
	}

	@Before
	public void setUp() throws Exception {
		TestData.devices();
		// writeTextFile with null text deletes the file, and a file that is already gone is not an
		// error.
		for (String f : new String[] { "Studies.result", "nuked." + UID + "2", "moveto." + UID + "3" }) {
			Helper.writeTextFile(tmp(f), null);
		}
	}

	@After
	public void tearDown() {
		System.clearProperty("QR_HOME");
	}

	private static QRResult query(String pnamePattern, int limit) {
		return query("PNAME", pnamePattern, limit);
	}

	private static QRResult query(String field, String pattern, int limit) {
		Properties filters = new Properties();
		filters.setProperty(field, pattern);
		// The arguments are the fields asked for, the filter, the archive's host and the row
		// limit.
		return new QRResult(new IMFieldManager(), new TableParams("PNAME,PID,DATE,RSRC", null, filters), null, "127.0.0.4", limit);
	}

	private static List<String> rows(QRResult result) {
		assertTrue(result.generateResult());
		List<String> rows = new ArrayList<String>();
		while (result.next()) {
			rows.add(result.getValue("PNAME") + "|" + result.getValue("PID") + "|" + result.getValue("DATE") + "|" + result.getValue("RSRC"));
		}
		return rows;
	}

	@Test
	public void findsTheStudiesOfMatchingPatients() {
		QRResult result = query("Doe*", 10);
		assertEquals(List.of("Doe^John|P1|20200105_101500|127.0.0.4@A", "Doe^John|P1|20210310_083000|127.0.0.4@A",
			"Doe^Jane|P2|20220720_141000|127.0.0.4@A"), rows(result));
		assertFalse(result.isCancelled());
	}

	@Test
	public void leavesOutObsoleteAndMovingStudies() {
		Helper.writeTextFile(tmp("nuked." + UID + "2"), "");
		Helper.writeTextFile(tmp("moveto." + UID + "3"), "");
		// Studies UID+"2" and UID+"3" drop out once a nuked or moveto file exists for them.
		assertEquals(List.of("Doe^John|P1|20200105_101500|127.0.0.4@A"), rows(query("Doe*", 10)));
	}

	@Test
	public void matchesTheStudyDateByDateOrRange() {
		assertEquals(List.of("Doe^John|P1|20210310_083000|127.0.0.4@A", "Doe^Jane|P2|20220720_141000|127.0.0.4@A"),
			rows(query("DATE", "20210101-20221231", 10)));
		// A range with no end matches every later date.
		assertEquals(List.of("Smith^Anna|P3|20230101_090000|127.0.0.4@A"), rows(query("DATE", "20221231-", 10)));
		assertEquals(List.of("Doe^John|P1|20200105_101500|127.0.0.4@A"), rows(query("DATE", "20200105", 10)));
	}

	@Test
	public void appliesTheArchivesAccessFilter() throws Exception {
		TestData.sql("UPDATE Target SET QR_FILTER='qf_PID=P2' WHERE ID='ARCHIVE'");
		// The archive row's QR_FILTER limits results to PID P2, even for a pattern that matches
		// every name.
		assertEquals(List.of("Doe^Jane|P2|20220720_141000|127.0.0.4@A"), rows(query("*", 10)));
	}

	@Test
	public void reportsAQueryCutByTheLimit() {
		QRResult result = query("Doe*", 2);
		assertEquals(2, rows(result).size());
		// With limit 2, the three matches are cut to two rows, and the result is cancelled and not
		// complete.
		assertTrue(result.isCancelled());
		assertFalse(result.isComplete());
	}

	@Test
	public void reusesTheCachedResultOfTheSameQueryOnly() {
		assertEquals(3, rows(query("Doe*", 10)).size());
		System.setProperty("QR_HOME", "/nonexistent");
		// QR_HOME now points nowhere, yet the same query still gives 3 rows, so they come from the
		// cache; a new query cannot run and fails.
		assertEquals(3, rows(query("Doe*", 10)).size());
		assertFalse(query("Smith*", 10).generateResult());
	}
}
