package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the resource bundle mellevex/messages. */
public class LocalizedMessage {
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("mellevex.messages");

	/** The text of the key, or the key itself when the bundle lacks it. */
	public static String getSimpleMessage(String key) {
		try {
			return MESSAGES.getString(key);
		} catch (MissingResourceException e) {
			Helper.ERRORLOG("LocalizedMessage", "no text for " + key);
			return key;
		}
	}
}
