/*
 * Holds the key/value pairs of the latest server reply, parsed from "key=value" lines, plus
 * session fields that persist across parses. The accessors read plain or indexed entries from that
 * one table.
 */
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class ServerResponse {
	public String password;
	public String sessionKey;
	public String randomKey;
	private Hashtable values = new Hashtable();
	public final String toString() { return values.toString(); }
	public final void parse(byte[] data, String charSet, short requestCode) throws UnsupportedEncodingException {
		// Values are cleared first, so a null body leaves an empty table.
		values.clear();
		String response;
		if (data == null) return;
		response = new String(data , charSet);
		int start = 0;
		int end = 0;
		String property;
		String value;
		int iq;
		end = response.indexOf('\n');
		// For "Status=Ok\ncount=2", the first pass stores Status. The second takes "\ncount=2" and
		// trims the newline from the key, and the third sees an empty string and stops. Any line
		// without '=' also ends parsing.
		do {
			if (end == -1) end = response.length();
			property = response.substring(start, end);
			iq = property.indexOf('=');
			if (iq == -1) break;
			value = property.substring(0, iq).trim();
			property = property.substring(iq + 1).trim();
			values.put(value, property);
			
			start = end;
			if (end < response.length()) end = response.indexOf('\n', end + 1);
		} while(true);
		// Only login replies (code 2) replace sessionKey, while randomKey is overwritten on every
		// parse, possibly with null.
		if (requestCode == 2)
			sessionKey = getValue("sessionKey");
		randomKey = getValue("randomKey");
		// The encoded text is replaced by its decoded bytes, which getBinaryData returns.
		if (values.containsKey("binaryData")) {
			byte[] bData = ByteCodec.decode(getValue("binaryData").toCharArray());
			values.put("binaryData", bData);
		}
	}
	public final String getValue(String key) { return (String) values.get(key); }
	public final String getStatus() {
		return getValue("Status");
	}
	public final boolean isOk() {
		String status = getStatus();
		if (status == null || !status.equalsIgnoreCase("Ok")) return false;
		return true;
	}
	public final byte[] getBinaryData() { return (byte[]) values.get("binaryData"); }
	public final String getPos(int i) { return getValue("Pos." + i); }
	public final String getScore(int i) { return getValue("Score." + i); }
	public final String getPlayer(int i) { return getValue("Player." + i); }
	/**
	 * A missing or non-numeric count gives 0.
	 */
	public final int getCount() { 
		String s = getValue("count"); 
		try {
			return Integer.parseInt(s); 
		} catch (Exception e) {
			return 0;
		}
	}
}
