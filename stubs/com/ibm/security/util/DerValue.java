// Stand-in for the outside DER value class: one tagged value read from a DER encoding.
package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DerValue {
	private final byte tag;
	private final byte[] value;

	/** A value of the given DER tag with the given content octets. */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** Returns the value of a DER string type as a String. */
	public String getAsString() throws IOException {
		switch (tag) {
		case 0x0C:	// UTF8String
			return new String(value, StandardCharsets.UTF_8);
		case 0x13:	// PrintableString
		case 0x16:	// IA5String
			return new String(value, StandardCharsets.US_ASCII);
		case 0x14:	// T61String
			return new String(value, StandardCharsets.ISO_8859_1);
		case 0x1C:	// UniversalString
			return new String(value, Charset.forName("UTF-32BE"));
		case 0x1E:	// BMPString
			return new String(value, StandardCharsets.UTF_16BE);
		default:
			// Other tags, GeneralString too, throw here, whereas the JDK's DerValue returns null
			// for non-string tags.
			throw new IOException("Not a DER string, tag " + tag);
		}
	}
}
