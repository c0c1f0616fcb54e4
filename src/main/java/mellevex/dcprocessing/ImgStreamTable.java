package mellevex.dcprocessing;

/**
 * The images a viewer asks for, as "tableId;rowId:fileName;rowId:fileName...". A file still
 * streaming in the previous table carries over with its row.
 */
public class ImgStreamTable {
	ImgStreamTableRow[] rows = new ImgStreamTableRow[0];
	int numRows;
	long tableId = -1;
	long creationTime;

	public ImgStreamTable(ImageStreamer streamer, String table, ImgStreamTable previous, StudyStreamTable study) {
		if (study == null || !study.isValid()) {
			return;
		}
		try {
			String[] parts = table.split(";");
			ImgStreamTableRow[] newRows = new ImgStreamTableRow[parts.length - 1];
			for (int i = 0; i < newRows.length; i++) {
				String[] row = parts[i + 1].split(":", 2);
				newRows[i] = previous == null ? null : previous.takeStreaming(row[1]);
				if (newRows[i] == null) {
					newRows[i] = new ImgStreamTableRow(row[1], study.file(row[1]));
				}
				newRows[i].id = Long.parseLong(row[0]);
			}
			tableId = Long.parseLong(parts[0]);
			rows = newRows;
			numRows = rows.length;
		} catch (RuntimeException e) {
			// a table that does not parse holds no rows
		}
	}

	public boolean isValid() {
		return numRows > 0;
	}

	// the row of the file when it is part way through, marked as copied to the next table
	private ImgStreamTableRow takeStreaming(String fileName) {
		for (ImgStreamTableRow row : rows) {
			if (row != null && row.fileName.equals(fileName) && row.from > 0 && !row.isDone()) {
				row.copied = true;
				return row;
			}
		}
		return null;
	}

	/** Closes the rows that did not carry over. */
	public void cleanUp() {
		for (ImgStreamTableRow row : rows) {
			if (row != null && !row.copied) {
				row.Close();
			}
		}
	}

	public void clearCopiedFlag() {
		for (ImgStreamTableRow row : rows) {
			if (row != null) {
				row.copied = false;
			}
		}
	}
}
