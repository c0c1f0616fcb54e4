/*
 * Keeps a cached result's description as prefixed keys of one property set: the tab-joined field
 * list, "Meta." values and "Filter." entries, which TextFileResult compares with a new request's
 * fields and filters.
 */
package mellevex.imtables;

import mellevex.util.IMProperties;

import java.util.Properties;

/** What a cached result was made from: its fields, filters and other values. */
public class TextFileMetaData extends IMProperties {
	public void setFields(String[] fields) {
		setProperty("Fields", String.join("\t", fields));
	}

	public String getFields() {
		return getProperty("Fields");
	}

	public void setMetaValue(String key, String value) {
		setProperty("Meta." + key, value);
	}

	public String getMetaValue(String key) {
		return getProperty("Meta." + key);
	}

	/**
	 * Old Filter. keys go first so a dropped filter does not linger: old {A,B} and new {A} leave
	 * only Filter.A.
	 */
	public void setFilters(Properties filters) {
		getFilters().stringPropertyNames().forEach(field -> remove("Filter." + field));
		filters.stringPropertyNames().forEach(field -> setProperty("Filter." + field, filters.getProperty(field)));
	}

	public Properties getFilters() {
		Properties filters = new Properties();
		for (String key : stringPropertyNames()) {
			if (key.startsWith("Filter.")) {
				// substring(7) strips the seven characters of "Filter.".
				filters.setProperty(key.substring(7), getProperty(key));
			}
		}
		return filters;
	}
}
