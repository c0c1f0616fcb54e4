/*
 * Checks that HttpSettings builds URLs from a device's Target row. PROTOCOL 'S' gives https with
 * HTTPS_PORT, any other value gives http with HTTP_PORT, and a port that is not a valid number
 * falls back to 443 or 80.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellevex.TestData;
import mellevex.exception.DeviceDownException;
import mellevex.exception.IMException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpSettingsTest {
	@Before
	public void setUp() throws Exception {
		TestData.devices();
		TestData.sql("UPDATE Target SET PROTOCOL='S' WHERE ID='PEER'", "UPDATE Target SET PROTOCOL='X' WHERE ID='ARCHIVE'");
	}

	@After
	public void tearDown() {
		// The properties are cleared so the ports set here reach no other test.
		System.clearProperty("HTTPS_PORT");
		System.clearProperty("HTTP_PORT");
	}

	private static String url(String deviceId) throws Exception {
		return new HttpSettings(deviceId).createURL("/p").toString();
	}

	@Test
	public void takesSchemeAndPortFromTheTargetRow() throws Exception {
		System.setProperty("HTTPS_PORT", "8443");
		System.setProperty("HTTP_PORT", "8080");
		assertEquals("https://127.0.0.3:8443/p", url("PEER"));
		assertEquals("http://127.0.0.4:8080/p", url("ARCHIVE"));
		assertEquals("http://127.0.0.2:8080/p", url("B"));
		System.setProperty("HTTPS_PORT", "none");
		System.setProperty("HTTP_PORT", "-5");
		assertEquals("https://127.0.0.3:443/p", url("PEER"));
		assertEquals("http://127.0.0.4:80/p", url("ARCHIVE"));
	}

	@Test
	public void givenValuesPickTheDefaultPortOnlyForMinusOne() {
		assertEquals(443, new HttpSettings("https", "h", -1).getPort());
		assertEquals(80, new HttpSettings("http", "h", -1).getPort());
		// Only -1 is replaced by the default port; -2 stays.
		assertEquals(-2, new HttpSettings("https", "h", -2).getPort());
	}

	@Test
	public void refusesUnknownDevices() throws Exception {
		try {
			new HttpSettings("NOBODY");
			fail();
		} catch (DeviceDownException e) {
			fail();
		} catch (IMException e) {
			// This is the text DeviceConfig throws for a missing row.
			assertEquals("No Target table entry for device: NOBODY", e.getMessage());
		}
	}
}
