package mellevex.tables;

import mellevex.util.Helper;

/**
 * The rows of a table asked with TableParams. After generateResult(), a page steps with next() and
 * reads with getValue().
 */
public abstract class Result {
	protected FieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected String[] m_sortableFields;
	protected boolean m_hasResult;

	public Result(TableDescriptor tDescriptor) {
		this(tDescriptor.m_fieldManager, tDescriptor.m_tableParams, tDescriptor.m_sortableFields);
	}

	public Result(FieldManager fieldManager, TableParams tParams, String[] sortableFields) {
		m_fieldManager = fieldManager;
		m_tableParams = tParams;
		m_sortableFields = sortableFields;
	}

	/** The field ids of a comma-separated list. */
	protected String[] getFields(String fields) {
		return fields.split(",");
	}

	protected void DEBUG(String msg) {
		Helper.DEBUG(getClass().getSimpleName(), msg);
	}

	public abstract boolean generateResult();

	protected abstract boolean nextRow();

	protected abstract String getFieldValue(String field, String defaultValue);

	protected abstract String[] getFieldValues(String field);

	/** Steps to the next row; false past the last. */
	public boolean next() {
		return nextRow();
	}

	/** The field's value in the current row, "" when it has none. */
	public String getValue(String field) {
		return getFieldValue(field, "");
	}
}
