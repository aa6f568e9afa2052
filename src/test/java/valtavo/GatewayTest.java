/*
 * Runs the gateway program as XRF001 with three callsign:PIN:access accounts and points the name
 * service property at its HTTP port. It then opens the dongle and connects. The ordered tests log
 * in as each account and check status messages, saved settings, the PTT button, the stream labels
 * and the tone heard. The last test clears the property.
 */
package valtavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.prefs.Preferences;

import javax.swing.ButtonModel;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import torvalia.ASCPSocket;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayTest
{
	static Process gateway;

	@BeforeAll
	static void start() throws Exception
	{
		int http;
		// The port of the just-closed server socket is free for the gateway's HTTP service.
		try (ServerSocket s = new ServerSocket(0))
		{
			http = s.getLocalPort();
		}
		gateway = new ProcessBuilder("java", "stubs/GatewayStandIn.java", "XRF001", Integer.toString(http),
			"N0CALL:1234:rw", "N1RO:5678:ro", "W1BSY:1111:rw").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		// The first output line shows the gateway is ready; the rest is copied out on its own
		// thread.
		out.readLine();
		new Thread(() -> out.lines().forEach(l -> System.out.println("gateway: " + l))).start();
		System.setProperty("dstar.nameservice", "http://127.0.0.1:" + http + "/");
		Gui.start();
		DongleTest.open();
		JComboBox<?> gateways = (JComboBox<?>) Gui.field("jComboBox5");
		assertEquals("XRF001", Gui.onEdt(() -> gateways.getSelectedItem()));
		Gui.click("Connect to Gateway");
	}

	@AfterAll
	static void stop()
	{
		DongleTest.close();
		gateway.destroy();
	}

	/** Starts with this callsign and PIN, and checks what the status line said. */
	static void start(String callsign, String pin, String status)
	{
		Gui.said.clear();
		Gui.type("jTextField9", callsign);
		Gui.type("jPasswordField1", pin);
		Gui.click("Start");
		Gui.waitForSaid(status, 0);
	}

	static void ptt(boolean down)
	{
		ButtonModel m = Gui.app.DVTV.jButton4.getModel();
		Gui.onEdt(() -> {
			// A button model held down by the mouse is armed and pressed together; setting both
			// false releases it.
			m.setArmed(down);
			m.setPressed(down);
			return null;
		});
	}

	static String labels()
	{
		// Joining the four labels with bars lets one string compare all four labels at once.
		return Gui.label("jLabel21") + "|" + Gui.label("jLabel23") + "|" + Gui.label("jLabel25") + "|" + Gui.label("jLabel27");
	}

	@Test
	@Order(1)
	void readWriteLoginTransmitsAndTheStreamComesBackShownAndHeard() throws Exception
	{
		start("n0call", "1234", "Logged into gateway XRF001");
		Preferences prefs = Preferences.userNodeForPackage(ValtaVoView.class);
		// The callsign typed in lower case is saved in upper case, along with the gateway and
		// module.
		assertEquals("N0CALL", prefs.get("mycall", null));
		assertEquals("XRF001", prefs.get("gwcall", null));
		assertEquals("A", prefs.get("gwmodule", null));
		assertTrue(Gui.onEdt(() -> Gui.app.DVTV.jButton4.isEnabled()));
		Thread.sleep(1000);

		Sound.Recorder speaker = Sound.record();
		ptt(true);
		assertEquals("PTT Tx", Gui.onEdt(() -> Gui.app.DVTV.jButton4.getText()));
		Sound.play(3);
		ptt(false);
		assertEquals("PTT Rx", Gui.onEdt(() -> Gui.app.DVTV.jButton4.getText()));
		Gui.waitForSaid("User update mycall (N0CALL  ) rptr (XRF001  )", 5000);
		// The stream comes back with its callsigns padded to eight characters; once it ends, all
		// four labels clear.
		Gui.waitFor(() -> labels().equals("N0CALL  |CQCQCQ  |XRF001 G|XRF001 A"), 10000);
		Gui.waitFor(() -> labels().replace("|", "").trim().isEmpty(), 10000);
		Thread.sleep(1500);
		Sound.assertHeardTheTone(speaker.stop());

		// With lock on, one click starts transmit and the next stops it, and the lock is saved as
		// Y.
		Gui.click("lock");
		Gui.click("PTT Rx");
		assertEquals("PTT Tx", Gui.onEdt(() -> Gui.app.DVTV.jButton4.getText()));
		Gui.click("PTT Tx");
		assertEquals("PTT Rx", Gui.onEdt(() -> Gui.app.DVTV.jButton4.getText()));
		assertEquals("Y", prefs.get("pttlocked", null));
		Gui.click("lock");
		Thread.sleep(1500);
		Gui.click("Stop");
	}

	@Test
	@Order(2)
	void aWrongPinFails()
	{
		start("N0CALL", "9999", "Login to gateway XRF001 failed");
		assertEquals("Start", Gui.onEdt(() -> Gui.app.DVTV.jButton1.getText()));
	}

	@Test
	@Order(3)
	void readOnlyLoginAndModuleStarLeavePttDisabled()
	{
		// A read-only account leaves PTT disabled, and so does module * for a read-write one; A is
		// restored afterwards.
		start("N1RO", "5678", "Logged into gateway XRF001");
		assertFalse(Gui.onEdt(() -> Gui.app.DVTV.jButton4.isEnabled()));
		Gui.click("Stop");

		JComboBox<?> module = (JComboBox<?>) Gui.field("jComboBox4");
		Gui.onEdt(() -> { module.setSelectedItem("*"); return null; });
		start("N0CALL", "1234", "Logged into gateway XRF001");
		assertFalse(Gui.onEdt(() -> Gui.app.DVTV.jButton4.isEnabled()));
		Gui.click("Stop");
		Gui.onEdt(() -> { module.setSelectedItem("A"); return null; });
	}

	@Test
	@Order(4)
	void aCallsignLoggedInElsewhereIsBusy() throws Exception
	{
		// Another client logs W1BSY in directly on port 20001, callsign at byte 4 and PIN at byte
		// 12, so the GUI's login must then fail as busy.
		ASCPSocket other = new ASCPSocket();
		other.startDatagramReader();
		other.connect("127.0.0.1", 20001);
		Gui.waitFor(() -> other.getMode() == ASCPSocket.MODE_CLIENT, 5000);
		byte[] login = new byte[28];
		login[0] = 28;
		login[1] = (byte) 0xc0;
		login[2] = 4;
		System.arraycopy("W1BSY".getBytes(), 0, login, 4, 5);
		System.arraycopy("1111".getBytes(), 0, login, 12, 4);
		other.rawWrite(login);
		Thread.sleep(500);
		start("W1BSY", "1111", "Login to gateway XRF001 failed");
		Gui.waitForSaid("Repeater busy", 0);
		other.disconnect();
	}

	@Test
	@Order(5)
	void badCallsignsAreRefused()
	{
		start("", "", "Callsign must be entered");
		for (String bad : new String[] { "N0", "N0CALLSIG", "NOCALL", "N0CAL1", "N0-CAL" })
			start(bad, "", "Valid callsign must be entered");
	}

	@Test
	@Order(6)
	void withoutANameServiceThereIsNoGateway()
	{
		// Without the property, getGatewayInfo returns null, so the reopened connection finds no
		// gateway.
		System.clearProperty("dstar.nameservice");
		Gui.click("Close");
		DongleTest.open();
		Gui.click("Connect to Gateway");
		start("N0CALL", "1234", "No Gateways available");
	}
}
