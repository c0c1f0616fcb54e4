package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

/** Rows and folders the tests start from: the devices A (this JVM), B (the web app), PEER, ARCHIVE. */
public class TestData {
	public static void sql(String... statements) throws SQLException {
		try (Statement stmt = IMEnv.getDB().createStatement()) {
			for (String s : statements) {
				stmt.execute(s);
			}
		}
	}

	public static void devices() throws SQLException {
		sql("DELETE FROM Target",
			"INSERT INTO Target (ID, HOST) VALUES ('A', '127.0.0.1'), ('B', '127.0.0.2'), ('PEER', '127.0.0.3'), ('ARCHIVE', '127.0.0.4')");
		for (String folder : new String[] { "MAIN_DATA", "USERS_DATA", "TMP", "CONF" }) {
			new File(IMEnvBase.getEnv(folder)).mkdirs();
		}
	}
}
