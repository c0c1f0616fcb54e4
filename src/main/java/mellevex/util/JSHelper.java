package mellevex.util;

import mellevex.imsession.IMSession;

/** The HTML of the buttons of the pages. */
public class JSHelper {
	/** A link button labelled by the text of key, titled by that of titleKey, greyed when disabled. */
	public static String getJsLocalizedButton(String key, String titleKey, boolean disabled) {
		return "<span class=\"" + (disabled ? "ButtonDisabled" : "Button") + "\" title=\""
			+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey)) + "\">"
			+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key)) + "</span>";
	}

	/** A submit button labelled by the text of key, with the given name and onclick script. */
	public static String getJsInputLocalizedButton(IMSession session, String key, String name, String onClick) {
		return "<input type=submit class=Button name=\"" + name + "\" onclick=\"" + onClick + "\" value=\""
			+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(key)) + "\">";
	}
}
