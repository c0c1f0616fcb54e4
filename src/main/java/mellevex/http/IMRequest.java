/*
 * Reads form fields by name from the wrapped servlet request, adding a fallback for an absent
 * field and a count of a field's repeated values.
 */
package mellevex.http;

import javax.servlet.ServletRequest;

/** The fields of a submitted form. */
public class IMRequest {
	private final ServletRequest m_request;

	public IMRequest(ServletRequest request) {
		m_request = request;
	}

	public String getVal(String name) {
		return m_request.getParameter(name);
	}

	/**
	 * A field sent empty yields "" rather than the default; only an absent field gets the default.
	 */
	public String getVal(String name, String defaultValue) {
		String value = getVal(name);
		return value == null ? defaultValue : value;
	}

	public String[] getVals(String name) {
		return m_request.getParameterValues(name);
	}

	/**
	 * A field absent from the form counts as 0 values.
	 */
	public int size(String name) {
		String[] values = getVals(name);
		return values == null ? 0 : values.length;
	}
}
