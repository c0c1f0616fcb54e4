package mellevex.imtables;

import java.util.Properties;
import java.util.TreeSet;

/** The fields of DICOM studies and their attributes. */
public class IMFieldManager extends IMBaseFieldManager implements DCMFilter {
	// field id: tag and VR; DATE stands for the study date and time.
	private static final Properties TAGS = new Properties();
	static {
		TAGS.setProperty("PNAME", "0010,0010 PN");
		TAGS.setProperty("PID", "0010,0020 LO");
		TAGS.setProperty("PBIRTH", "0010,0030 DA");
		TAGS.setProperty("ACCN", "0008,0050 SH");
		TAGS.setProperty("SDESC", "0008,1030 LO");
		TAGS.setProperty("MODS", "0008,0061 CS");
		TAGS.setProperty("SYUI", "0020,000d UI");
		TAGS.setProperty("DATE", "0008,0020 DA");
	}

	public String getTableName() {
		return "Studies";
	}

	/** The tag "gggg,eeee" of the field, null for a field with none (RSRC). */
	public String getDicomTag(String field) {
		String tag = TAGS.getProperty(field);
		return tag == null ? null : tag.substring(0, 9);
	}

	public String getDicomQuery(Properties filters) {
		StringBuilder query = new StringBuilder();
		for (String field : new TreeSet<String>(filters.stringPropertyNames())) {
			String tag = TAGS.getProperty(field);
			if (tag != null) {
				query.append('(').append(tag.substring(0, 9)).append(") ").append(tag.substring(10))
					.append(" [").append(filters.getProperty(field)).append("]\n");
			}
		}
		if (filters.containsKey("DATE")) {
			query.append("(0008,0030) TM []\n");
		}
		return query.toString();
	}
}
