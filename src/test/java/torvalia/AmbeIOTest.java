/*
 * socat joins two pseudo-terminals: AmbeIO opens one, and the test writes packets into the other
 * by hand and reads what AmbeIO writes back. Events must come one per whole packet, in order,
 * typed by each header, even when a packet is split across writes or shares a write with another.
 * Opening a missing path must return false.
 */
package torvalia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** AmbeIO and its native serial library on a pair of pseudo-terminals that socat joins. */
class AmbeIOTest
{
	/**
	 * The first two bytes hold the length in the low 13 bits and the type in the top three. For
	 * length 322 and type 4, byte 0 is 0x42 and byte 1 is 0x01 | 0x80 = 0x81; the rest is filler.
	 */
	static byte[] packet(int length, int type)
	{
		byte[] p = new byte[length];
		p[0] = (byte) length;
		p[1] = (byte) ((length >> 8) | (type << 5));
		for (int i = 2; i < length; i++)
			p[i] = (byte) (i * 7);
		return p;
	}

	@Test
	void packetsAreReassembledAndEachTypeGoesToItsEvent() throws Exception
	{
		File dir = Files.createTempDirectory("pty").toFile();
		File line = new File(dir, "dongle");
		File far = new File(dir, "far");
		Process socat = Programs.runCommand(Programs.output(), "socat", "PTY,link=" + line + ",raw,echo=0", "PTY,link=" + far + ",raw,echo=0");
		AmbeIO io = new AmbeIO();
		try
		{
			Programs.waitFor(() -> line.exists() && far.exists(), 5000);
			List<AmbeIOEvent> events = new CopyOnWriteArrayList<>();
			io.addAmbeIOListener(events::add);
			assertTrue(io.open(line.getPath()));
			FileOutputStream toDongle = new FileOutputStream(far);
			FileInputStream fromDongle = new FileInputStream(far);

			byte[] comp = packet(50, 5);
			toDongle.write(comp, 0, 20);
			toDongle.flush();
			Thread.sleep(200);
			// The sleep gives the reader time to see the first 20 bytes, which must not yet make
			// an event.
			assertEquals(0, events.size(), "half a packet is no event");
			toDongle.write(comp, 20, 30);
			byte[] ctrl = { 7, 0, 4, 0, 1, 105, 0 };
			byte[] uncomp = packet(322, 4);
			byte[] both = Arrays.copyOf(ctrl, ctrl.length + uncomp.length);
			System.arraycopy(uncomp, 0, both, ctrl.length, uncomp.length);
			// The control packet and the 322-byte packet arrive in one write, so they can only be
			// told apart by the lengths in their headers.
			toDongle.write(both);
			Programs.waitFor(() -> events.size() == 3, 5000);
			assertEquals(AmbeIOEvent.AMBEIO_EVENT_TYPE_COMP, events.get(0).getType());
			assertArrayEquals(comp, events.get(0).getBuffer());
			assertEquals(AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL, events.get(1).getType());
			assertArrayEquals(ctrl, events.get(1).getBuffer());
			assertEquals(AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP, events.get(2).getType());
			assertArrayEquals(uncomp, events.get(2).getBuffer());

			byte[] start = { 5, 0, 0x18, 0, 1 };
			io.write(start);
			byte[] got = new byte[5];
			// read may return fewer bytes than asked, so the loop reads until all five have come.
			for (int n = 0; n < 5; )
				n += fromDongle.read(got, n, 5 - n);
			assertArrayEquals(start, got);

			// a read may end after a packet's first header byte: the second comes with the next read
			toDongle.write(comp);
			Programs.waitFor(() -> events.size() == 4, 5000);
			// The 322-byte packet's second header byte, 0x81, carries the type and the high length
			// bit, so the size is unknown until both bytes are in.
			toDongle.write(uncomp, 0, 1);
			toDongle.flush();
			Thread.sleep(200);
			toDongle.write(uncomp, 1, uncomp.length - 1);
			Programs.waitFor(() -> events.size() == 5, 5000);
			assertArrayEquals(uncomp, events.get(4).getBuffer());
			toDongle.close();
			fromDongle.close();
		}
		finally
		{
			io.close();
			socat.destroy();
		}
		assertFalse(new AmbeIO().open(new File(dir, "missing").getPath()));
	}
}
