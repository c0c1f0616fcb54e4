package mellevex.imtables;

import mellevex.tables.FieldManager;

/** The fields of the archives' tables, one table for each mode. */
public class ArchivesFieldManager implements FieldManager {
	public enum Mode { STUDY, SERIES }

	private final Mode m_mode;

	public ArchivesFieldManager(Mode mode) {
		m_mode = mode;
	}

	public Mode getMode() {
		return m_mode;
	}

	public String getTableName() {
		return m_mode.name();
	}
}
