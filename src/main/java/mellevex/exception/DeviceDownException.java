package mellevex.exception;

/** The device is marked down, so it is not contacted. */
public class DeviceDownException extends IMException {
	public DeviceDownException(String deviceId) {
		super("Device is down: " + deviceId);
	}
}
