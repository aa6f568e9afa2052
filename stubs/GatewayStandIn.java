/*
 * STAND-IN for a D-STAR gateway and for the gateway name service. Not a real gateway: it links to
 * no repeater and no other gateway, it only serves its own logged-in clients.
 *
 *   java stubs/GatewayStandIn.java GWCALL HTTPPORT [ADDRESS] CALLSIGN:PIN:rw|ro ...
 *
 * The gateway is an ASCP server on UDP port 20001. A login (raw 1c c0 04 00, callsign, PIN, dongle
 * serial) is answered OKRW or OKRO as the user was given, FAIL for an unknown callsign or a wrong
 * PIN, BUSY while the same callsign is logged in from another address. When a stream's header
 * arrives, every logged-in client gets a user update (18 c0 03 00, MYCALL, the gateway); a stream
 * that ends (sequence with 0x40) is sent back to every logged-in client, the sender included, with
 * a fresh stream id, one frame each 20 ms.
 *
 * On HTTPPORT it answers any GET with the name service's list: "GWCALL ADDRESS" (ADDRESS defaults
 * to 127.0.0.1).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStandIn
{
	static final int PORT = 20001;

	static class User
	{
		String pin;
		boolean readWrite;
	}

	static class Client
	{
		long lastHeard = System.currentTimeMillis();
		String callsign = null;
		List<byte[]> stream = null;
	}

	final String gateway;
	final Map<String, User> users = new HashMap<>();
	final Map<SocketAddress, Client> clients = new ConcurrentHashMap<>();
	final DatagramSocket sock;
	final Random random = new Random();

	GatewayStandIn(String gateway) throws Exception
	{
		this.gateway = gateway;
		sock = new DatagramSocket(PORT);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: GatewayStandIn GWCALL HTTPPORT [ADDRESS] CALLSIGN:PIN:rw|ro ...");
			System.exit(2);
		}
		GatewayStandIn gw = new GatewayStandIn(args[0].toUpperCase());
		String address = "127.0.0.1";
		for (int i = 2; i < args.length; i++)
		{
			String[] u = args[i].split(":");
			if (u.length == 1)
				address = args[i];
			else
			{
				User user = new User();
				user.pin = u.length > 1 ? u[1] : "";
				user.readWrite = u.length < 3 || u[2].equalsIgnoreCase("rw");
				gw.users.put(u[0].toUpperCase(), user);
			}
		}
		byte[] answer = (gw.gateway + " " + address + "\n").getBytes();
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
		http.createContext("/", exchange -> {
			System.out.println("name service asked " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		gw.run();
	}

	void send(byte[] b, SocketAddress to)
	{
		try { sock.send(new DatagramPacket(b, b.length, to)); } catch (Exception e) {}
	}

	/** A DSVT datagram wrapped as data item 0. */
	void sendItem(byte[] p, SocketAddress to)
	{
		byte[] b = new byte[p.length + 2];
		b[0] = (byte) b.length;
		b[1] = (byte) (((b.length >> 8) & 0x1f) | 0x80);
		System.arraycopy(p, 0, b, 2, p.length);
		send(b, to);
	}

	static String text(byte[] b, int off, int len)
	{
		return new String(b, off, len).replace('\0', ' ').trim().toUpperCase();
	}

	static byte[] padded(String s)
	{
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
		return b;
	}

	void run() throws Exception
	{
		Thread pinger = new Thread(() -> {
			while (true)
			{
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				for (Map.Entry<SocketAddress, Client> c : clients.entrySet())
				{
					if (System.currentTimeMillis() - c.getValue().lastHeard > 4000)
					{
						System.out.println("client " + c.getKey() + " silent, dropped");
						clients.remove(c.getKey());
					}
					else
						send(new byte[] { 3, 0x60, 0 }, c.getKey());
				}
			}
		});
		pinger.setDaemon(true);
		pinger.start();
		System.out.println("gateway " + gateway + " on udp port " + PORT);
		byte[] buf = new byte[8194];
		while (true)
		{
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			sock.receive(dp);
			int len = dp.getLength();
			if (len < 2 || len != ((buf[0] & 0xff) | ((buf[1] & 0x1f) << 8)))
				continue;
			int type = (buf[1] >> 5) & 7;
			SocketAddress from = dp.getSocketAddress();
			Client client = clients.get(from);
			if (type == 0 && len == 5 && buf[2] == 0x18 && buf[3] == 0)
			{
				send(new byte[] { 5, 0, 0x18, 0, buf[4] }, from);
				if (buf[4] == 1)
				{
					clients.put(from, new Client());
					System.out.println("connect from " + from);
				}
				else if (buf[4] == 0 && clients.remove(from) != null)
					System.out.println("disconnect from " + from);
				continue;
			}
			if (client == null)
				continue;
			client.lastHeard = System.currentTimeMillis();
			if (type == 6 && len == 28 && buf[2] == 0x04 && buf[3] == 0)
				login(client, from, text(buf, 4, 8), text(buf, 12, 8));
			else if (type == 4 && len > 2 && client.callsign != null)
			{
				byte[] p = new byte[len - 2];
				System.arraycopy(buf, 2, p, 0, p.length);
				voice(client, p);
			}
		}
	}

	void login(Client client, SocketAddress from, String callsign, String pin)
	{
		User user = users.get(callsign);
		String answer;
		if (user == null || !user.pin.equals(pin))
			answer = "FAIL";
		else if (clients.entrySet().stream().anyMatch(c -> !c.getKey().equals(from) && callsign.equals(c.getValue().callsign)))
			answer = "BUSY";
		else
		{
			answer = user.readWrite ? "OKRW" : "OKRO";
			client.callsign = callsign;
		}
		System.out.println("login " + callsign + " from " + from + ": " + answer);
		byte[] b = new byte[] { 8, (byte) 0xc0, 4, 0, 0, 0, 0, 0 };
		System.arraycopy(answer.getBytes(), 0, b, 4, 4);
		send(b, from);
	}

	void voice(Client client, byte[] p)
	{
		if (p.length < 15 || p[0] != 'D' || p[1] != 'S' || p[2] != 'V' || p[3] != 'T')
			return;
		if (p[4] == 0x10 && p.length == 56)
		{
			client.stream = new ArrayList<>();
			client.stream.add(p);
			byte[] update = new byte[24];
			update[0] = 0x18;
			update[1] = (byte) 0xc0;
			update[2] = 0x03;
			System.arraycopy(p, 42, update, 4, 8);
			System.arraycopy(padded(gateway), 0, update, 12, 8);
			for (Map.Entry<SocketAddress, Client> c : clients.entrySet())
				if (c.getValue().callsign != null)
					send(update, c.getKey());
		}
		else if (p[4] == 0x20 && p.length == 27 && client.stream != null)
		{
			client.stream.add(p);
			if ((p[14] & 0x40) != 0)
			{
				List<byte[]> stream = client.stream;
				client.stream = null;
				new Thread(() -> replay(stream)).start();
			}
		}
	}

	/** Sends a finished stream to every logged-in client with a fresh stream id, 20 ms a frame. */
	void replay(List<byte[]> stream)
	{
		int id = 1 + random.nextInt(0xfffe);
		System.out.println("stream of " + stream.size() + " frames sent back as " + id);
		long next = System.nanoTime();
		for (byte[] frame : stream)
		{
			byte[] p = frame.clone();
			p[12] = (byte) (id >> 8);
			p[13] = (byte) id;
			for (Map.Entry<SocketAddress, Client> c : clients.entrySet())
				if (c.getValue().callsign != null)
					sendItem(p, c.getKey());
			next += 20_000_000L;
			long wait = next - System.nanoTime();
			if (wait > 0)
				try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) {}
		}
	}
}
