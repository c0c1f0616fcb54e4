package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a remote call carries from device to device: the chain of devices passed and the user. */
public class RMIContext implements Serializable {
	public final List<String> m_lDevices = new ArrayList<String>();
	public String m_userID;

	/** A call starting on this device, made by the current session's user. */
	public RMIContext() {
		addDevID(DotcomConfig.selfId());
		IMSession session = IMSession.current();
		m_userID = session == null ? null : session.getUserID();
	}

	/** Appends the device to the chain; false when it is in the chain already. */
	public boolean addDevID(String deviceId) {
		if (m_lDevices.contains(deviceId)) {
			return false;
		}
		return m_lDevices.add(deviceId);
	}

	/** The device that called the last one of the chain. */
	public String getCallerDevice() {
		return m_lDevices.get(Math.max(0, m_lDevices.size() - 2));
	}

	public String toString() {
		return "user=" + m_userID + ";devices=" + String.join(",", m_lDevices);
	}
}
