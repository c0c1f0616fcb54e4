/*
 * Runs the SQL that aggregate expression functions generate against a real table, and checks the
 * results, the fallbacks on an empty table, and the argument checks. table() creates AggData with
 * four rows, one of them NULL in NUM and WHEN_DONE, and AggEmpty, an empty copy.
 */
package mellevex.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellevex.TestData;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class AggregateTest {
	private static final IMExpression NUM = new IMExpression("number", "NUM");
	private static final IMExpression NAME = new IMExpression("string", "NAME");
	private static final IMExpression WHEN = new IMExpression("datetime", "WHEN_DONE");

	@BeforeClass
	public static void table() throws Exception {
		TestData.sql("DROP TABLE IF EXISTS AggData", "DROP TABLE IF EXISTS AggEmpty",
			"CREATE TABLE AggData (NUM INT, NAME VARCHAR(20), WHEN_DONE DATETIME)",
			"CREATE TABLE AggEmpty LIKE AggData",
			"INSERT INTO AggData VALUES (2, 'b', '2021-01-01 10:00:00'), (4, 'a', '2020-05-05 08:00:00'),"
				+ " (9, 'b', '2022-02-02 12:00:00'), (NULL, 'c', NULL)");
	}

	private static String run(String table, IMExpressionFunction f, IMExpression... args) throws Exception {
		// The context gives getSQL only the table name, and the result is prefixed with nothing
		// but SELECT, so the SQL must name its table itself; the value is the first column of the
		// first row.
		String sql = f.getSQL(new IMExpressionContext(table), args).getSQL();
		try (Statement stmt = IMEnv.getDB().createStatement(); ResultSet rs = stmt.executeQuery("SELECT " + sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void aggregatesRunOnTheDatabase() throws Exception {
		assertEquals("15", run("AggData", new IMExpressionFunctionSum(), NUM));
		// NUM holds 2, 4, 9 and NULL, so the sum is 15 and the average 15/3 = 5, because SUM, AVG
		// and COUNT skip NULL.
		assertEquals("5.0000", run("AggData", new IMExpressionFunctionAvg(), NUM));
		assertEquals("3", run("AggData", new IMExpressionFunctionCount(), NUM));
		// Two rows have NAME 'b'.
		assertEquals("2", run("AggData", new IMExpressionFunctionCountIf(), NAME, new IMExpression("string", "'b'")));
		assertEquals("a", run("AggData", new IMExpressionFunctionMin(), NAME));
		assertEquals("2022-02-02 12:00:00", run("AggData", new IMExpressionFunctionMax(), WHEN));
	}

	@Test
	public void emptyTablesGiveTheFallbacks() throws Exception {
		// With no rows, the functions give fallbacks instead of NULL: 0 for Sum and CountIf, "-"
		// for a string Max, and a zero datetime for a datetime Min.
		assertEquals("0", run("AggEmpty", new IMExpressionFunctionSum(), NUM));
		assertEquals("0", run("AggEmpty", new IMExpressionFunctionCountIf(), NAME, new IMExpression("string", "'b'")));
		assertEquals("-", run("AggEmpty", new IMExpressionFunctionMax(), NAME));
		assertEquals("0000-00-00 00:00:00", run("AggEmpty", new IMExpressionFunctionMin(), WHEN));
	}

	private static void assertRefused(String message, IMExpressionFunction f, IMExpression... args) {
		try {
			f.getSQL(new IMExpressionContext("AggData"), args);
			fail(message);
		} catch (IMException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void argumentsAreChecked() throws Exception {
		assertRefused("Function 'Sum' called with 2 parameters", new IMExpressionFunctionSum(), NUM, NUM);
		assertRefused("Function 'CountIf' called with 1 parameters", new IMExpressionFunctionCountIf(), NAME);
		assertRefused("Function 'Avg' called with illegal type: string", new IMExpressionFunctionAvg(), NAME);
		assertRefused("Function 'Max' called with illegal type: boolean", new IMExpressionFunctionMax(), new IMExpression("boolean", "B"));
		// A field list with a comma is refused as the first argument of countif.
		assertRefused("composite field is not allowed in countif:A,B", new IMExpressionFunctionCountIf(),
			new IMExpression("string", "A,B"), NAME);
		// A Sum of an interval keeps the interval type; the context is null here and no SQL is
		// run.
		assertEquals("interval", new IMExpressionFunctionSum().getResult(null, new IMExpression[] { new IMExpression("interval") }).getType());
		try {
			new IMExpressionFunctionCount().getValue(null, new IMExpression[] { NUM });
			fail();
		} catch (IMException e) {
			assertEquals("Function 'getValue' is not implemented in 'count'", e.getMessage());
		}
	}
}
