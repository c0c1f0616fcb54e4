package mellevex.tables;

/** Knows the fields of a table. */
public interface FieldManager {
	String getTableName();
}
