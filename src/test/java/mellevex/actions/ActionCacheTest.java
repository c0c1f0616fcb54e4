/*
 * Checks that ActionCache builds one item for each file named <list>.<action> in an owner's
 * filters folder under USERS_DATA, with the file's properties as attributes, and that
 * DcActionManager lists and finds actions. setUp rebuilds the same files and invalidates the cache
 * before each test, so no test sees another's items. Of the files written, notes.txt and #g1's
 * grp.notify give no item, because "txt" and "notify" are not action names.
 */
package mellevex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import mellevex.TestData;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class ActionCacheTest {
	private static void filter(String owner, String file, String text) {
		File folder = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters");
		folder.mkdirs();
		Helper.writeTextFile(folder + "/" + file, text);
	}

	private static TreeSet<String> cached() throws Exception {
		TreeSet<String> items = new TreeSet<String>();
		for (CacheItem item : ActionCache.getActions()) {
			// Items go into a sorted set, so the comparison ignores the order getActions returns
			// them in; e.g. "u1/ct DcDelete {days=30}".
			items.add(item.user + "/" + item.list + " " + item.actionClass.getSimpleName() + " " + item.attributes);
		}
		return items;
	}

	private static List<String> names(DcAction[] actions) {
		List<String> names = new ArrayList<String>();
		for (DcAction action : actions) {
			names.add(action.getName());
		}
		return names;
	}

	@Before
	public void setUp() throws Exception {
		TestData.devices();
		TestData.sql("DELETE FROM Access", "DELETE FROM Groups",
			"INSERT INTO Access (ID) VALUES ('u1'), ('u2')", "INSERT INTO Groups (ID) VALUES ('g1')");
		new File(IMEnvBase.getEnv("USERS_DATA")).mkdirs();
		// Clears each owner's filter files; listFiles gives null when the folder does not exist,
		// hence the empty array.
		for (String owner : new String[] { "u1", "u2", "@system", "#g1" }) {
			File[] files = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters").listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
		}
		// u2's folder, now empty, is removed, so one user has no filters folder at all.
		new File(IMEnvBase.getEnv("USERS_DATA") + "/u2/filters").delete();
		filter("u1", "ct.delete", "days=30\n");
		filter("u1", "ct.forward", "target=B\n");
		filter("u1", "mr.printrep", "printer=p1\n");
		filter("u1", "notes.txt", "x=1\n");
		filter("@system", "all.retrieve", "from=ARCHIVE\n");
		filter("#g1", "grp.notify", "mail=a@b\n");
		ActionCache.invalidate();
	}

	@Test
	public void collectsTheActionFilesOfEveryOwner() throws Exception {
		assertEquals(new TreeSet<String>(Arrays.asList(
			"@system/all DcRetrieve {from=ARCHIVE}",
			"u1/ct DcDelete {days=30}",
			"u1/ct DcForward {target=B}",
			"u1/mr DcPrintRep {printer=p1}")), cached());
	}

	@Test
	public void keepsItsItemsUntilInvalidated() throws Exception {
		int before = cached().size();
		filter("u1", "mr.copy", "to=/x\n");
		// The new file is not seen while the cache keeps its items.
		assertEquals(before, cached().size());
		ActionCache.invalidate();
		assertEquals(before + 1, cached().size());
	}

	@Test
	public void offersNoFileActionsOnADbOnlyDevice() throws Exception {
		assertEquals(Arrays.asList("delete", "printrep", "forward", "retrieve", "compress", "copy", "edit"),
			names(DcActionManager.getActions()));
		assertEquals(0, DcActionManager.getGroupActions().length);
		// Device A is this JVM; once it is DB-only, the action list shrinks without any invalidate
		// call and loses printrep, compress, copy and edit.
		TestData.sql("UPDATE Target SET DB_ONLY='Y' WHERE ID='A'");
		assertEquals(Arrays.asList("delete", "forward", "retrieve"), names(DcActionManager.getActions()));
	}

	@Test
	public void findsActionsByNameAndColumnId() {
		DcAction copy = DcActionManager.getActionForName("copy");
		assertEquals(DcCopy.class, copy.getClass());
		// Each lookup builds a new action object.
		assertNotSame(copy, DcActionManager.getActionForName("copy"));
		assertEquals(DcEdit.class, DcActionManager.getActionForColID(new DcEdit().getFID()).getClass());
		assertNull(DcActionManager.getActionForName("notify"));
		assertNull(DcActionManager.getActionForName("unknown"));
		assertNull(DcActionManager.getActionForColID(null));
	}
}
