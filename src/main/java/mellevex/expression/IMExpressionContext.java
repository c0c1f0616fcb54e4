package mellevex.expression;

/** The table that the aggregates of an expression run over. */
public class IMExpressionContext {
	private final String m_table;

	public IMExpressionContext(String table) {
		m_table = table;
	}

	/**
	 * The rest of an aggregate's scalar subquery: the table as alias y and, when the condition is
	 * not empty, the column compared with it, e.g. "FROM T y WHERE y.COL ='A'".
	 */
	public String getAggregateInnerSelectTail(String colid, String condition) {
		String tail = "FROM " + m_table + " y";
		if (condition != null && !condition.isEmpty()) {
			tail += " WHERE y." + colid + " " + condition;
		}
		return tail;
	}
}
