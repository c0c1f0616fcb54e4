/*
 * Loads and stores properties as UTF-8 text, whereas Properties' own load of an InputStream reads
 * ISO-8859-1. recRead opens the file and hands it to recLoad. Any IOException is logged via
 * Helper.defaultCatch, and the set keeps what it already held.
 */
package mellevex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Properties kept in UTF-8 files; a failure is logged. */
public class IMProperties extends Properties {
	public void recRead(String path) {
		try (InputStream in = new FileInputStream(path)) {
			recLoad(in);
		} catch (IOException e) {
			Helper.defaultCatch(e);
		}
	}

	/**
	 * This does not close in; recRead's try block closes the file.
	 */
	public void recLoad(InputStream in) {
		try {
			load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Helper.defaultCatch(e);
		}
	}

	public void recWrite(String path) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			store(out, null);
		} catch (IOException e) {
			Helper.defaultCatch(e);
		}
	}
}
