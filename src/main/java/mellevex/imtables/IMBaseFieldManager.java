package mellevex.imtables;

import mellevex.tables.FieldManager;

import java.util.regex.Pattern;

public abstract class IMBaseFieldManager implements FieldManager {
	/**
	 * Whether the value matches the filter, a pattern where "*" stands for any characters and "?"
	 * for one. A null value matches nothing.
	 */
	public boolean isMatching(String field, String filter, String value, boolean ignoreCase) {
		if (value == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : filter.split("(?<=[*?])|(?=[*?])")) {
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
			.matcher(value).matches();
	}
}
