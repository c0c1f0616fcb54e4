/*
 * Holds one matched action: owner ID, list name, action class and the properties read when it was
 * matched.
 */
package mellevex.actions;

import java.util.Properties;

public class CacheItem {
	public final String user, list;
	public final Class<? extends DcAction> actionClass;
	public final Properties attributes;
	CacheItem(String user, String list, Class<? extends DcAction> actionClass, Properties attributes) {
		this.user = user;
		this.list = list;
		this.actionClass = actionClass;
		this.attributes = attributes;
	}
}
