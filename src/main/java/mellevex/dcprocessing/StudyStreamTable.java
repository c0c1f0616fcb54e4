package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;

/** The image files of one study: the folder MAIN_DATA/studies/&lt;accid&gt;. */
public class StudyStreamTable {
	final File folder;

	public StudyStreamTable(ImageStreamer streamer, String accid) {
		folder = new File(IMEnvBase.getEnv("MAIN_DATA") + "/studies", accid);
	}

	public boolean isValid() {
		return Helper.containsOnly(folder.getName(), "0..9a..zA..Z_.-") && !folder.getName().startsWith(".")
			&& folder.isDirectory();
	}

	/** The study's file of that name, null for a name that is no plain file name. */
	File file(String name) {
		return name.contains("/") || name.startsWith(".") ? null : new File(folder, name);
	}
}
