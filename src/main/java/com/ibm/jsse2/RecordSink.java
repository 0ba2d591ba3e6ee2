package com.ibm.jsse2;

// The handshake hash, as the sink of the handshake records written.
interface RecordSink extends SocketWriter {
}
