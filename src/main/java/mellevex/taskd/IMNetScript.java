package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

import java.io.File;

public class IMNetScript {
	/** Whether the device is marked down: the file TMP/peerdown.&lt;deviceId&gt; exists. */
	public static boolean isPeerDown(String deviceId) {
		return new File(IMEnvBase.getEnv("TMP") + "/peerdown." + deviceId).exists();
	}
}
