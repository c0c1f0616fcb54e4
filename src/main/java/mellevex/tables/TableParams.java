package mellevex.tables;

import mellevex.util.Helper;

import java.util.Properties;
import java.util.TreeSet;

/** The fields, the sort and the filters (field: pattern) asked of a table. */
public class TableParams {
	private final String m_fields;
	private final String m_sort;
	private final Properties m_filters;

	/** @param fields comma-separated field ids. @param sort the field to sort by, "-" before it for descending. */
	public TableParams(String fields, String sort, Properties filters) {
		m_fields = fields;
		m_sort = sort;
		m_filters = filters;
	}

	public String getFields() {
		return m_fields;
	}

	public Properties getFilters() {
		return m_filters;
	}

	/** The sort as a URL query part, or "". */
	public String getPassSort() {
		return m_sort == null ? "" : "&sort=" + Helper.URLEncode(m_sort);
	}

	/** The filters as URL query parts "&amp;f_FIELD=pattern". */
	public String getPassFilters() {
		StringBuilder pass = new StringBuilder();
		for (String field : new TreeSet<String>(m_filters.stringPropertyNames())) {
			pass.append("&f_").append(Helper.URLEncode(field)).append('=').append(Helper.URLEncode(m_filters.getProperty(field)));
		}
		return pass.toString();
	}
}
