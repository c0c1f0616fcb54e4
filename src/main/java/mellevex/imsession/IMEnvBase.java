package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of this device, read from mellevex.properties on the class path. A system property
 * of the same name overrides a setting; the process environment is the last fallback.
 */
public class IMEnvBase {
	private static final Properties SETTINGS = new Properties();
	static {
		try (InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getEnv(String key) {
		String value = System.getProperty(key, SETTINGS.getProperty(key));
		return value != null ? value : System.getenv(key);
	}
}
