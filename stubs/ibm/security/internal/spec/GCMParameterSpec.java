// Stand-in for the outside GCM parameters: holds the tag length, IV and AAD (no JDK cipher accepts it).
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

public class GCMParameterSpec implements AlgorithmParameterSpec {
	private final int tagLengthBits;
	private final byte[] iv;
	private byte[] aad;

	public GCMParameterSpec(int tagLengthBits, byte[] iv) {
		this.tagLengthBits = tagLengthBits;
		this.iv = iv.clone();
	}

	public void setAAD(byte[] aad, int offset, int length) {
		this.aad = Arrays.copyOfRange(aad, offset, offset + length);
	}

	public int getTagLength() {
		return tagLengthBits;
	}

	public byte[] getIV() {
		return iv.clone();
	}

	public byte[] getAAD() {
		return aad == null ? null : aad.clone();
	}
}
