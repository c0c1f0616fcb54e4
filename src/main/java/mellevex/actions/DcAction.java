package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

/**
 * An action that runs on the studies of an owner's filter list. The list's settings for the action
 * are in the filter file USERS_DATA/&lt;owner&gt;/filters/&lt;list&gt;.&lt;action name&gt;.
 */
public abstract class DcAction {
	private final String m_name;
	private final String m_fid;
	private String m_user;
	private String m_list;

	protected DcAction(String name, String fid) {
		m_name = name;
		m_fid = fid;
	}

	public String getName() {
		return m_name;
	}

	/** The id of the action's column. */
	public String getFID() {
		return m_fid;
	}

	/** The list name when the filter file belongs to this action, else null. */
	public String isActionFile(String path) {
		String fname = new File(path).getName();
		String suffix = "." + m_name;
		if (fname.endsWith(suffix) && fname.length() > suffix.length()) {
			return fname.substring(0, fname.length() - suffix.length());
		}
		return null;
	}

	public void setList(String user, String list) {
		m_user = user;
		m_list = list;
	}

	/** The properties of the current owner's list for this action. */
	public Properties getConfigProperties() {
		IMProperties props = new IMProperties();
		props.recRead(IMEnvBase.getEnv("USERS_DATA") + '/' + m_user + "/filters/" + m_list + "." + m_name);
		return props;
	}
}
