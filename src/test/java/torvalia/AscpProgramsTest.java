/*
 * Checks the ASCP test programs, each run in its own process on a free UDP port. The test server
 * echoes a packet and exits once its client leaves. The test client echoes what an in-process
 * ASCPSocket server sends. The test loop answers a 50-byte frame with one of its own carrying the
 * sent voice bytes, and does not answer a 10-byte packet. Every packet received goes into the
 * shared list.
 */
package torvalia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AscpProgramsTest
{
	final List<byte[]> received = new CopyOnWriteArrayList<>();

	/**
	 * Each attempt builds a new socket with the same listener, connects, and calls readPacket up
	 * to 500 times until the mode is client. On success the reader thread takes over; otherwise
	 * the socket is cleaned up. After 40 failed attempts the test fails.
	 */
	ASCPSocket client(int port)
	{
		// the program may not listen yet: connect again until it answers
		for (int attempt = 0; attempt < 40; attempt++)
		{
			ASCPSocket s = new ASCPSocket();
			s.addASCPSocketInputListener(e -> received.add(e.getBuffer()));
			s.connect("127.0.0.1", port);
			for (int i = 0; i < 500 && s.getMode() != ASCPSocket.MODE_CLIENT; i++)
				s.readPacket();
			if (s.getMode() == ASCPSocket.MODE_CLIENT)
			{
				s.startDatagramReader();
				return s;
			}
			s.cleanup();
		}
		throw new AssertionError("the program never answered");
	}

	@Test
	void testServerEchoesAPacketAndExitsAfterTheClientLeaves() throws Exception
	{
		int port = Programs.freeUdpPort();
		Process server = Programs.run(Programs.output(), "torvalia.ASCPTestServer", Integer.toString(port));
		try
		{
			// The wait gives the server time to start or die before isAlive is checked.
			Thread.sleep(1500);
			assertTrue(server.isAlive(), "the server waits for a connection");
			ASCPSocket s = client(port);
			byte[] packet = { 7, 0, 1, 2, 3, 4, 5 };
			s.write(packet);
			Programs.waitFor(() -> received.size() > 0, 5000);
			assertArrayEquals(packet, received.get(0));
			s.disconnect();
			assertTrue(server.waitFor(5, TimeUnit.SECONDS), "server still running after the client left");
		}
		finally
		{
			server.destroy();
		}
	}

	@Test
	void testClientAnswersWithTheSamePacket() throws Exception
	{
		int port = Programs.freeUdpPort();
		ASCPSocket server = new ASCPSocket();
		server.addASCPSocketInputListener(e -> received.add(e.getBuffer()));
		server.listen(port);
		server.startDatagramReader();
		Process client = Programs.run(Programs.output(), "torvalia.ASCPTestClient", "127.0.0.1", Integer.toString(port));
		try
		{
			Programs.waitFor(() -> server.getMode() == ASCPSocket.MODE_SERVER, 20000);
			byte[] packet = { 6, 0, 9, 8, 7, 6 };
			server.write(packet);
			Programs.waitFor(() -> received.size() > 0, 5000);
			assertArrayEquals(packet, received.get(0));
		}
		finally
		{
			client.destroy();
			server.cleanup();
		}
	}

	@Test
	void testLoopPutsTheVoiceBytesIntoItsOwnFrame() throws Exception
	{
		int port = Programs.freeUdpPort();
		List<String> output = Programs.output();
		Process loop = Programs.run(output, "torvalia.ASCPTestLoop", Integer.toString(port));
		try
		{
			ASCPSocket s = client(port);
			byte[] frame = new byte[50];
			// 0x32 and 0xa0 are the header that AmbeIOTest's packet(50, 5) builds: length 50, type
			// 5.
			frame[0] = 0x32;
			frame[1] = (byte) 0xa0;
			for (int i = 2; i < 50; i++)
				frame[i] = (byte) 0x77;
			for (int i = 26; i < 35; i++)
				frame[i] = (byte) i;
			s.write(frame);
			Programs.waitFor(() -> received.size() > 0, 5000);
			byte[] answer = received.get(0);
			assertEquals(50, answer.length);
			// Bytes 26 to 34 are the nine voice bytes, the same span DStarGWDatagramTest copies
			// into field 1. Every other byte must be the loop's own, so none may still be 0x77.
			for (int i = 0; i < 50; i++)
				if (i < 26 || i >= 35)
					assertTrue(answer[i] != 0x77, "byte " + i + " is the loop's own");
				else
					assertEquals(i, answer[i]);
			s.write(new byte[] { 10, 0, 1, 2, 3, 4, 5, 6, 7, 8 });
			Programs.waitFor(() -> output.stream().anyMatch(l -> l.startsWith("Bad receive length 10")), 5000);
			// The pause leaves time for any late answer to the rejected packet, so a count of one
			// proves none came.
			Thread.sleep(300);
			assertEquals(1, received.size());
		}
		finally
		{
			loop.destroy();
		}
	}
}
