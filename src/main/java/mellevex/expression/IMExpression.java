package mellevex.expression;

/** A typed expression; one with SQL is a column, whose id (formula) is its SQL. */
public class IMExpression {
	private final String m_type;
	private final String m_sql;

	public IMExpression(String type) {
		this(type, null);
	}

	public IMExpression(String type, String sql) {
		m_type = type;
		m_sql = sql;
	}

	public String getType() {
		return m_type;
	}

	public String getFormula() {
		return m_sql;
	}

	public String getSQL() {
		return m_sql;
	}
}
