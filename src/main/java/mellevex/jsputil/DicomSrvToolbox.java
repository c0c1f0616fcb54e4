package mellevex.jsputil;

import mellevex.util.Helper;

import java.sql.SQLException;

public class DicomSrvToolbox {
	/**
	 * The access filter of the DICOM archive at the host (QR_FILTER of its target table row,
	 * "qf_FIELD=pattern" lines), or null when it has none.
	 */
	public static String getQRFilter(String host) {
		try {
			return DotcomToolbox.targetColumn("QR_FILTER", host);
		} catch (SQLException e) {
			Helper.ERRORLOG("DicomSrvToolbox", e.toString());
			return null;
		}
	}
}
