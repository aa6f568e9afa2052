package dstar;

/**
 * A D-STAR gateway datagram. Bytes 0-3 hold "DSVT" and byte 4 the type: 16 for a call header
 * (56 bytes), 32 for a voice frame (27 bytes). Bytes 12-13 hold the stream id and byte 14 the
 * sequence number, whose bit 0x40 marks the last frame of a stream.
 *
 * Fields: 1 voice bytes, 2 slow data, 3 stream id, 4 RPT2, 5 RPT1, 6 URCALL, 7 MYCALL,
 * 8 MYCALL suffix, 9 sequence, 10 voice bytes and slow data together.
 */
public class DStarGWDatagram
{
	public static final byte TYPE_HEADER = 16;
	public static final byte TYPE_VOICE = 32;
	public static final int HEADER_LENGTH = 56;
	public static final int VOICE_LENGTH = 27;

	private static final int[] FIELD_OFFSET = { 0, 15, 24, 12, 18, 26, 34, 42, 50, 14, 15 };
	private static final int[] FIELD_LENGTH = { 0, 9, 3, 2, 8, 8, 8, 8, 4, 1, 12 };

	private byte[] bytes = null;

	public DStarGWDatagram()
	{
		bytes = new byte[0];
	}

	public DStarGWDatagram(byte type)
	{
		bytes = new byte[type == TYPE_HEADER ? HEADER_LENGTH : VOICE_LENGTH];
		bytes[0] = 'D';
		bytes[1] = 'S';
		bytes[2] = 'V';
		bytes[3] = 'T';
		bytes[4] = type;
	}

	public void setField(byte[] src, int field)
	{
		setField(src, field, (byte) 0);
	}

	public void setField(byte[] src, int field, byte srcOffset)
	{
		System.arraycopy(src, srcOffset, bytes, FIELD_OFFSET[field], FIELD_LENGTH[field]);
	}

	public void setField(byte value, int field)
	{
		bytes[FIELD_OFFSET[field]] = value;
	}

	public void getField(byte[] dst, int field)
	{
		getField(dst, field, 0);
	}

	public void getField(byte[] dst, int field, int dstOffset)
	{
		System.arraycopy(bytes, FIELD_OFFSET[field], dst, dstOffset, FIELD_LENGTH[field]);
	}

	public byte getField(int field)
	{
		return bytes[FIELD_OFFSET[field]];
	}

	public byte[] getBytes()
	{
		byte[] copy = new byte[bytes.length];
		System.arraycopy(bytes, 0, copy, 0, bytes.length);
		return copy;
	}

	public void setBytes(byte[] src)
	{
		bytes = new byte[src.length];
		System.arraycopy(src, 0, bytes, 0, src.length);
	}

	public byte getType()
	{
		return bytes.length > 4 ? bytes[4] : 0;
	}

	public boolean isValid()
	{
		if (bytes.length < 5 || bytes[0] != 'D' || bytes[1] != 'S' || bytes[2] != 'V' || bytes[3] != 'T')
			return false;
		return (bytes[4] == TYPE_HEADER && bytes.length == HEADER_LENGTH)
			|| (bytes[4] == TYPE_VOICE && bytes.length == VOICE_LENGTH);
	}
}
