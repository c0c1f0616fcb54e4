package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

public class ObsolescenceInfo {
	/** Whether the study is flagged "nuked": the file TMP/nuked.&lt;studyUID&gt; exists. */
	public static boolean isStudyObsolete(String studyUID) {
		return new File(IMEnvBase.getEnv("TMP") + "/nuked." + studyUID).exists();
	}
}
