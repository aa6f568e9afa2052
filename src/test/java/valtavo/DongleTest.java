/*
 * Drives the application window through Gui against the dongle program on UDP port 20002, in a
 * fixed order where later tests rely on state left by earlier ones. The sequence covers open and
 * close, loopbacks, recording and playback, refusal of bad input, losing the server, and opening a
 * remote host.
 */
package valtavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DongleTest
{
	@BeforeAll
	static void start()
	{
		Gui.start();
	}

	@AfterAll
	static void close()
	{
		// Tests may end with the device open or closed, so Close is clicked only if the button
		// still offers it.
		if ("Close".equals(Gui.onEdt(() -> Gui.app.DVTV.jButton2.getText())))
			Gui.click("Close");
	}

	/** Opens the local dongle and waits for its answers. */
	static void open()
	{
		Gui.click("Open");
		// If the button did not switch to Close, the status line is shown as the failure message.
		assertEquals("Close", Gui.onEdt(() -> Gui.app.DVTV.jButton2.getText()), Gui.status());
		Gui.waitFor(() -> Gui.label("jLabel10").length() > 0, 5000);
	}

	@Test
	@Order(1)
	void openShowsTheDongleAndCloseClearsIt()
	{
		open();
		assertEquals("DV Dongle", Gui.label("jLabel4"));
		assertEquals("DVSTAND1", Gui.label("jLabel8"));
		assertEquals("1.01", Gui.label("jLabel6"));
		assertEquals("1.05", Gui.label("jLabel10"));
		Gui.click("Close");
		assertEquals("Device localhost:20002 closed", Gui.status());
		// Close must clear all four labels, so their joined text is empty.
		assertEquals("", Gui.label("jLabel4") + Gui.label("jLabel8") + Gui.label("jLabel6") + Gui.label("jLabel10"));
	}

	void loopback(String action) throws Exception
	{
		Gui.click(action);
		Gui.click("Start");
		toneComesBackThenStop();
	}

	/** Once started, a tone played into the microphone reaches the speaker; then Stop. */
	static void toneComesBackThenStop() throws Exception
	{
		Sound.Heard heard = Sound.listenToTone(1000, 4000);
		Gui.click("Stop");
		Sound.assertHeardTheTone(heard);
	}

	@Test
	@Order(2)
	void audioLoopbackOnlyCarriesTheMicrophoneToTheSpeaker() throws Exception
	{
		loopback("Audio Loopback Only");
	}

	@Test
	@Order(3)
	void ambeAudioLoopbackCarriesTheMicrophoneThroughTheDongle() throws Exception
	{
		// Test 1 closed the device, so it is opened again here and stays open for the tests after.
		open();
		loopback("AMBE/Audio Loopback");
	}

	/** Starts recording, plays the tone into the microphone, and stops. */
	static void recordTheTone(String recording, String stopped) throws Exception
	{
		Gui.click("Start");
		Gui.waitForStatus(recording, 5000);
		Sound.play(2);
		Gui.click("Stop");
		Gui.waitForStatus(stopped, 5000);
	}

	/** Starts a playback, which stops by itself, and checks that the tone reached the speaker. */
	static void playbackPlaysTheTone(String stopped) throws Exception
	{
		Sound.Recorder speaker = Sound.record();
		Gui.click("Start");
		Gui.waitForStatus(stopped, 20000);
		Thread.sleep(1000);
		Sound.assertHeardTheTone(speaker.stop());
	}

	@Test
	@Order(4)
	void recordThenPlaybackPlaysTheRecordedTone() throws Exception
	{
		Gui.click("Record");
		recordTheTone("Recording", "Record stopped");
		Gui.click("Playback");
		Gui.said.clear();
		playbackPlaysTheTone("Playback stopped");
		// Clearing said first keeps earlier messages out of this order check: Playback 1 must come
		// before Playback complete.
		assertTrue(Gui.said.indexOf("Playback complete") > Gui.said.indexOf("Playback 1"), "playback complete before its end");
	}

	@Test
	@Order(5)
	void recordToFileWritesTheLayoutAndPlaybackFromFilePlaysIt() throws Exception
	{
		File file = File.createTempFile("voice", ".dvt");
		Gui.click("Record to File");
		Gui.type("jTextField2", file.getPath());
		recordTheTone("Recording file", "Record file stopped");

		// The file must hold "DVTOOL", then a big-endian entry count, then records each led by a
		// two-byte length read low byte first. After one 56-byte header come count 27-byte voice
		// frames. For bytes 0x38 0x00 the length reads 56 | 0 << 8 = 56.
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		byte[] magic = new byte[6];
		in.readFully(magic);
		assertEquals("DVTOOL", new String(magic));
		int count = in.readInt();
		assertTrue(count > 50, "entries " + count);
		assertEquals(56, in.read() | in.read() << 8);
		byte[] header = new byte[56];
		in.readFully(header);
		assertEquals("DSVT", new String(header, 0, 4));
		assertEquals(16, header[4]);
		byte[] voice = new byte[27];
		for (int i = 0; i < count; i++)
		{
			assertEquals(27, in.read() | in.read() << 8);
			in.readFully(voice);
			assertEquals(32, voice[4]);
		}
		// voice still holds the last frame read, whose sequence byte must carry bit 0x40; after it
		// the file must end.
		assertEquals(0x40, voice[14] & 0x40, "last frame ends the stream");
		assertEquals(-1, in.read());
		in.close();

		Gui.click("Playback from File");
		playbackPlaysTheTone("Playback file stopped");
		file.delete();
	}

	@Test
	@Order(6)
	void badFilesAndAnEmptyNameAreRefused() throws Exception
	{
		File file = File.createTempFile("voice", ".dvt");
		Gui.click("Playback from File");
		Gui.type("jTextField2", file.getPath());
		Files.write(file.toPath(), "NOTDVT\0\0\0\1".getBytes());
		Gui.click("Start");
		assertEquals("Playback file bad magic", Gui.status());
		// The magic and a count of 2 are right, but every byte after them is zero. Playback must
		// refuse this file and leave the button on Start.
		ByteBuffer b = ByteBuffer.allocate(6 + 4 + 2 + 56 + 29);
		b.put("DVTOOL".getBytes()).putInt(2);
		Files.write(file.toPath(), b.array());
		Gui.click("Start");
		assertEquals("Playback file invalid", Gui.status());
		assertEquals("Start", Gui.onEdt(() -> Gui.app.DVTV.jButton1.getText()));
		file.delete();

		Gui.click("Record to File");
		Gui.type("jTextField2", "");
		Gui.click("Start");
		assertEquals("Record file name not specified", Gui.status());
	}

	@Test
	@Order(7)
	void aVanishedDongleServerClosesTheDevice() throws Exception
	{
		Gui.said.clear();
		// Killing the server makes the application close the device by itself; the button
		// returning to Open and the lost-connection message show it.
		new ProcessBuilder("pkill", "-f", "DVDongleStandIn.java udp 20002").start().waitFor();
		Gui.waitFor(() -> "Open".equals(Gui.onEdt(() -> Gui.app.DVTV.jButton2.getText())), 10000);
		Gui.waitForSaid("Lost connection to dongle device", 0);
	}

	@Test
	@Order(8)
	void remoteHostNeedsAHostAndOpensTheServerThere() throws Exception
	{
		Gui.click("Remote Host:");
		Gui.type("jTextField1", "");
		Gui.click("Open");
		assertEquals("Invalid Host", Gui.status());

		// A second server on port 20012; reading its first line waits until it runs.
		Process server = new ProcessBuilder("java", "stubs/DVDongleStandIn.java", "udp", "20012").start();
		try
		{
			new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
			Gui.type("jTextField1", "localhost");
			Gui.type("jTextField6", "20012");
			open();
			assertEquals("DV Dongle", Gui.label("jLabel4"));
			Gui.click("Close");
			assertEquals("Device localhost:20012 closed", Gui.status());
			assertTrue(server.isAlive(), "Close on a remote host leaves its server running");
		}
		finally
		{
			server.destroy();
			Gui.click("Remote Host:");
		}
	}
}
