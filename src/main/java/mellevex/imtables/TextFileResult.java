package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * A result kept in the text file TMP/&lt;result id&gt;.result with its metadata, and read back from
 * there while it was made for the same fields and filters.
 */
public abstract class TextFileResult extends Result {
	protected String[][] m_content;
	protected int m_firstRow;
	protected int m_endRow;
	protected int m_currentRow;
	protected String[] m_fields;
	protected Properties m_filters;
	protected String m_resultID;
	protected TextFileMetaData m_metaData;

	public TextFileResult(TableDescriptor tDescriptor) {
		super(tDescriptor);
	}

	public TextFileResult(FieldManager fieldManager, TableParams tParams, String[] sortableFields) {
		super(fieldManager, tParams, sortableFields);
	}

	/** Takes the fields and filters of the table parameters; the result id is the table's name. */
	protected void objectInit() {
		m_fields = getFields(m_tableParams.getFields());
		m_filters = m_tableParams.getFilters();
		m_resultID = m_fieldManager.getTableName();
		m_metaData = new TextFileMetaData();
		m_content = null;
	}

	/** Makes the content and its text file. */
	protected abstract boolean createTextFile();

	/** Leaves out the rows that the filters do not match. */
	protected abstract void filterContent();

	/** Reads the text file while it still fits, else creates, filters and writes it anew. */
	protected void generateContent() {
		if (checkTextFile()) {
			readContent();
			return;
		}
		m_metaData = new TextFileMetaData();
		if (createTextFile()) {
			filterContent();
			writeContent();
		}
	}

	private String textFile() {
		return IMEnvBase.getEnv("TMP") + "/" + m_resultID + ".result";
	}

	/** Whether the text file exists and holds the fields asked; the file is read into m_metaData. */
	protected boolean checkTextFile() {
		if (m_resultID == null || !new File(textFile()).exists()) {
			return false;
		}
		m_metaData = new TextFileMetaData();
		m_metaData.recRead(textFile());
		return String.join("\t", m_fields).equals(m_metaData.getFields());
	}

	/** Whether the text file was filtered by the filters asked. */
	protected boolean isFilteredCorrectly() {
		return m_metaData != null && m_metaData.getFilters().equals(m_filters);
	}

	/** Takes the rows out of the text file that checkTextFile() read; the rest is the metadata. */
	protected void readContent() {
		m_content = new String[Integer.parseInt((String) m_metaData.remove("Rows"))][];
		for (int i = 0; i < m_content.length; i++) {
			String[] row = ((String) m_metaData.remove("Row." + i)).split("\t", -1);
			for (int j = 0; j < row.length; j++) {
				row[j] = "~".equals(row[j]) ? null : Helper.URLDecodeUTF8(row[j]);
			}
			m_content[i] = row;
		}
	}

	/** Writes the metadata and the content to the text file; a null value is kept as "~". */
	protected void writeContent() {
		IMProperties stored = new IMProperties();
		stored.putAll(m_metaData);
		stored.setProperty("Rows", "" + m_content.length);
		for (int i = 0; i < m_content.length; i++) {
			String[] row = new String[m_content[i].length];
			for (int j = 0; j < row.length; j++) {
				row[j] = m_content[i][j] == null ? "~" : Helper.URLEncode(m_content[i][j]);
			}
			stored.setProperty("Row." + i, String.join("\t", row));
		}
		stored.recWrite(textFile());
	}

	protected boolean nextRow() {
		return m_content != null && ++m_currentRow < m_endRow;
	}

	protected String getFieldValue(String field, String defaultValue) {
		int col = Arrays.asList(m_fields).indexOf(field);
		String value = col < 0 ? null : m_content[m_currentRow][col];
		return value == null ? defaultValue : value;
	}

	protected String[] getFieldValues(String field) {
		String value = getFieldValue(field, null);
		return value == null ? null : new String[] { value };
	}
}
