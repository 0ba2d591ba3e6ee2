// Stand-in for the outside hex dump encoder: writes bytes as offset, hex and printable characters, 16 a line.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

	public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
		byte[] line = new byte[16];
		int offset = 0;
		for (int n; (n = in.readNBytes(line, 0, line.length)) > 0; offset += n) {
			StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
			for (int i = 0; i < line.length; i++) {
				text.append(i < n ? String.format("%02X ", line[i]) : "   ").append(i == 7 ? " " : "");
			}
			text.append(' ');
			for (int i = 0; i < n; i++) {
				text.append(line[i] >= 0x20 && line[i] < 0x7f ? (char) line[i] : '.');
			}
			out.write(text.append(System.lineSeparator()).toString().getBytes(StandardCharsets.US_ASCII));
		}
	}

	public void encodeBuffer(byte[] in, OutputStream out) throws IOException {
		encodeBuffer(new ByteArrayInputStream(in), out);
	}

	/** Dumps the remaining bytes of the buffer, which are consumed. */
	public void encodeBuffer(ByteBuffer in, OutputStream out) throws IOException {
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		encodeBuffer(bytes, out);
	}
}
