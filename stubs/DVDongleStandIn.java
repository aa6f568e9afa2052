/*
 * STAND-IN for the DV Dongle (an AMBE voice-codec device) and its dongle server (ascpseriald).
 * Not the real device: its codec is no AMBE codec, it carries only a frame's loudness and pitch.
 *
 *   java stubs/DVDongleStandIn.java udp PORT   the dongle server: ASCP over UDP on PORT
 *   java stubs/DVDongleStandIn.java serial     the bare dongle byte stream on stdin/stdout
 *                                              (stubs/serial-dongle.sh puts it on /dev/ttyUSB4)
 *
 * The dongle answers product id, serial number and firmware version requests, and from start to
 * stop sends every 20 ms one compressed frame, encoding the oldest uncompressed frame it was given
 * (silence if none), and one uncompressed frame, decoding the oldest compressed frame (silence if
 * none). The 9 voice bytes of a compressed frame hold the RMS and the zero-crossing pitch of its
 * 160 samples; decoding makes a sine of that pitch and loudness with continuous phase.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.function.Consumer;

public class DVDongleStandIn
{
	static final int COMP_SIZE = 50;
	static final int UNCOMP_SIZE = 322;
	static final int VOICE_OFFSET = 26;
	static final int SAMPLES = 160;
	static final int MAX_QUEUED = 100;
	static final String NAME = "DV Dongle";
	static final String SERIAL = "DVSTAND1";
	static final int BOOT_VERSION = 101;
	static final int APP_VERSION = 105;

	final Consumer<byte[]> out;
	final ArrayDeque<byte[]> toEncode = new ArrayDeque<>();
	final ArrayDeque<byte[]> toDecode = new ArrayDeque<>();
	volatile boolean started = false;
	int framesIn = 0;
	double phase = 0;

	DVDongleStandIn(Consumer<byte[]> out)
	{
		this.out = out;
		Thread clock = new Thread(this::clock, "dongle-clock");
		clock.setDaemon(true);
		clock.start();
	}

	/** One packet to the dongle, header included. */
	synchronized void handle(byte[] p)
	{
		if (p.length == 4 && p[1] == 0x20 && p[2] == 0x01 && p[3] == 0x00)
			out.accept(textItem(0x01, NAME));
		else if (p.length == 4 && p[1] == 0x20 && p[2] == 0x02 && p[3] == 0x00)
			out.accept(textItem(0x02, SERIAL));
		else if (p.length == 5 && p[1] == 0x20 && p[2] == 0x04 && p[3] == 0x00 && (p[4] == 0 || p[4] == 1))
		{
			int v = p[4] == 0 ? BOOT_VERSION : APP_VERSION;
			out.accept(new byte[] { 7, 0, 4, 0, p[4], (byte) v, (byte) (v >> 8) });
		}
		else if (p.length == 5 && p[1] == 0x00 && p[2] == 0x18 && p[3] == 0x00 && (p[4] == 0 || p[4] == 1))
		{
			started = p[4] == 1;
			toEncode.clear();
			toDecode.clear();
			System.err.println("dongle " + (started ? "started" : "stopped") + ", " + framesIn + " frames in so far");
		}
		else if (p.length == COMP_SIZE && (p[1] & 0xe0) == 0xa0)
			queue(toDecode, p);
		else if (p.length == UNCOMP_SIZE && (p[1] & 0xe0) == 0x80)
			queue(toEncode, p);
		else
			System.err.println("dongle: unknown packet of " + p.length + " bytes");
	}

	void queue(ArrayDeque<byte[]> q, byte[] p)
	{
		framesIn++;
		if (q.size() == MAX_QUEUED)
			q.removeFirst();
		q.addLast(p);
	}

	static byte[] textItem(int item, String text)
	{
		byte[] b = new byte[4 + text.length() + 1];
		b[0] = (byte) b.length;
		b[2] = (byte) item;
		for (int i = 0; i < text.length(); i++)
			b[4 + i] = (byte) text.charAt(i);
		return b;
	}

	void clock()
	{
		long next = System.nanoTime();
		while (true)
		{
			next += 20_000_000L;
			long wait = next - System.nanoTime();
			if (wait > 0)
				try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) {}
			byte[] comp = null, uncomp = null;
			synchronized (this)
			{
				if (!started)
					continue;
				comp = encode(toEncode.pollFirst());
				uncomp = decode(toDecode.pollFirst());
			}
			out.accept(comp);
			out.accept(uncomp);
		}
	}

	/** Compressed frame of an uncompressed one (or of silence): RMS and pitch in the voice bytes. */
	static byte[] encode(byte[] pcm)
	{
		byte[] f = new byte[COMP_SIZE];
		f[0] = 0x32;
		f[1] = (byte) 0xa0;
		if (pcm == null)
			return f;
		double sum = 0, first = -1, last = -1;
		int crossings = 0, prev = 0;
		for (int i = 0; i < SAMPLES; i++)
		{
			int s = (short) ((pcm[2 + 2 * i] & 0xff) | (pcm[3 + 2 * i] << 8));
			sum += (double) s * s;
			if (i > 0 && (prev < 0) != (s < 0))
			{
				double at = i - 1 + (double) prev / (prev - s);
				if (first < 0)
					first = at;
				last = at;
				crossings++;
			}
			prev = s;
		}
		int rms = (int) Math.min(65535, Math.round(Math.sqrt(sum / SAMPLES)));
		int pitch = crossings > 1 ? (int) Math.round((crossings - 1) / 2.0 * 8000 / (last - first)) : 0;
		f[VOICE_OFFSET] = (byte) (rms >> 8);
		f[VOICE_OFFSET + 1] = (byte) rms;
		f[VOICE_OFFSET + 2] = (byte) (pitch >> 8);
		f[VOICE_OFFSET + 3] = (byte) pitch;
		return f;
	}

	/** Uncompressed frame of a compressed one (or silence): a sine of its pitch and loudness. */
	byte[] decode(byte[] comp)
	{
		byte[] f = new byte[UNCOMP_SIZE];
		f[0] = 0x42;
		f[1] = (byte) 0x81;
		if (comp == null)
			return f;
		int rms = ((comp[VOICE_OFFSET] & 0xff) << 8) | (comp[VOICE_OFFSET + 1] & 0xff);
		int pitch = ((comp[VOICE_OFFSET + 2] & 0xff) << 8) | (comp[VOICE_OFFSET + 3] & 0xff);
		double amplitude = Math.min(32767, rms * Math.sqrt(2));
		for (int i = 0; i < SAMPLES; i++)
		{
			phase += 2 * Math.PI * pitch / 8000.0;
			int s = (int) Math.round(amplitude * Math.sin(phase));
			f[2 + 2 * i] = (byte) s;
			f[3 + 2 * i] = (byte) (s >> 8);
		}
		phase %= 2 * Math.PI;
		return f;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length == 2 && args[0].equals("udp"))
			new UdpServer(Integer.parseInt(args[1])).run();
		else if (args.length == 1 && args[0].equals("serial"))
			serial();
		else
		{
			System.err.println("usage: DVDongleStandIn udp PORT | serial");
			System.exit(2);
		}
	}

	/** The bare byte stream: packets in on stdin, out on stdout. */
	static void serial() throws IOException
	{
		OutputStream os = System.out;
		DVDongleStandIn dongle = new DVDongleStandIn(p -> {
			synchronized (os)
			{
				try { os.write(p); os.flush(); } catch (IOException e) { System.exit(0); }
			}
		});
		DataInputStream in = new DataInputStream(System.in);
		byte[] head = new byte[2];
		while (true)
		{
			try { in.readFully(head); } catch (IOException e) { System.exit(0); }
			int len = (head[0] & 0xff) | ((head[1] & 0x1f) << 8);
			if (len < 2)
				continue;
			byte[] p = new byte[len];
			p[0] = head[0];
			p[1] = head[1];
			try { in.readFully(p, 2, len - 2); } catch (IOException e) { System.exit(0); }
			dongle.handle(p);
		}
	}

	/** The dongle server: ASCP datagrams, dongle packets wrapped as data item 0. */
	static class UdpServer
	{
		final DatagramSocket sock;
		final DVDongleStandIn dongle;
		volatile SocketAddress client = null;
		volatile long lastHeard = 0;

		UdpServer(int port) throws IOException
		{
			sock = new DatagramSocket(port);
			dongle = new DVDongleStandIn(this::sendItem);
		}

		void send(byte[] b, SocketAddress to)
		{
			if (to == null)
				return;
			try { sock.send(new DatagramPacket(b, b.length, to)); } catch (IOException e) {}
		}

		void sendItem(byte[] p)
		{
			byte[] b = new byte[p.length + 2];
			b[0] = (byte) b.length;
			b[1] = (byte) (((b.length >> 8) & 0x1f) | 0x80);
			System.arraycopy(p, 0, b, 2, p.length);
			send(b, client);
		}

		void run() throws IOException
		{
			Thread pinger = new Thread(() -> {
				while (true)
				{
					try { Thread.sleep(1000); } catch (InterruptedException e) {}
					if (client != null && System.currentTimeMillis() - lastHeard > 4000)
					{
						System.out.println("client " + client + " silent, dropped");
						client = null;
						dongle.handle(new byte[] { 5, 0, 0x18, 0, 0 });
					}
					send(new byte[] { 3, 0x60, 0 }, client);
				}
			});
			pinger.setDaemon(true);
			pinger.start();
			System.out.println("listening on udp port " + sock.getLocalPort());
			byte[] buf = new byte[8194];
			while (true)
			{
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				sock.receive(dp);
				int len = dp.getLength();
				if (len < 2 || len != ((buf[0] & 0xff) | ((buf[1] & 0x1f) << 8)))
					continue;
				int type = (buf[1] >> 5) & 7;
				if (type == 0 && len == 5 && buf[2] == 0x18 && buf[3] == 0)
				{
					if (buf[4] == (byte) 0xff)
					{
						System.out.println("shutdown");
						System.exit(0);
					}
					byte[] answer = new byte[] { 5, 0, 0x18, 0, buf[4] };
					send(answer, dp.getSocketAddress());
					if (buf[4] == 1)
					{
						client = dp.getSocketAddress();
						lastHeard = System.currentTimeMillis();
						System.out.println("connect from " + client);
					}
					else if (buf[4] == 0 && dp.getSocketAddress().equals(client))
					{
						System.out.println("disconnect from " + client);
						client = null;
						dongle.handle(new byte[] { 5, 0, 0x18, 0, 0 });
					}
				}
				else if (dp.getSocketAddress().equals(client))
				{
					lastHeard = System.currentTimeMillis();
					if (type == 4 && len >= 4)
					{
						byte[] p = new byte[len - 2];
						System.arraycopy(buf, 2, p, 0, p.length);
						dongle.handle(p);
					}
				}
			}
		}
	}
}
