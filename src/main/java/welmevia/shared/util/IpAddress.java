package welmevia.shared.util;

import welmevia.shared.transform.Value;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

@Value
public class IpAddress implements Serializable, Comparable<IpAddress> {

	private static Logger log = Logger.getLogger(IpAddress.class);
	private final String address;
	private static final String lookupUrlTemplate = "http://whatismyipaddress.com/ip/%s";

	public static IpAddress getLocalHost() {
		try {
			InetAddress address = InetAddress.getLocalHost();
			byte[] ip = address.getAddress();
			int i = 4;
			StringBuilder ipAddress = new StringBuilder();
			for(byte b : ip) {
				// Masking with 0xFF turns a signed byte such as -64 into 192, and the countdown
				// from four puts dots after only the first three octets.
				ipAddress.append(b & 0xFF);
				if(--i > 0) {
					ipAddress.append(".");
				}
			}
			return new IpAddress(ipAddress.toString());

		} catch(UnknownHostException ex) {
			log.warn("Localhost cannot be found, returning loopback (127.0.0.1)",ex);
			return new IpAddress("127.0.0.1");
		}
	}

	public IpAddress(String address) {
		if(StringUtil.isEmptyTrim(address)) {
			this.address = "0.0.0.0";
		} else {
			this.address = address;
		}
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An exact class match is required, so an instance of a subclass never equals this one.
		if (obj == null || obj.getClass() != this.getClass())
			return false;

		IpAddress compare = (IpAddress) obj;
		return (this.getAddress().equals(compare.getAddress()));
	}

	@Override
	public int hashCode() {
		return 31 + address.hashCode();
	}

 	@Override
 	public int compareTo(IpAddress ipAddress) {
		if (ipAddress == null)
			return -1;
		else
			return (this.getAddress()).compareTo(ipAddress.getAddress());
	}

	@Override
	public String toString() {
		return address;
	}

	@Value
	public String serialize() {
		return address;
	}

	@Value
	public static IpAddress deserialize(String address) {
		return new IpAddress(address);
	}

	public String getLookupUrl() {
		return String.format(lookupUrlTemplate, getAddressForDisplay());
	}

	public String getAddressForDisplay() {
		String myAddress = StringUtil.trim(address);
		if(myAddress.contains(",")) {
			myAddress = myAddress.split(",")[0];
		}
		return myAddress;
	}
}
