package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The groups of the groups table. */
public class IMTypegr extends IMType {
	/** The group ids in order; none when the table cannot be read. */
	public String[] enumValues() {
		List<String> ids = new ArrayList<String>();
		try {
			Statement stmt = IMEnv.getDB().createStatement();
			ResultSet rs = stmt.executeQuery("select ID from " + IMEnvBase.getEnv("GROUPSTBL") + " order by ID");
			while (rs.next()) {
				ids.add(rs.getString("ID"));
			}
			stmt.close();
		} catch (SQLException e) {
			Helper.ERRORLOG("IMTypegr", e.toString());
		}
		return ids.toArray(new String[0]);
	}
}
