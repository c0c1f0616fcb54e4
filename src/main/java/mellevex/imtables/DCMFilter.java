package mellevex.imtables;

import java.util.Properties;

/** Turns filters (field: pattern) into a DICOM query. */
public interface DCMFilter {
	/** The dump lines "(gggg,eeee) VR [value]" of the fields with a DICOM attribute. */
	String getDicomQuery(Properties filters);
}
