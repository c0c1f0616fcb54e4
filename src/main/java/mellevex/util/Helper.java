/*
 * Static helpers that log through one shared logger, encode URLs and HTML, merge properties, write
 * UTF-8 text files, check character sets, build table header HTML and format timestamps. A failed
 * file write is logged through defaultCatch and not thrown, so callers never see the exception.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Static helpers: logging, encoding, text files. */
public class Helper {
	private static final Logger LOG = Logger.getLogger("mellevex");

	public static void INFOLOG(String msg) {
		LOG.info(msg);
	}

	public static void ERRORLOG(String msg) {
		LOG.severe(msg);
	}

	public static void ERRORLOG(String where, String msg) {
		LOG.severe(where + ": " + msg);
	}

	public static void DEBUG(String msg) {
		LOG.fine(msg);
	}

	public static void DEBUG(String where, String msg) {
		LOG.fine(where + ": " + msg);
	}

	public static String toString(Object o) {
		return o instanceof Throwable ? throwable2String((Throwable) o) : String.valueOf(o);
	}

	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void defaultCatch(Throwable t) {
		LOG.log(Level.WARNING, "caught", t);
	}

	public static String URLEncode(String s) {
		try {
			// Java always supports UTF-8, so this catch does not fire in practice; as in form
			// encoding, a space becomes '+'.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String URLDecodeUTF8(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new set holding both; the second's keys win. */
	public static Properties mergeProperties(Properties first, Properties second) {
		Properties merged = new Properties();
		merged.putAll(first);
		// This second putAll runs last, so for a key held by both sets, e.g. a=1 and a=2, the
		// result holds a=2.
		merged.putAll(second);
		return merged;
	}

	/** Writes the text to the file as UTF-8; null text deletes the file. */
	public static void writeTextFile(String path, String text) {
		try {
			if (text == null) {
				Files.deleteIfExists(new File(path).toPath());
			} else {
				// Files.write creates or truncates the file, but a missing parent folder raises an
				// IOException, which is logged and not thrown.
				Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			defaultCatch(e);
		}
	}

	/** Whether s holds only the characters of allowed, where "x..y" stands for the range x to y. */
	public static boolean containsOnly(String s, String allowed) {
		// A null string fails; an empty one passes, as its loop never runs.
		if (s == null) {
			return false;
		}
		for (char c : s.toCharArray()) {
			boolean ok = false;
			for (int i = 0; !ok && i < allowed.length(); i++) {
				// A range needs x, "..", y at i to i+3; e.g. allowed "a..z_" and c '_': at i=0 the
				// range test fails, i jumps to 3, the loop's i++ moves to 4, and '_' matches.
				if (allowed.startsWith("..", i + 1) && i + 3 < allowed.length()) {
					ok = c >= allowed.charAt(i) && c <= allowed.charAt(i + 3);
					i += 3;
				} else {
					ok = c == allowed.charAt(i);
				}
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public static String htmlEncode(String s) {
		if (s == null) {
			return null;
		}
		// The & goes first, so the & of the entities added after it is not encoded again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String htmlDecode(String s) {
		if (s == null) {
			return null;
		}
		// The &amp; goes last, so "&amp;lt;" decodes to "&lt;" and not to "<".
		return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	/** A table header row, one cell for each comma-separated title. */
	public static String header3D(String titles) {
		StringBuilder row = new StringBuilder("<tr>");
		for (String title : titles.split(",")) {
			row.append("<th class=BgDark>").append(title).append("</th>");
		}
		return row.append("</tr>").toString();
	}

	public static String longToDateTimeSeparated(long millis) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
		// uses the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
