/*
 * Runs the DVDongleStandIn program in UDP mode on a free port and connects an AmbeIOSocket to it.
 * It checks that each answer to a write reaches the listener as an event, that a new connect right
 * after disconnect works, and that shutdownServer ends the server process.
 */
package torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AmbeIOSocketTest
{
	@Test
	void handsTheDongleServersAnswersToItsListeners() throws Exception
	{
		int port = Programs.freeUdpPort();
		List<String> serverOut = Programs.output();
		Process server = Programs.runCommand(serverOut, "java", "stubs/DVDongleStandIn.java", "udp", Integer.toString(port));
		try
		{
			// The program's first output line shows it is running before the socket connects.
			Programs.waitFor(() -> serverOut.size() > 0, 20000);
			AmbeIOSocket socket = new AmbeIOSocket();
			List<AmbeIOEvent> events = new CopyOnWriteArrayList<>();
			socket.addAmbeIOListener(events::add);
			socket.connect("127.0.0.1", port);
			Programs.waitFor(() -> socket.getMode() == AmbeIOSocket.MODE_CONNECTED, 5000);
			socket.write(new byte[] { 4, 0x20, 1, 0 });
			socket.write(new byte[] { 4, 0x20, 2, 0 });
			Programs.waitFor(() -> events.size() == 2, 5000);
			// The first answer is a control event; its text starts at byte 4.
			assertEquals(AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL, events.get(0).getType());
			assertEquals("DV Dongle", new String(events.get(0).getBuffer(), 4, 9));
			assertEquals("DVSTAND1", new String(events.get(1).getBuffer(), 4, 8));

			// connecting again right after a disconnect, while the last watchdog still sleeps
			socket.disconnect();
			socket.connect("127.0.0.1", port);
			Programs.waitFor(() -> socket.getMode() == AmbeIOSocket.MODE_CONNECTED, 5000);
			socket.write(new byte[] { 4, 0x20, 1, 0 });
			Programs.waitFor(() -> events.size() == 3, 5000);
			socket.shutdownServer();
			// An exit within five seconds shows the server got the shutdown request.
			assertTrue(server.waitFor(5, TimeUnit.SECONDS), "the server exits when told to");
		}
		finally
		{
			server.destroy();
		}
	}
}
