/*
 * Runs a study-level query against a remote host through an external find script and turns its
 * text output into table rows. createTextFile builds the query from the user filters merged with
 * the host's access filters, writes it to a temporary file and runs the script. It then parses
 * each response block into tag/value pairs and maps them to the requested fields through m_tags,
 * which addRowToContent reads. The rows and metadata (fields, Cancelled, Host) are written out,
 * and checkTextFile reuses such a file only for the same filters and host. filterContent and
 * checkValue apply both filter sets to the rows again, with RSRC computed rather than read from
 * the row.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ObsolescenceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class QRResult extends TextFileResult implements Limited
{
	/**
	 * Set when the script reports CANCELLED; readContent restores it from metadata, and isComplete
	 * reports the result as incomplete while it is set.
	 */
	boolean m_isCancelled;

	String m_host;

	/**
	 * Passed to the script as its -l argument.
	 */
	int m_limit;

	/**
	 * Holds one query tag per entry of m_fields, at the same index; a "_" inside an entry joins
	 * two tags whose values are concatenated.
	 */
	String m_tags[];

	/**
	 * Filters configured for the host, applied on top of the user filters; null when the host has
	 * none.
	 */
	IMProperties m_accessFilters; 
	
	/**
	 * Cached RSRC value, computed on first request and reused after that.
	 */
	private String RSRCValue = null;
	
    /**
     * Adds nothing for a study flagged obsolete or one with a moveto.<uid> file in TMP, so such
     * studies never reach the rows.
     */
    private void addRowToContent(Properties dFields, Vector<String[]> vVals)
    {
    	String studyUID = dFields.getProperty("0020,000d");
    	if (studyUID != null) {
    		if (ObsolescenceInfo.isStudyObsolete(studyUID)){
    			Helper.INFOLOG("QRResult: Excluding study from result due to nuked flag: " + studyUID);
    			return;
    		} else {
    			String env = IMEnvBase.getEnv("TMP");
    			File f = new File( env + "/moveto." + studyUID);    				    			
    			if (f.exists()) {
    				Helper.INFOLOG("QRResult: Excluding study from result due to moveto flag: " + studyUID);
                	return;
    			}
    		}
    	}
    	String[] nRow = new String[m_fields.length];
        for (int i = 0; i < m_fields.length; i++) {
        	String val = null;
            try {
            	// Example: tag "A_B" with A="x" and B="y" gives "x_y"; with B missing it gives
            	// "x"; with A missing it gives null whatever B is.
            	int indSep = m_tags[i].indexOf("_");
            	if (indSep == -1) {
            		val = dFields.getProperty(m_tags[i]);
            	} else {
            		val = dFields.getProperty(m_tags[i].substring(0, indSep));
            		String val2 = null;
            		if (val != null) {
            			val2 = dFields.getProperty(m_tags[i].substring(indSep + 1));
            			if (val2 != null) {
            				val += "_" + val2;
            			}
            		}
            	}
            } catch(Throwable t) {
            }
            nRow[i] = val;
        }
        vVals.add(nRow);
    }

	public boolean generateResult()
	{
		DEBUG("QRResult::generateResult()");
		if (m_content == null) {
			generateContent();
		}
		if (m_content == null) {
			DEBUG("QRResult::generateResult() returns false");
			return false;
		}
		// The row range covers all of m_content and the cursor is reset to -1.
		m_firstRow = 0;
		m_endRow = m_content.length;
		m_currentRow = -1;
		return true;
	}

	protected boolean createTextFile()
	{
        m_isCancelled = false;

        if (m_host == null) {
        	return false;
        }

        // Must be filled before parsing, since addRowToContent reads m_tags for every response.
        m_tags = new String[m_fields.length];
        
        IMFieldManager fMng = (IMFieldManager)m_fieldManager;
		// Cloned so that merging and the empty entries added below do not alter m_filters, which
		// the later filter checks rely on.
		Properties qProperties = (Properties)m_filters.clone();
		if (m_accessFilters != null)
		{
			qProperties = Helper.mergeProperties(qProperties, m_accessFilters);
		}
		
		Helper.DEBUG("QR properties:"+Helper.toString(qProperties));
        for (int i = 0; i < m_fields.length; i++) {
        	if("DATE".equals(m_fields[i])) {
				m_tags[i] = "0008,0020" + "_" + "0008,0030";
			} else {
				m_tags[i] = fMng.getDicomTag(m_fields[i]);
			}
        	
        	// Each shown field, and SYUI below, gets an empty entry when it is unfiltered, so the
        	// query file names it too.
        	if (!qProperties.containsKey(m_fields[i])) {
        		qProperties.setProperty(m_fields[i], "");
        	}
        }

        if (!qProperties.containsKey("SYUI")) {
        	qProperties.setProperty("SYUI", "");
        }
        
        String qrFile = IMEnvBase.getEnv("TMP") + "/qr." + m_resultID + ".dmp";
        try (FileWriter fw = new FileWriter(qrFile)) {
        	DCMFilter fMng4QR = (DCMFilter)m_fieldManager;
            // The query file always starts with a study-level query line, followed by the query
            // built from the properties.
            fw.write("(0008,0052) CS [STUDY]\n");
            fw.write(fMng4QR.getDicomQuery(qProperties));
        } catch (IOException ioe) {
        	DEBUG(Helper.throwable2String(ioe));
        	// The query file is emptied on every exit path, failures included.
        	Helper.writeTextFile(qrFile, null);
        	return false;
        }

        Vector<String> qrArguments = new Vector<>();
        qrArguments.add(IMEnvBase.getEnv("QR_HOME") + "/find.sh");
        qrArguments.add("-h");
        qrArguments.add(m_host);
        qrArguments.add("-f");
        qrArguments.add(qrFile);
        qrArguments.add("-l");
        qrArguments.add("" + m_limit);

        // The script runs with HOME as the only variable in its environment.
        String[] env = new String[1];
        env[0] = "HOME=" + IMEnvBase.getEnv("HOME");

        Process p = null;
        try {
        	p = Runtime.getRuntime().exec(qrArguments.toArray(new String[0]), env);
        } catch(IOException ioe) {
        	DEBUG(Helper.throwable2String(ioe));
        	Helper.writeTextFile(qrFile, null);
        	return false;
        }
        
        // The script's error output is read and dropped, so that it never fills the pipe.
        final InputStream errors = p.getErrorStream();
        new Thread() { public void run() { try { while (errors.read() != -1); } catch (IOException e) {} } }.start();

        BufferedReader resultReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line = null;
        Vector<String[]> vVals = new Vector<>();
        Properties dFields = new Properties();
        try {
            // "RESPONSE: " starts a new record and flushes the pending one, "CANCELLED" marks
            // truncation, lines starting with "(" carry one tag each, and any other line is
            // skipped.
            while (null != (line = resultReader.readLine())) {
            	if (line.startsWith("RESPONSE: ")) {
            		if (!dFields.isEmpty()) {
            			addRowToContent(dFields, vVals);
            			dFields.clear();
            		}
            		continue;
            	} else if (line.startsWith("CANCELLED")) {
            		m_isCancelled = true;
            		continue;
            	} else if (!line.startsWith("(")) {
            		continue;
            	}
            	String key = null;
            	String val = null;
            	try {
            		// For a line "(gggg,eeee) VR value" the key is characters 1 to 9, "gggg,eeee",
            		// and remLine starts at index 15, just past "(gggg,eeee) VR ".
            		key = line.substring(1, 10);
            		String remLine = line.substring(15);
            		if (remLine.startsWith("(")) {
            			// If we came here: the rem. line starts with "(nnnn..(nnnn,nnnn) CS (nnnn,nnnn)" which
            			// means that there is no value associated with the current tag.
            			val = "";
            		}
            		else if (remLine.startsWith("[")) {
                		int pos1 = line.indexOf("[");
                		int pos2 = line.indexOf("]", pos1);
                		// A bracketed value whose content has even length and ends in a space has
                		// that space dropped: "[ABC ]" gives pos2-pos1 = 5, which is odd, so the
                		// value is "ABC"; "[AB]" gives 3 but has no trailing space, so the value
                		// stays "AB".
                		if ((pos2 -pos1) % 2 == 1 && line.charAt(pos2 - 1) == ' ') {
                			val = line.substring(pos1 + 1, pos2 - 1);
                		}
                		else {
                			val = line.substring(pos1 + 1, pos2);
                		}
            		}
            		else {
                		// An unbracketed value ends at the first space.
                		int sPos = remLine.indexOf(" ");
                		if (sPos == -1) {
                			val = remLine;
                		} else {
                			val = remLine.substring(0, sPos);
                		}
            		}
            	} catch(Throwable t) {
            	}
            	// A line too short for the fixed offsets throws inside the try and leaves key or
            	// val null, so it is skipped.
            	if (key != null && val!= null) {
            		dFields.setProperty(key, val);
            	}
            }
        } catch(IOException ioe) {
        	DEBUG(Helper.throwable2String(ioe));
        }
        // The process is destroyed once its output ends or reading fails; the last record, which
        // no RESPONSE line follows, is flushed here.
        p.destroy();
        if (!dFields.isEmpty()) {
        	addRowToContent(dFields, vVals);
        }
        m_content = vVals.toArray(new String[0][0]);            
        Helper.writeTextFile(qrFile, null);

		// Metadata stored with the rows lets checkTextFile and readContent validate and restore
		// this result later.
		m_metaData.setFields(m_fields);
		m_metaData.setMetaValue("Cancelled", "" + m_isCancelled);
		m_metaData.setMetaValue("Host", m_host);

		writeContent();

        return true;
	}

	/**
	 * A stored result is reused only when its filters and its host both match this query.
	 */
	protected boolean checkTextFile()
	{
		return (super.checkTextFile() &&
				isFilteredCorrectly() &&
				isRightHost());
	}

    protected boolean isRightHost()
	{
		if (m_resultID == null) {
			DEBUG("QRResult::isRightHost() m_resultID is null -> false");
			return false;
        }
		if (m_metaData == null) {
			DEBUG("QRResult::isRightHost() m_metaData is null -> false");
			return false;
        }
		if (m_host == null) {
			return false;
		}
		// Compared with the Host value that createTextFile writes.
		return m_host.equals(m_metaData.getMetaValue("Host"));
	}

	protected void readContent()
	{
		super.readContent();
		if (m_metaData != null) {
			m_isCancelled = "true".equals(m_metaData.getMetaValue("Cancelled"));
		}
	}

	public QRResult(TableDescriptor tDescriptor,
					String host, String afmSearch,
					String filterStr, int limit)
	{
		super(tDescriptor);
		m_limit = limit;
		m_host = host;
		initAccessFilter();
		objectInit();
	}

	public QRResult(FieldManager fieldManager, TableParams tParams,
					String[] sortableFields, String host, int limit)
	{
		super(fieldManager, tParams, sortableFields);
		m_host = host;
        m_limit = limit;
		initAccessFilter();
		objectInit();
	}
	
	/**
	 * Keys prefixed "qf_" are stored without the prefix and other keys as they are, so "qf_X" and
	 * "X" both set X, and whichever is enumerated last wins.
	 */
	private void initAccessFilter() {
		m_accessFilters = null;		
		String qrFilters = DicomSrvToolbox.getQRFilter(m_host);
		Helper.DEBUG("QRResult Filter for device:" + m_host + " : " + qrFilters);
		if (qrFilters != null)
		{
			m_accessFilters = new IMProperties();
			IMProperties properties = new IMProperties();
			try {
				properties.recLoad(new ByteArrayInputStream(qrFilters.getBytes("UTF-8")));
				Enumeration keys = properties.keys();
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					if (key.startsWith("qf_"))
					{
						m_accessFilters.setProperty(key.substring(3), properties.getProperty(key));
						Helper.DEBUG("qf_ starting property set, key:" + key.substring(3) + " ,value:" + properties.getProperty(key));
					}
					else
					{
						m_accessFilters.setProperty(key, properties.getProperty(key));
						Helper.DEBUG("NOT qf_ starting property set, key:" + key + " ,value:" + properties.getProperty(key));
					}
				}
			}
			catch (UnsupportedEncodingException e) {
				Helper.defaultCatch(e);
			}
		}
	}
	
	public boolean isCancelled()
	{
		return m_isCancelled;
	}

	public boolean isComplete()
        {
            return !m_isCancelled;
        }
        
	public int getLimit()
	{
		return m_limit;
	}        	

	/**
	 * Example: host "pacs1" and self ID "dev7" give "pacs1@dev7"; with no config or no self ID the
	 * value is "pacs1@".
	 */
	protected String getFieldValue(String field, String defaultValue) {
		if("RSRC".equals(field)) {
			if(RSRCValue == null) {
				DotcomConfig cfg = DotcomConfig.getConfig();
				if (cfg == null) {
					RSRCValue = m_host  + "@";
				} else {
					String selfId = cfg.getSelfId(); 
					if (selfId == null) {
						RSRCValue = m_host + "@";
					} else {
						RSRCValue = m_host + "@" + selfId;
					}
				}
			}
			return RSRCValue;
		} else {
			return super.getFieldValue(field, defaultValue);
		}
	}
	
	/**
	 * Keeps only the non-null rows in which every field passes both the user and the access
	 * filters, then records the filters in metadata; with no user filters nothing is filtered at
	 * all.
	 */
	protected void filterContent()
	{
		if (m_content == null || m_filters == null || m_filters.isEmpty()) {
			return;
		}
		Vector<String[]> vVals = new Vector<>();
		IMFieldManager fMng = (IMFieldManager)m_fieldManager;
		for (int i = 0; i < m_content.length; i++) {
			String row[] = m_content[i];
			if (row != null) {
				boolean rowIsOK = true;
				for (int j = 0; rowIsOK && j < row.length; j++) {
					String refValue = row[j]; 
					if("RSRC".equals(m_fields[j])) {
						// The RSRC value is derived from the host and
						// this device, not taken from the row.
						refValue = getFieldValue("RSRC", "");
					}
					rowIsOK = checkValue(fMng, m_fields[j], refValue);
				}
				if (rowIsOK) {
					vVals.add(row);
				}
			}
		}
		m_content = vVals.toArray(new String[0][0]);
		m_metaData.setFilters(m_filters);
	}

	///////////////////////
	//     Implements Limited  
	public boolean isPostLimit()
	{
		return false;
	}
	
	/**
	 * A missing or empty filter places no constraint, so a field must match both its user filter
	 * and its access filter only where these are set.
	 */
	protected boolean checkValue(IMBaseFieldManager fieldManager, String field, String refValue)
	{
		String filter = m_filters.getProperty(field);
		if (filter != null && ! "".equals(filter)) {
			if (!fieldManager.isMatching(field, filter, refValue, true)) {
				return false;
			}
		}
		if (m_accessFilters != null)
		{
			filter = m_accessFilters.getProperty(field);
			if (filter != null && ! "".equals(filter)) {
				if (!fieldManager.isMatching(field, filter, refValue, true)) {
					return false;
				}
			}
		}
		return true;
	}
} // class QRResult
