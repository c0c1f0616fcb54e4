package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DeviceConfig;

/** This device among the devices: its id (SELF_ID) and its row of the target table. */
public class DotcomConfig {
	private final String m_selfId;

	private DotcomConfig(String selfId) {
		m_selfId = selfId;
	}

	public static String selfId() {
		return IMEnvBase.getEnv("SELF_ID");
	}

	public static DeviceConfig selfDevice() throws IMException {
		return new DeviceConfig(selfId());
	}

	/** The configuration, or null when this device has no id. */
	public static DotcomConfig getConfig() {
		return selfId() == null ? null : new DotcomConfig(selfId());
	}

	public String getSelfId() {
		return m_selfId;
	}
}
