/*
 * Opens a user's session only after finding the user id in the access table, then makes it the
 * calling thread's current session, which current() returns and RMIContext reads.
 */
package mellevex.imsession;

import mellevex.exception.IMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The session of a user of the access table; the newest one is the current thread's session. */
public class IMSession {
	private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();
	private final String m_userID;

	public IMSession(String userID) throws SQLException, IMException {
		// Cleared first, so a lookup that fails or throws leaves the thread with no current
		// session instead of the previous user's.
		CURRENT.remove();
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"select ID from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
		stmt.setString(1, userID);
		ResultSet rs = stmt.executeQuery();
		boolean known = rs.next();
		stmt.close();
		if (!known) {
			throw new IMException("Unknown user: " + userID);
		}
		m_userID = userID;
		// Reached only once the user is known, so current() never returns a session for an unknown
		// id.
		CURRENT.set(this);
	}

	public static IMSession current() {
		return CURRENT.get();
	}

	public String getUserID() {
		return m_userID;
	}
}
