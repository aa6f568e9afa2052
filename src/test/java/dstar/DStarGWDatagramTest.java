/*
 * Checks DStarGWDatagram's field table against fixed byte offsets. A header is built field by
 * field, passed through getBytes and setBytes, and read back. A voice frame is filled from an
 * offset buffer and read into one. Four byte arrays must be refused by isValid.
 */
package dstar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DStarGWDatagramTest
{
	@Test
	void headerFieldsLandAtTheirOffsetsAndSurviveGetSetBytes()
	{
		DStarGWDatagram dg = new DStarGWDatagram((byte) 16);
		dg.setField(new byte[] { 0x12, 0x34 }, 3);
		dg.setField("RPT2RPTG".getBytes(), 4);
		dg.setField("RPT1RPTB".getBytes(), 5);
		dg.setField("CQCQCQ  ".getBytes(), 6);
		dg.setField("N0CALL  ".getBytes(), 7);
		dg.setField("DNGL".getBytes(), 8);
		byte[] b = dg.getBytes();
		assertEquals(56, b.length);
		assertEquals("DSVT", new String(b, 0, 4));
		assertEquals(16, b[4]);
		assertEquals(0x12, b[12]);
		assertEquals(0x34, b[13]);
		// Fields 4 to 8 sit back to back from byte 18 (four of eight bytes, then one of four), so
		// one 36-byte string checks all five.
		assertEquals("RPT2RPTGRPT1RPTBCQCQCQ  N0CALL  DNGL", new String(b, 18, 36));

		DStarGWDatagram copy = new DStarGWDatagram();
		copy.setBytes(b);
		assertTrue(copy.isValid());
		assertEquals(16, copy.getType());
		byte[] mycall = new byte[8];
		copy.getField(mycall, 7);
		assertEquals("N0CALL  ", new String(mycall));
		assertArrayEquals(b, copy.getBytes());
	}

	@Test
	void voiceFieldsLandAtTheirOffsets()
	{
		byte[] frame = new byte[50];
		for (int i = 0; i < 9; i++)
			frame[26 + i] = (byte) (i + 1);
		DStarGWDatagram dg = new DStarGWDatagram((byte) 32);
		// With srcOffset 26 the nine voice bytes come from frame[26..34] and land at bytes 15 to
		// 23; the slow data follows at 24 to 26.
		dg.setField(frame, 1, (byte) 26);
		dg.setField(new byte[] { 0x55, 0x55, 0x55 }, 2);
		dg.setField((byte) 0x45, 9);
		byte[] b = dg.getBytes();
		assertEquals(27, b.length);
		assertEquals(0x45, b[14]);
		assertEquals(0x45, dg.getField(9));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x55, 0x55, 0x55 }, Arrays.copyOfRange(b, 15, 27));
		byte[] both = new byte[12];
		dg.getField(both, 10);
		assertArrayEquals(Arrays.copyOfRange(b, 15, 27), both);
		byte[] out = new byte[50];
		// Writing back at offset 26 returns the nine bytes to their place; every other byte of
		// both arrays is zero, so out equals frame.
		dg.getField(out, 1, 26);
		assertArrayEquals(frame, out);
		assertTrue(dg.isValid());
	}

	@Test
	void shortUnknownAndWrongLengthDatagramsAreNotValid()
	{
		// In order: too short to hold a type, an unknown type byte, a header's type with a voice
		// frame's 27-byte length, and a wrong first magic byte.
		DStarGWDatagram dg = new DStarGWDatagram();
		dg.setBytes(new byte[] { 'D', 'S', 'V' });
		assertFalse(dg.isValid());
		byte[] voice = new DStarGWDatagram((byte) 32).getBytes();
		voice[4] = 0x30;
		dg.setBytes(voice);
		assertFalse(dg.isValid());
		dg.setBytes(Arrays.copyOf(new DStarGWDatagram((byte) 16).getBytes(), 27));
		assertFalse(dg.isValid());
		byte[] bad = new DStarGWDatagram((byte) 32).getBytes();
		bad[0] = 'X';
		dg.setBytes(bad);
		assertFalse(dg.isValid());
	}
}
