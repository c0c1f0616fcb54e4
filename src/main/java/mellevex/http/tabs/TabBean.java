package mellevex.http.tabs;

import mellevex.exception.IMException;

/**
 * The licence check. No licence can be had for this build: it holds no key and always refuses.
 */
public class TabBean {
	public static void checkLicense(Object caller, boolean log) throws IMException {
		throw new IMException("No licence");
	}

	/** Whether the licence holds the feature bit: never. */
	public static boolean hasLicense(int feature) {
		return false;
	}
}
