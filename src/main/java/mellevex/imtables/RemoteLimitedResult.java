/*
 * Fetches rows for a table from a peer device's query page over HTTP and serves them through the
 * Result cursor. generateResult sends the fields, sort, filters and limit, plus either the archive
 * mode or the table name, as query parameters. parseRemoteResult then splits the reply into one
 * Properties per line. The first line is a header carrying ISCOMPLETE, so the cursor starts at 0
 * and the first nextRow lands on index 1, the first data row.
 */
package mellevex.imtables;

import mellevex.dotcom.HttpSettings;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class RemoteLimitedResult extends Result implements Limited
{
	static final String QUERY_DOTCOM_PATH =
		"/dotcom/queryDotcom.jsp";

	/**
	 * Index into m_result, where index 0 is the header line.
	 */
	int     m_currentRow;
	boolean m_isComplete;
	String  m_peer;
	Properties[] m_result;
	int m_limit;
	/**
	 * Number of data lines, not counting the header.
	 */
	int m_numOfResults = 0;

	public RemoteLimitedResult(TableDescriptor tDescriptor, String peer, int limit)
	{
		super(tDescriptor);
		this.m_currentRow  =  0;
		this.m_result      = null;
		this.m_peer        = peer;
		this.m_limit       = limit;
		m_isComplete = false;
	}

	public RemoteLimitedResult(FieldManager fieldManager,
							   TableParams tParams,
							   String[] sortableFields,
							   String peer,
							   int limit)
	{
		super(fieldManager, tParams, sortableFields);
		this.m_currentRow  =  0;
		this.m_result      = null;
		this.m_peer        = peer;
		this.m_limit       =  limit;
		m_isComplete = false;
	}

	public boolean isComplete()
	{
		return m_isComplete;
	}

	public int getLimit()
	{
		return m_limit;
	}        	

	public int countAll()
	{
		return m_numOfResults;
	}        	

	/**
	 * Example: fields A and B give "cFields=" plus the URL-encoded "A\nB"; no fields give an empty
	 * string.
	 */
	private String getPassFields()
	{
		String fLst[] = getFields(m_tableParams.getFields());
		String fields = "";
		try {
            for (int i = 0; i < fLst.length; i++) {
            	fields += "\n" + fLst[i];
            }
		} catch(Throwable t) {
		}
		if (! "".equals(fields)) {
			fields = "cFields=" + Helper.URLEncode(fields.substring(1));
		}
		return fields;
	}

	void parseRemoteResult(InputStream is) throws IOException
	{
        Vector<Properties> vRes = new Vector<>();
        BufferedReader resultReader = new BufferedReader(new InputStreamReader(is));
        StreamTokenizer res = new StreamTokenizer(resultReader);

        // Every byte is a word character except '=', '&' and newline, which come back as single
        // tokens.
        res.resetSyntax();
        res.wordChars(0, 255);
        res.ordinaryChar('=');
        res.ordinaryChar('&');
        res.ordinaryChar('\n');

        String key = "";
        String val = "";
        // 0 at line start, 1 after '&' (the next word is a key), 2 after '=' (the next word is a
        // value); a pair is stored when the next '&' or newline arrives, so "&NAME=A%20B&ID=7"
        // gives NAME="A B" and ID="7", with only the value URL-decoded.
        int state = 0;
        Properties dFields = new Properties();

        while(-1 != res.nextToken()) {
        	if (res.ttype == '\n') {
        		if (state > 0) {
                    dFields.setProperty(key, val);
                    key = "";
                    val = "";
            	}
                // Every newline adds an entry, even an empty one, so a header plus three rows
                // gives four entries and m_numOfResults of 3; pairs after the last newline are
                // never added.
                vRes.addElement(dFields);
                dFields = new Properties();
        		state = 0;
        	} else if (res.ttype == '&') {
        		if (state > 0) {
        			dFields.setProperty(key, val);
        			key = "";
        			val = "";
        		}
        		state = 1;
        	} else if (res.ttype == '=') {
                state = 2;
        	} else if (state == 1) {
                key = res.sval;
        	} else if (state == 2) {
                val = Helper.URLDecodeUTF8(res.sval);
        	}
        }
        m_result = vRes.toArray(new Properties[0]);
        m_numOfResults = m_result.length > 0 ? m_result.length - 1 : 0;
        m_hasResult = true;
        m_isComplete = "true".equals(m_result[0].getProperty("ISCOMPLETE", "false"));
	}

	public boolean generateResult()
	{
		TableParams tParams = m_tableParams;

		String args = (getPassFields() +
					   tParams.getPassSort() +
					   tParams.getPassFilters() +
					   "&limit=" + m_limit);

                if(m_fieldManager instanceof ArchivesFieldManager)
                  	args += "&afmMode=" + ((ArchivesFieldManager) m_fieldManager).getMode().name();
                else
                	args += "&table=" + m_fieldManager.getTableName();
		
		String path = QUERY_DOTCOM_PATH + "?" + args;
		try {
			DeviceConfig config = new DeviceConfig(m_peer);
			URL url = (new HttpSettings(m_peer)).createURL(path);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();

			// The connect timeout comes from the device config in seconds, while reading may take
			// up to 180 seconds.
			http.setConnectTimeout(config.getConnectionTimeout() * 1000);
			http.setReadTimeout(180000);

			http.setInstanceFollowRedirects(true);

			Helper.DEBUG("RemoteLimitedResult", "getting " + url);

			http.connect();

			int ret = http.getResponseCode();
			// Any status outside 200 to 299, such as 404, fails the call.
			if (ret / 100 != 2) {
				throw new IOException("Http(s) request to " + url + " returned response code " + ret);
			}
			InputStream is = http.getInputStream();
			parseRemoteResult(is);
			is.close();
			http.disconnect();
			return true;
		} catch (Throwable e) {
			// Any failure is logged and clears m_result, so nextRow and the field getters then
			// return false or null.
			if (e.getMessage() != null) {
		        Helper.ERRORLOG("RemoteLimitedResult", "Exception: " + e.getMessage());
			}
			DEBUG("EXCEPTION: " + Helper.throwable2String(e));

			m_result = null;
			return false;
		}
	}

	protected boolean nextRow()
	{
		if (m_result == null) {
			return false;
		}
		boolean hasRow = false;
		try {
			// Past the last entry the index error is caught and false is returned.
			m_currentRow++;
			hasRow = (m_result[m_currentRow] != null);
		} catch(Throwable t) {
		}
		return hasRow;
	}

	protected String getFieldValue(String field, String defaultValue)
	{
		if (m_result == null) {
			return null;
		}
		// A field missing from the current row yields the default.
		String value = m_result[m_currentRow].getProperty(field);
		return (value == null) ? defaultValue : value;
	}

	protected String[] getFieldValues(String field)
	{
		if (m_result == null) {
			return null;
		}
		String value = m_result[m_currentRow].getProperty(field);
		if (value == null) {
			return null;
		}
		// A row holds at most one value per field, so the array has a single element.
		String values[] = new String[1];
		values[0] = value;
		return values;
	}

	///////////////////////
	//     Implements Limited        
	public boolean isPostLimit()
	{
		return false;
	}
}
