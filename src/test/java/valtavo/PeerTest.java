/*
 * End-to-end tests of the peer modes. The window and DongleTest are opened once for all tests.
 * Each test picks a mode, types the host and port into the view's text fields, clears said, clicks
 * Start, and waits for the status line. Helper programs started through run are kept in programs
 * and destroyed after all tests.
 */
package valtavo;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torvalia.Programs;

class PeerTest
{
	/**
	 * Shared by all tests. stop destroys every process in it.
	 */
	static final List<Process> programs = new ArrayList<>();

	@BeforeAll
	static void start()
	{
		Gui.start();
		DongleTest.open();
	}

	@AfterAll
	static void stop()
	{
		DongleTest.close();
		programs.forEach(Process::destroy);
	}

	static void run(String main, String... args) throws Exception
	{
		programs.add(Programs.run(Programs.output(), main, args));
	}

	@Test
	void connectToPeerHearsItsVoiceEchoed() throws Exception
	{
		int port = Programs.freeUdpPort();
		run("torvalia.ASCPTestServer", Integer.toString(port));
		// A fixed 1.5 s pause with no readiness check, so the server process can start before the
		// connection is tried.
		Thread.sleep(1500);
		Gui.click("Connect to Peer");
		Gui.type("jTextField3", "127.0.0.1");
		Gui.type("jTextField4", Integer.toString(port));
		// The window and said are shared across tests, so clearing here means only messages from
		// this Start can match.
		Gui.said.clear();
		Gui.click("Start");
		// click waits for Start's action to finish, so with millis 0 the message must already be
		// in said.
		Gui.waitForSaid("Connected to 127.0.0.1:" + port, 0);
		DongleTest.toneComesBackThenStop();
	}

	@Test
	void listenAcceptsAPeerAndHearsItsVoiceEchoed() throws Exception
	{
		int port = Programs.freeUdpPort();
		Gui.click("Listen for Connection from Peer");
		Gui.type("jTextField5", Integer.toString(port));
		Gui.said.clear();
		Gui.click("Start");
		Gui.waitForSaid("Listening on port " + port, 0);
		// The client starts only once the listening message has appeared. Its connection then gets
		// 20 s, which covers the process start-up.
		run("torvalia.ASCPTestClient", "127.0.0.1", Integer.toString(port));
		Gui.waitForSaid("Connection from /127.0.0.1:" + port, 20000);
		DongleTest.toneComesBackThenStop();
	}

	@Test
	void emptyHostOrPortAndAPortInUseAreRefused() throws Exception
	{
		Gui.click("Connect to Peer");
		Gui.type("jTextField3", "");
		Gui.click("Start");
		Gui.waitForSaid("Host not specified", 0);
		Gui.type("jTextField3", "127.0.0.1");
		Gui.type("jTextField4", "");
		Gui.click("Start");
		Gui.waitForSaid("Port not specified", 0);

		Gui.click("Listen for Connection from Peer");
		Gui.type("jTextField5", "");
		Gui.click("Start");
		Gui.waitForSaid("Port not specified", 0);
		// Port 0 binds a free port. try-with-resources holds it open while Start tries the same
		// port, so the listen attempt must be refused.
		try (DatagramSocket taken = new DatagramSocket(0))
		{
			Gui.type("jTextField5", Integer.toString(taken.getLocalPort()));
			Gui.click("Start");
			Gui.waitForSaid("Cannot receive on port " + taken.getLocalPort(), 0);
		}
	}
}
