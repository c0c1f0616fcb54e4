package mellevex.dcprocessing;

/**
 * The highest throughput (KB per ms) over the last window of time, measured in buckets of
 * window/buckets nanoseconds. A value set by initTo counts as measured for one window.
 */
public class RollingMaxMeter {
	private final long m_bucketNanos;
	private final long[] m_period;
	private final long[] m_bytes;
	private float m_initValue = 0f;
	private long m_initUntil;

	public RollingMaxMeter(ImageStreamer streamer, long windowNanos, int buckets) {
		m_bucketNanos = windowNanos / buckets;
		m_period = new long[buckets];
		m_bytes = new long[buckets];
	}

	public synchronized void initTo(float kbPerMs) {
		m_initValue = kbPerMs;
		m_initUntil = System.nanoTime() + m_bucketNanos * m_period.length;
	}

	public synchronized void addVal(long nanoTime, int bytes) {
		long period = nanoTime / m_bucketNanos;
		int i = (int) (period % m_period.length);
		if (m_period[i] != period) {
			m_period[i] = period;
			m_bytes[i] = 0;
		}
		m_bytes[i] += bytes;
	}

	public synchronized float getMax() {
		long now = System.nanoTime();
		float max = now < m_initUntil ? m_initValue : 0f;
		for (int i = 0; i < m_period.length; i++) {
			if (m_period[i] > now / m_bucketNanos - m_period.length) {
				max = Math.max(max, m_bytes[i] / 1000f / (m_bucketNanos / 1e6f));
			}
		}
		return max;
	}
}
