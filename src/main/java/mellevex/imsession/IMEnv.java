package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase {
	private static Connection db;

	/** The connection to the database of DB_URL, opened once and reused. */
	public static synchronized Connection getDB() throws SQLException {
		if (db == null || db.isClosed()) {
			db = DriverManager.getConnection(getEnv("DB_URL"));
		}
		return db;
	}
}
