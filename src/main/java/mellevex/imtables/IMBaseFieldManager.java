package mellevex.imtables;

import mellevex.tables.FieldManager;

import java.util.regex.Pattern;

public abstract class IMBaseFieldManager implements FieldManager {
	/**
	 * Whether the value matches the filter, a pattern where "*" stands for any characters and "?"
	 * for one. A null value matches nothing. For DATE, as the archive matches it, the date part of
	 * the value ("date_time") is matched by a date or a range "from-to" with either end left open.
	 */
	public boolean isMatching(String field, String filter, String value, boolean ignoreCase) {
		if (value == null) {
			return false;
		}
		if ("DATE".equals(field)) {
			value = value.split("_")[0];
			int dash = filter.indexOf('-');
			if (dash >= 0) {
				String from = filter.substring(0, dash), to = filter.substring(dash + 1);
				return (from.isEmpty() || value.compareTo(from) >= 0) && (to.isEmpty() || value.compareTo(to) <= 0);
			}
		}
		StringBuilder regex = new StringBuilder();
		for (String part : filter.split("(?<=[*?])|(?=[*?])")) {
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
			.matcher(value).matches();
	}
}
