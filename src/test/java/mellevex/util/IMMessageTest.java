/*
 * Tests IMMessage, whose messages live as files in MESSAGEDIR: creation by access right, who is
 * shown a message, per-user acknowledgements that clear after a set time, expiry, the HTML edit
 * form round trip, and names kept inside the folder. setUp reloads device data, rewrites the
 * Access and Groups tables, and empties MESSAGEDIR, so every test starts with known rights and no
 * message files.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestData;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

import org.junit.Before;
import org.junit.Test;

public class IMMessageTest {
	@Before
	public void setUp() throws Exception {
		TestData.devices();
		// ADMIN is held by users adm and u2 and by group gA; VIEW is held by adm, u1 and gB, so
		// messages by ADMIN go to adm, u2 and gA.
		TestData.sql("DELETE FROM Access", "DELETE FROM Groups",
			"INSERT INTO Access (ID, USERNAME, RIGHTS) VALUES ('adm', 'Doe^John', 'ADMIN,VIEW'), ('u1', 'Roe^Rita', 'VIEW'),"
				+ " ('u2', 'Poe^Paul', 'ADMIN')",
			"INSERT INTO Groups (ID, RIGHTS) VALUES ('gA', 'ADMIN'), ('gB', 'VIEW')");
		for (String f : IMMessage.MESSAGEDIR.list()) {
			new File(IMMessage.MESSAGEDIR, f).delete();
		}
	}

	@Test
	public void aMessageByRightShowsToItsHoldersUntilAcknowledged() throws Exception {
		assertTrue(IMMessage.createMessageByRight("sys", List.of("Backup", "tonight"), "ADMIN", 60, 0, true));
		assertTrue(IMMessage.createMessageByRight("sys", List.of("again"), "ADMIN", 60, 0, true));
		// Two creations with the same prefix "sys" give the numbered names sys0 and sys1.
		assertEquals(Arrays.asList("sys0.msg", "sys1.msg"), sorted(IMMessage.listMessageFiles()));
		// false is expected for the prefix sys1, and also for a right that no Access or Groups row
		// holds.
		assertFalse(IMMessage.createMessageByRight("sys1", List.of("x"), "ADMIN", 60, 0, false));
		assertFalse(IMMessage.createMessageByRight("none", List.of("x"), "NOBODY", 60, 0, false));

		IMMessage msg = new IMMessage("sys0");
		assertEquals("Backup\ntonight", msg.getContent());
		assertEquals(List.of("adm", "u2"), msg.getUsers());
		assertEquals(List.of("gA"), msg.getGroups());
		// A message shows when either the user or the group is listed: u2 is listed by name, u1
		// only through gA.
		assertTrue(msg.shouldShow("u2", "gB"));
		assertTrue(msg.shouldShow("u1", "gA"));
		assertFalse(msg.shouldShow("u1", "gB"));

		IMMessage.doAcknowledge("sys0", "u2");
		// The acknowledgement is written by a static call, so msg must be reloaded before its
		// state reflects it.
		msg.load("sys0");
		assertFalse(msg.shouldShow("u2", "gB"));
		assertTrue(msg.shouldShow("adm", "gB"));
	}

	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void acknowledgementsClearAfterTheirTimeAndMessagesExpire() throws Exception {
		IMMessage msg = new IMMessage();
		msg.setUsers(new String[] { "u1", "u2" });
		// The test relies on this clear time being over after the 400 ms sleep below, when u2 sees
		// the message again; adm is not among the users, so it is never shown to adm.
		msg.setClearAcktime(300);
		msg.save("clear");
		IMMessage.doAcknowledge("clear", "u2");
		msg.load("clear");
		long deadline = msg.getDeadline();
		assertFalse(msg.shouldShow("u2", null));
		assertFalse(msg.shouldShow("adm", null));
		Thread.sleep(400);
		assertTrue(msg.shouldShow("u2", null));
		// Loading the message again leaves its deadline unchanged.
		assertEquals(deadline, new IMMessage("clear").getDeadline());

		msg.setLifetime(0);
		msg.save("expired");
		Thread.sleep(10);
		assertFalse(new IMMessage("expired").shouldShow("u1", null));
	}

	@Test
	public void theEditFormGivesBackTheSameMessage() throws Exception {
		IMMessage msg = new IMMessage();
		// Quotes in the creator and HTML characters in the content check that the form escapes
		// values and gets them back unchanged.
		msg.setCreator("Doe \"adm\"");
		msg.setUsers(new String[] { "u1" });
		msg.setGroups(new String[] { "gB" });
		msg.setLifetime(120);
		msg.setContent(new String[] { "<b>Hi</b> & \"you\"", "line 2" });
		msg.save("edit");
		// The acknowledgement is made before editing so the final check can show that notification
		// times survive the edit.
		IMMessage.doAcknowledge("edit", "u1");
		msg.load("edit");

		String form = msg.getEditForm(new IMSession("adm"), null);
		// User options read "Last, First (id)" from the USERNAME column, with the message's users
		// marked SELECTED.
		assertTrue(form, form.contains("<option value=\"u1\" SELECTED>Roe, Rita (u1)") && form.contains("<option value=\"adm\">Doe, John (adm)"));
		assertTrue(form, form.contains("<option value=\"gB\" SELECTED>gB") && form.contains("<option value=\"gA\">gA"));
		// For lifetime 120, the unit option with value 60, labelled hours, is preselected, and the
		// border colour defaults to red.
		assertTrue(form, form.contains("<option value=\"60\" selected>hours") && form.contains("value=\"red\" selected>Red"));
		// No text keys with these prefixes may remain unresolved in the output.
		assertFalse(form, Pattern.compile("IMADMIN_|GENERIC_|COLOR_|BUTTON_|term[A-Z]").matcher(form).find());

		Map<String, List<String>> fields = submit(form);
		// Changing the border to blue and dropping the showOK checkbox shows up later as a blue
		// background with no acknowledge link.
		fields.put("borderColor", List.of("blue"));
		fields.remove("showOK");
		IMMessage edited = new IMMessage();
		edited.parseEditResult(new IMRequest(request(fields)));
		// save() takes no name here; reading "edit" back afterwards shows the form carries the
		// message name.
		edited.save();
		IMMessage back = new IMMessage("edit");
		assertEquals(msg.getContent(), back.getContent());
		assertEquals(List.of("u1"), back.getUsers());
		assertEquals(List.of("gB"), back.getGroups());
		assertEquals(120, back.getLifetime());
		assertEquals("Doe \"adm\"", back.getCreator());
		assertEquals(msg.whenNotified("u1"), back.whenNotified("u1"));
		String shown = back.getMessageHTML(null);
		assertTrue(shown, shown.contains("background-color: blue") && !shown.contains("acknowledge.jsp"));
	}

	// the values a browser submits for the form
	private static Map<String, List<String>> submit(String form) {
		Map<String, List<String>> fields = new HashMap<String, List<String>>();
		// Unchecked checkboxes are left out, as a browser does; attributes must appear in the
		// order type, name, value.
		Matcher m = Pattern.compile("<input type=(\\w+) name=\"([^\"]+)\"[^>]*? value=\"([^\"]*)\"([^>]*)>").matcher(form);
		while (m.find()) {
			if (!"checkbox".equals(m.group(1)) || m.group(4).contains("checked")) {
				fields.computeIfAbsent(m.group(2), k -> new ArrayList<String>()).add(Helper.htmlDecode(m.group(3)));
			}
		}
		// Each option marked selected, in either case, adds its value, so a multiple select gives
		// a list of values.
		m = Pattern.compile("<select[^>]* name=\"([^\"]+)\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(form);
		while (m.find()) {
			Matcher o = Pattern.compile("<option value=\"([^\"]*)\" (?i:selected)").matcher(m.group(2));
			while (o.find()) {
				fields.computeIfAbsent(m.group(1), k -> new ArrayList<String>()).add(o.group(1));
			}
		}
		m = Pattern.compile("<textarea[^>]* name=\"([^\"]+)\">(.*?)</textarea>", Pattern.DOTALL).matcher(form);
		while (m.find()) {
			fields.put(m.group(1), List.of(Helper.htmlDecode(m.group(2))));
		}
		return fields;
	}

	private static ServletRequest request(Map<String, List<String>> fields) {
		// Every call uses its first argument as the parameter name; getParameter returns the first
		// value, and any other method returns all values as an array.
		return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(), new Class<?>[] { ServletRequest.class },
			(proxy, method, args) -> {
				List<String> values = fields.get(args[0]);
				if ("getParameter".equals(method.getName())) {
					return values == null ? null : values.get(0);
				}
				return values == null ? null : values.toArray(new String[0]);
			});
	}

	@Test
	public void namesStayInsideTheMessageFolder() throws Exception {
		// Letters, digits, space, underscore, dot and hyphen pass, while "/" and non-ASCII letters
		// are refused.
		assertTrue(IMMessage.isMessageNameValid("Backup 2024_01.a-b"));
		assertFalse(IMMessage.isMessageNameValid("a/b"));
		assertFalse(IMMessage.isMessageNameValid("Müll"));

		new IMMessage().save("a");
		IMMessage.doAcknowledge("a", "u1");
		// Renaming moves both the .msg file and the .ack file.
		IMMessage.rename("a", "b");
		assertEquals(Arrays.asList("b.ack", "b.msg"), sorted(IMMessage.MESSAGEDIR.list()));
		IMMessage.delete("b");
		assertEquals(0, IMMessage.MESSAGEDIR.list().length);

		// This file sits one level above MESSAGEDIR; the rename, delete and save calls below use
		// "../" names and must neither touch it nor create anything outside the folder.
		File outside = new File(IMMessage.MESSAGEDIR.getParentFile(), "outside.msg");
		Helper.writeTextFile(outside.getPath(), "content=x\n");
		IMMessage.rename("../outside", "moved");
		IMMessage.delete("../outside");
		new IMMessage().save("../escaped");
		assertTrue(outside.exists());
		assertFalse(IMMessage.exists("../outside"));
		assertFalse(new File(IMMessage.MESSAGEDIR.getParentFile(), "escaped.msg").exists());
		assertEquals(0, IMMessage.MESSAGEDIR.list().length);
	}
}
