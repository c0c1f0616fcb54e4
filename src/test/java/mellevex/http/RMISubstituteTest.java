/*
 * invokeThere runs a static method of this program on another device and returns its result; these
 * tests call device B. whoAmI reports the device the call ran on, whose session it ran as, and the
 * devices the call passed through.
 */
package mellevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestData;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.DeviceDownException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** This JVM is device A; the web app that Maven started on 127.0.0.2 is device B. */
public class RMISubstituteTest {
	public static String whoAmI(RMIContext context, String arg) {
		return DotcomConfig.selfId() + ":" + IMSession.current().getUserID() + ":" + arg + ":" + context.m_lDevices;
	}

	public static String fails(RMIContext context, String arg) {
		throw new IllegalStateException("broken " + arg);
	}

	public static String fileName(RMIContext context, File file) {
		return file.getName();
	}

	@Before
	public void setUp() throws Exception {
		TestData.devices();
		TestData.sql("REPLACE INTO Access (ID, USERNAME) VALUES ('alice', 'Smith^Alice')");
		// whoAmI must see the session made here on B.
		new IMSession("alice");
	}

	private static String call(String method) throws Exception {
		return (String) RMISubstitute.invokeThere(null, "B", RMISubstituteTest.class, method, new Object[] { "x" });
	}

	@Test
	public void runsTheMethodOnTheOtherDeviceAsTheCaller() throws Exception {
		// The call ran on B for alice, and the context lists A, then B.
		assertEquals("B:alice:x:[A, B]", call("whoAmI"));
	}

	@Test
	public void reportsWhatStopsACall() throws Exception {
		assertFails("whoAmI", null, "Circle detected");
		assertFails("fails", null, "failed to execute commands");
		// Once A's row names another host, B refuses the call.
		TestData.sql("UPDATE Target SET HOST='127.0.0.9' WHERE ID='A'");
		assertFails("whoAmI", null, "refused to execute commands");
		// A peerdown.B file in TMP marks B as down, which gives a DeviceDownException; finally
		// removes the file so later tests reach B.
		File down = new File(IMEnvBase.getEnv("TMP"), "peerdown.B");
		down.createNewFile();
		try {
			assertFails("whoAmI", DeviceDownException.class, "down");
		} finally {
			down.delete();
		}
	}

	@Test
	public void runsOnlyMethodsOfTheProgramOnTheArgumentsOfACall() throws Exception {
		// Both a File argument and a JDK class are refused.
		assertFails(RMISubstituteTest.class, "fileName", new File("x"), null, "java.io.File; not a class a call carries");
		assertFails(String.class, "valueOf", "x", null, "Not a class of this program: java.lang.String");
	}

	private static void assertFails(String method, Class<?> type, String message) throws Exception {
		assertFails(RMISubstituteTest.class, method, "x", type, message);
	}

	private static void assertFails(Class<?> clazz, String method, Object arg, Class<?> type, String message) throws Exception {
		RMIContext context = new RMIContext();
		// Seeding the context with B makes the call find B already on its path.
		if (message.startsWith("Circle")) {
			context.addDevID("B");
		}
		try {
			RMISubstitute.invokeThere(context, "B", clazz, method, new Object[] { arg });
			fail(method);
		} catch (IMException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			assertTrue(type == null || type.isInstance(e));
		}
	}
}
