package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DotcomToolbox {
	/** The id of the target table's device at the address, or null when there is none. */
	public static String checkIPAddress(String ip, String deviceId) throws SQLException {
		return targetColumn("ID", ip);
	}

	/** The column of the target table's row of the host, or null when there is none. */
	static String targetColumn(String column, String host) throws SQLException {
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"select " + column + " from " + IMEnvBase.getEnv("TARGETTBL") + " where HOST=?");
		stmt.setString(1, host);
		ResultSet rs = stmt.executeQuery();
		String value = rs.next() ? rs.getString(column) : null;
		stmt.close();
		return value;
	}
}
