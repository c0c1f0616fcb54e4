package mellevex.util;

/** Keeps the result of calculate() until the timeout passes or invalidateResult() is called. */
public abstract class MemoizationCache<T> {
	private final long m_timeoutMillis;
	private T m_result;
	private long m_calculated;

	protected MemoizationCache(long timeoutMillis) {
		m_timeoutMillis = timeoutMillis;
	}

	protected abstract T calculate() throws Exception;

	public synchronized T getResult() throws Exception {
		if (m_result == null || System.currentTimeMillis() - m_calculated > m_timeoutMillis) {
			m_result = calculate();
			m_calculated = System.currentTimeMillis();
		}
		return m_result;
	}

	public synchronized void invalidateResult() {
		m_result = null;
	}
}
