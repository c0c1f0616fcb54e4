package mellevex.tables;

/** What a result is made of: its field manager, its parameters and its sortable fields. */
public class TableDescriptor {
	final FieldManager m_fieldManager;
	final TableParams m_tableParams;
	final String[] m_sortableFields;

	public TableDescriptor(FieldManager fieldManager, TableParams tableParams, String[] sortableFields) {
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_sortableFields = sortableFields;
	}
}
