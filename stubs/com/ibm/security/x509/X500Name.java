// Stand-in for the outside X.500 name class: reads the attributes of a DER-encoded distinguished name.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class X500Name {
	/** The attribute type of the common name (CN), as a dotted OID. */
	public static final Object commonName_oid = "2.5.4.3";

	// attribute types (dotted OIDs) and values, in DER order
	private final List<String> types = new ArrayList<>();
	private final List<DerValue> values = new ArrayList<>();

	public X500Name(byte[] encoded) throws IOException {
		try {
			ByteBuffer name = ByteBuffer.wrap(read(ByteBuffer.wrap(encoded), 0x30));
			while (name.hasRemaining()) {
				ByteBuffer rdn = ByteBuffer.wrap(read(name, 0x31));
				while (rdn.hasRemaining()) {
					ByteBuffer attribute = ByteBuffer.wrap(read(rdn, 0x30));
					types.add(oid(read(attribute, 0x06)));
					byte tag = attribute.get(attribute.position());
					values.add(new DerValue(tag, read(attribute, tag)));
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("Bad DER-encoded name", e);
		}
	}

	/** Returns the value of the last attribute of that type in DER order (the most specific), or null. */
	public DerValue findMostSpecificAttribute(Object oid) {
		// The lookup uses equals against dotted-string types, so only a String such as
		// commonName_oid finds anything, whereas the real class's commonName_oid is an
		// ObjectIdentifier.
		int index = types.lastIndexOf(oid);
		return index < 0 ? null : values.get(index);
	}

	// Reads one DER item with the given tag and returns its content octets.
	private static byte[] read(ByteBuffer in, int tag) throws IOException {
		if (in.get() != (byte) tag) {
			throw new IOException("Unexpected DER tag");
		}
		int length = in.get();
		if (length < 0) {
			int count = length & 0x7f;
			for (length = 0; count > 0; count--) {
				length = (length << 8) | (in.get() & 0xff);
			}
		}
		if (length < 0 || length > in.remaining()) {
			throw new IOException("Bad DER length");
		}
		byte[] content = new byte[length];
		in.get(content);
		return content;
	}

	// Turns the content octets of an OBJECT IDENTIFIER into its dotted form.
	private static String oid(byte[] content) {
		StringBuilder dotted = new StringBuilder();
		long arc = 0;
		for (byte b : content) {
			arc = (arc << 7) | (b & 0x7f);
			if (b >= 0) {
				if (dotted.length() == 0) {
					long first = Math.min(arc / 40, 2);
					dotted.append(first).append('.').append(arc - 40 * first);
				} else {
					dotted.append('.').append(arc);
				}
				arc = 0;
			}
		}
		return dotted.toString();
	}
}
