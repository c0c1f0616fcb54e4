package mellevex.types;

import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

/** A type of field values, known by its code. */
public abstract class IMType {
	/** "PN": person names; "gr": group ids; null for another code. */
	public static IMType getTypeFor(String code) {
		if ("PN".equals(code)) {
			return new IMTypePN();
		}
		if ("gr".equals(code)) {
			return new IMTypegr();
		}
		return null;
	}
}
