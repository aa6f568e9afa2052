package dstar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Asks the gateway name service, at the URL in the system property dstar.nameservice, for the
 * gateways this station may use. The answer holds one gateway a line: callsign, then host.
 */
public class DStarGWNameService
{
	public static final String URL_PROPERTY = "dstar.nameservice";
	static final int TIMEOUT_MILLIS = 5000;

	/**
	 * Returns the gateways as callsign to host, or null when no service is set or it cannot be
	 * asked.
	 */
	public TreeMap<String,String> getGatewayInfo(String callsign, String dongleSerial, String ftdiSerial, byte[] extraInfo, String appVersion)
	{
		String service = System.getProperty(URL_PROPERTY);
		if (service == null || service.length() == 0)
			return null;
		TreeMap<String,String> gateways = new TreeMap<String,String>();
		try
		{
			String query = "callsign=" + encode(callsign) + "&serial=" + encode(dongleSerial)
				+ "&ftdi=" + encode(ftdiSerial) + "&info=" + encode(new String(extraInfo, StandardCharsets.US_ASCII))
				+ "&version=" + encode(appVersion);
			HttpURLConnection conn = (HttpURLConnection) new URL(service + (service.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.US_ASCII));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2)
					gateways.put(parts[0], parts[1]);
			}
			br.close();
		}
		catch (Exception e)
		{
			System.out.println("gateway name service error " + e.getMessage());
			return null;
		}
		return gateways;
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
