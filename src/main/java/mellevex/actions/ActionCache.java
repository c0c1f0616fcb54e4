/*
 * Builds and memoizes the list of filter actions found on disk for each user, the "@system" user
 * and each group. calculate reads IDs from the tables named by ACCESSTBL and GROUPSTBL, and
 * collectUser scans <USERS_DATA>/<id>/filters, asking each candidate action whether a file is its
 * own and recording a CacheItem per match. getActions returns the cached list and invalidate drops
 * it, so the next call rebuilds.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.MemoizationCache;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class ActionCache extends MemoizationCache<List<CacheItem>> {
	static final ActionCache CACHE = new ActionCache();
	
	public static List<CacheItem> getActions() throws Exception {
		return CACHE.getResult();
	}
	
	public static void invalidate() {
		CACHE.invalidateResult();
	}

	ActionCache() {
		super(90 * 60000);
	}

	protected List<CacheItem> calculate() throws SQLException {
		Helper.INFOLOG("Collecting actions starts");
		LinkedList<CacheItem> actions = new LinkedList<CacheItem>();
		DcAction[] singleActions = DcActionManager.getActions();
		DcAction[] groupActions = DcActionManager.getGroupActions();
		
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("ACCESSTBL"));
				ResultSet users = stmt.executeQuery()) {
			while(users.next()) {
				String user = users.getString("ID");
				collectUser(actions, user, singleActions);
			}
		}
		// "@system" has no row in the user table, so it is scanned here with the same per-user
		// actions.
		collectUser(actions, "@system", singleActions);
		
		// Group filters
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnvBase.getEnv("GROUPSTBL"));
				ResultSet g = stmt.executeQuery()) {
			while(g.next()) {
				// Group folders are named by the group ID prefixed with '#', and only group
				// actions are tried on them.
				String user = "#" + g.getString("ID");
				collectUser(actions, user, groupActions);
			}
		}
		
		Helper.INFOLOG("Collecting actions ends");
		return actions;
	}

	private void collectUser(List<CacheItem> actions, String user,
			DcAction[] dca) {
		File folder = new File(IMEnvBase.getEnv("USERS_DATA") + '/' + user + "/filters");
		File[] filters = folder.listFiles();
		// listFiles gives null when the folder is missing or not a directory, so that ID
		// contributes nothing.
		if(filters == null) return;
		for(File filt: filters) {
			for(DcAction action: dca) {
				// A file is tried against every action, so one file can yield several items.
				String list = action.isActionFile(filt.getPath());
				if(list != null) {
					// The same action instances serve every ID, so setList must run before
					// getConfigProperties is read for this item.
					action.setList(user, list);
					Helper.INFOLOG("Add action '" + user + "/" + list + "' : " + action.getClass() + " : " + Helper.toString(action.getConfigProperties()));
					actions.add(new CacheItem(user, list, action.getClass(), action.getConfigProperties()));
				}
			}
		}
	}
}
