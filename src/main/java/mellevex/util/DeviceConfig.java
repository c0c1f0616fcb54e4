/*
 * Reads a device's DB_ONLY flag and connection timeout once, at construction, from its row in the
 * table named by TARGETTBL, and keeps them unchanged. A missing row or any SQL error becomes an
 * IMException, so an instance exists only for a device that has a row.
 */
package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The data of a device: its row of the target table. */
public class DeviceConfig {
	private final boolean m_dbOnly;
	private final int m_connectionTimeout;

	public DeviceConfig(String deviceId) throws IMException {
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"select DB_ONLY, CONN_TIMEOUT from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
			stmt.setString(1, deviceId);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				stmt.close();
				throw new IMException("No Target table entry for device: " + deviceId);
			}
			// Only the exact value "Y" counts as DB-only; null, "y" or "N" all give false.
			m_dbOnly = "Y".equals(rs.getString("DB_ONLY"));
			m_connectionTimeout = rs.getInt("CONN_TIMEOUT");
			stmt.close();
		} catch (SQLException e) {
			throw new IMException(e.toString());
		}
	}

	public boolean isDbOnly() {
		return m_dbOnly;
	}

	/** In seconds. */
	public int getConnectionTimeout() {
		return m_connectionTimeout;
	}
}
