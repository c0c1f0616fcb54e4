package mellevex.types.string;

import mellevex.types.IMType;

/** DICOM person names: Last^First^Middle^Prefix^Suffix. */
public class IMTypePN extends IMType {
	/** For "ListNameFormat": "Last, First Middle"; any other format gives the name as it is. */
	public String displayNameByFormat(String name, String format) {
		if (name == null) {
			return "";
		}
		if (!"ListNameFormat".equals(format)) {
			return name;
		}
		String[] parts = (name + "^^").split("\\^", -1);
		String given = (parts[1] + " " + parts[2]).trim();
		return given.isEmpty() ? parts[0] : parts[0] + ", " + given;
	}
}
