package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** One image file of a table and how far it has been streamed. */
public class ImgStreamTableRow {
	long id;
	final String fileName;
	final long flength;
	/** The offset of the next chunk. */
	long from = 0;
	boolean copied = false;
	private final File file;
	private RandomAccessFile raf;
	private boolean opened = false;

	ImgStreamTableRow(String fileName, File file) {
		this.fileName = fileName;
		this.file = file;
		flength = file == null ? 0 : file.length();
	}

	/** Reads the next chunk of at most max bytes into buf; the bytes read, or -1 when the file fails. */
	public int getChunk(int max, byte[] buf) {
		try {
			if (!opened) {
				if (file == null) {
					return -1;
				}
				raf = new RandomAccessFile(file, "r");
				opened = true;
			}
			raf.seek(from);
			int read = raf.read(buf, 0, (int) Math.min(Math.min(max, buf.length), flength - from));
			if (read < 0) {
				return -1;
			}
			from += read;
			if (isDone()) {
				Close();
			}
			return read;
		} catch (IOException e) {
			return -1;
		}
	}

	public boolean isDone() {
		return opened && from >= flength;
	}

	public void Close() {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			// nothing more to read anyway
		}
	}
}
