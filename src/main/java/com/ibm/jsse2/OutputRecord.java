package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordOutput
{
    // The blocking socket layer, where messages are written to OS.
    private SocketWriter sink;
    
    // What content type is used in this record?
    protected byte  contentType;

    private int       pendingStart;
    
    private boolean firstRecord = true;
    
    // What SSL version is in first ClientHello is used in this record?
    ProtocolVersion version = ProtocolVersion.INITIAL;

    private ProtocolVersion negotiatedVersion = ProtocolVersion.DEFAULT;


    // All records start with a five byte header ...
    static final int headerSize = 5;


    OutputRecord (byte contentType, int size)
    {
	super (size);
	count = headerSize;
	this.contentType = contentType;
	
	// Now start marker is the count
	pendingStart = count;
    }
    OutputRecord (byte contentType)
    {
	this (contentType, maxRecordSize (contentType));
    }
    
    private static int maxRecordSize (byte contentType) 
    {
	// Protocol or Alert message ... these will be small
	if ((contentType == 21 || contentType == 20))
	    return 539;

	return 16921;
    } 
    

    synchronized void setVersion (ProtocolVersion v)
    {
	version = v;
    }

    synchronized void setNegotiatedVersion (ProtocolVersion v)
    {
	negotiatedVersion = v;
    }




    /**
     * Resets the count, so the content buffer can be reused.
     */
    public synchronized void reset ()
    {
	super.reset ();
	count = headerSize;
	
	// Now start marker is the count
	pendingStart = count;
    }
    
    // Set the sink when ready
    void setSink (SocketWriter sink)
    {
	assert (contentType == 22);
	this.sink = sink;
    }
    
    void flushBuffer ()
    {
	//write out the existing
	int n = count - pendingStart; 
	if (n > 0) {
	    //flush the existing
	    writeToSink (buf, pendingStart, n);

	    //reset ...
	    pendingStart = count;
	} 
    }

    private void writeToSink (byte [] b, int off, int len)
    {
	if (debug != null && Debug.isOn (strings [9])) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder ();

		System.out.println (strings [10] + (len));
		ByteArrayOutputStream bout = new ByteArrayOutputStream ();
		hd.encodeBuffer (new ByteArrayInputStream (b, pendingStart, len), bout);
		System.out.println (bout.toString (strings [6]));
	    } catch (IOException e) {
	    }
	}

	sink.write (b, pendingStart, len);
	pendingStart = count;
    }

    boolean isEmpty ()
    {
	return (count == headerSize);
    }
    
    boolean isHandshakeType (byte type)
    { 
	if (count > headerSize + 1 && contentType == 22)
	    return (buf[headerSize] == type);
	
	else
	    return false;
    }

    /*
     * Flushes pending handshake bytes first, then appends the protected
     * payload when the protector adds overhead.
     */
    void encryptRecord (RecordProtector protector) throws IOException
    {
	if (contentType == 22) {
	    flushBuffer ();
	}
	if (protector.getOverhead () != 0) {
	    write (protector.protect (contentType, buf, headerSize, count - headerSize, false));
	}
    }

    void applyCipher (SslRecordCipher cipher)
    {
	int len = count - headerSize; 
	count = headerSize + cipher.encrypt (buf, headerSize, len, contentType);
    }

    /*
     * Space remaining in this record for user data.
     */
    final int remainingCapacity ()
    {
	return 16384 - (count - headerSize);
    }

    private void ensureCapacity (int capacity) 
    {
	if (capacity > buf.length) {
	    buf = Arrays.copyOf (buf, capacity);
	}
    }

    final byte getContentType ()
    {
	return contentType;
    }
    
    //////
    // For the blocking implementation
    //
    void writeRecord (OutputStream output, boolean useBuffer, ByteArrayOutputStream unwrapBuffer) throws IOException
    {
	// Empty record
	if (count == headerSize) 
	    return;

	int len = count - headerSize;

	if (len < 0)
	    throw new SSLException (strings [2] + len);

	// trace marker ...
	if (debug != null && (Debug.isOn (strings [5]) || Debug.isOn (strings [0]))) {

	    if ((debug != null && Debug.isOn (strings [5])) || (getContentType () == 20)) 
		System.out.println (Thread.currentThread ().getName () 
		    + strings [3] + version 
		    +" "+ AppDataBuffer.contentTypeName (getContentType ()) 
		    + strings [1] + len);
	}

	int offset = 0;
	int start = 0;
	// Check if first clientHello needs to be translated to V2 client hello
	// Conditions, V3 hello, initial record, contained in the buffer
	if (firstRecord && isClientHelloPending ()) {
	    byte [] newBuf = new byte [len - 4];
	    System.arraycopy (buf, headerSize+4, newBuf, 0, newBuf.length);
	    
	    convertToV2Hello (newBuf);
	    
	    sink.flush ();
	    pendingStart = 2;	// 2 bytes for v2 header!!!
	    flushBuffer ();	// flush all of clienthello - put on wire
	    if (debug != null && Debug.isOn (strings [5])) {	    
	    System.out.println (Thread.currentThread ().getName () 
		 + strings [4] 
		 + strings [1] + (count - 2));
	    }
	} else {
	    //No translation
	    buf [0] = contentType;
	    buf [1] = version.major;
	    buf [2] = version.minor;
	    buf [3] = (byte) (len >> 8);
	    buf [4] = (byte) (len);
	}
	firstRecord = false;
	// Then send it immediately; the stream will flush.
	
	if (useBuffer) {
	    writeFully (unwrapBuffer, buf, start, count, offset);
	} else {
	
	    if (unwrapBuffer != null && unwrapBuffer.size () > 0) {
		
		int unwrapSize = unwrapBuffer.size ();
		ensureCapacity (count + unwrapSize);
		System.arraycopy (buf, start, buf, unwrapSize, count);
		System.arraycopy (unwrapBuffer.toByteArray (), 0, buf, 0, unwrapSize);
		//do a copy ... to buf total amount then adjust offset based on unwrapped
		count += unwrapSize;
		offset = unwrapSize;
		unwrapBuffer.reset ();
	    }
	    
	    
	    writeFully (output, buf, start, count, offset);	    
	}
	reset ();
    }

    /////
    // NIO like write for blockingImpl
    //
    int fillBuffers (ByteBuffer[] dsts) throws IOException
    {
	// Empty record
	if (count == headerSize) 
	    return 0;

	int len = count - headerSize;
	if (len < 0)
	    throw new SSLException (strings [2] + len);

	// trace marker ...
	if (debug != null && (Debug.isOn (strings [5]) || Debug.isOn (strings [0]))) {

	    if ((debug != null && Debug.isOn (strings [5])) || (getContentType () == 20)) 
		System.out.println (Thread.currentThread ().getName () 
		    + strings [3] + version 
		    +" "+ AppDataBuffer.contentTypeName (getContentType ()) 
		    + strings [1] + len);
	}

	// Check if first clientHello needs to be translated to V2 client hello
	// Conditions, V3 hello, initial record, contained in the buffer
	if (firstRecord && isClientHelloPending ()) {
	    byte [] newBuf = new byte [len - 4];
	    System.arraycopy (buf, headerSize+4, newBuf, 0, newBuf.length);
	    
	    
	    convertToV2Hello (newBuf);
	    
	    sink.flush ();
	    pendingStart = 2;	// 2 bytes for v2 header!!!
	    flushBuffer ();	// flush all of clienthello - put on wire
	    if (debug != null && Debug.isOn (strings [5])) {	    
	    System.out.println (Thread.currentThread ().getName () 
		 + strings [4] 
		 + strings [1] + (count - 2));
	    }
	} else {
	    //No translation
	    buf [0] = contentType;
	    buf [1] = version.major;
	    buf [2] = version.minor;
	    buf [3] = (byte) (len >> 8);
	    buf [4] = (byte) (len);
	}
	firstRecord = false;

	//need to copy ...
	int size = 0;
	for (int i = 0; i < dsts.length; i++)
	    size += dsts[i].remaining ();

	if (size < count) {
	    reset (); //record does not fit into the buffers
	    throw (IOException )(new IOException ()).initCause (new BufferOverflowException ());
	}


	int srcPos = 0;
	int srcRemaining = count; //bytes of the record still to copy
	int written = count;

	for (int i = 0; i < dsts.length; i++) {
	    int remaining = dsts[i].remaining ();
	    int mark = dsts[i].position ();
	    if (srcRemaining > remaining) {
		dsts[i].put (buf, srcPos, remaining);
		srcPos = srcPos + remaining;
		srcRemaining = srcRemaining - remaining;
	    } else if (srcRemaining > 0) {
		dsts[i].put (buf, srcPos, srcRemaining);
		srcRemaining = 0;
	    } 
	    dsts[i].limit (dsts[i].position ());
	    dsts[i].position (mark);
	}

	reset ();
	return written;// return # of bytes put in buffers
    }


    void writeFully (OutputStream buffer, byte [] bufferArray, int start, int count, int offset) throws IOException
    {

	buffer.write (bufferArray, start, count);
	buffer.flush ();
	// trace what was sent
	if (debug != null && Debug.isOn (strings [7])) {
	    try {
		HexDumpEncoder hd = new HexDumpEncoder ();

		ByteBuffer b = ByteBuffer.wrap (bufferArray, start + offset, count - offset);
		System.out.println (strings [8] + b.remaining ());
		ByteArrayOutputStream bout = new ByteArrayOutputStream ();
		hd.encodeBuffer (b, bout);
		System.out.println (bout.toString (strings [6]));
	    } catch (IOException e) {
	    }
	}
    }
/////////////////////////////////////////////////////////////////////////////////////////
///////////////// V2 Compatibility
/////////////////////////////////////////////////////////////////////////////////////////

    /* Checks whether the first record holds a V3 ClientHello without session ID that is sent in V2 format. */
    private boolean isClientHelloPending ()
    {
	return (firstRecord && (negotiatedVersion == ProtocolVersion.EXPECTED) 
	    && (contentType == 22) && (buf [headerSize] == 1) && (buf [9 + 34] == 0));
    }


    /*
     * Rewrites the buffered V3 ClientHello body as a V2 ClientHello.
     */
    private void convertToV2Hello (byte [] hello) throws SSLException 
    {
	int suitePos = 34 + hello [34] + 1; // skip version, random and session ID

	int suiteLen = (((hello [suitePos] & 0xff) << 8) + (hello [suitePos + 1] & 0xff)) / 2;

	suitePos += 2;



	int len = 0;
	count = 9 + 2;
	for (int j = 0; j < suiteLen; j++) {
	    byte b0 = hello [suitePos++];
	    byte b1 = hello [suitePos++];

	    len = len + writeCipherSuite (b0, b1);
	}

	buf [2] = 1;			// Client Hello = 1

	buf [3] = hello [0];		// Highest version
	buf [4] = hello [1];

	buf [5] = (byte)(len >>> 8);	// Length of cipher suites
	buf [6] = (byte)(len);

	buf [7] = 0;			// No session ID
	buf [8] = 0;

	buf [9] = 0;			// Challenge length
	buf [10] = 32;

	System.arraycopy (hello, 2, buf, count, 32);	// Client random
	count += 32;

	count = count - 2;
	buf [0] = (byte)(count >>> 8);
	buf [0] |= -128;
	buf [1] = (byte)count;
	count += 2;
    }

    /* 
     * Writes a cipher suite as a three byte V2 entry, plus a mapped entry
     * where the table has one; returns the number of bytes written.
     */
    private int writeCipherSuite (byte b0, byte b1) 
    {
	buf [count++] = 0;
	buf [count++] = b0;
	buf [count++] = b1;

	int id = (b1) & 0xFF;		// Peel in the low
	if (id > 0x000A || extIds [id] == -1) 
	    return 3;

	buf [count++] = (byte) extIds [id];	// High order
	buf [count++] = 0;
	buf [count++] = (byte) extLengths [id];	// Low
	return 6;
    }

    private static int [] extIds;
    private static int [] extLengths;


    /////////////////////////////////////////////////////////////////////////

    /**
     * Returns true if this record, once protected and padded, plus its
     * header would be larger than the given limit.
     */
    boolean wouldOverflow (int segmentCount, RecordProtector recordProtector,
	SslRecordCipher recordCipher) 
    {
	int overHead = recordProtector.getOverhead ();
	int size = ((count - headerSize) + overHead);

	size = recordCipher.paddedLength (size);	// may be 0
	size += headerSize;	// & headers ...

	return (size > segmentCount);
    }

    // Strings shorter than two characters get an extra mask on the first character
    private static char [] toChars (String input) {
	char [] chars = input.toCharArray ();
	int length;
	do {
	    length = chars.length;
	    if (length >= 2 || length == 0)
		return chars;
	} while (length == 0);
	chars [0] ^= 0x3e;
	return chars;
    }

    private static String decodeString (char [] input) {
	int i = 0;
	while (i < input.length) {
	    input [i] ^= (i%5) == 1 ? 66 : (i%5) == 2 ? 24 : (i%5) == 3 ? 21 : (i%5) == 0 ? 60 : 62;
	    i ++;
	}
	return new String (input).intern ();
    }

    private static final String [] strings;

    static final Debug debug;

    static {
	String [] str = new String [11];
	str [0] = decodeString (toChars (""));
	str [1] = decodeString (toChars (""));
	str [2] = decodeString (toChars (""));
	str [3] = decodeString (toChars (""));
	str [4] = decodeString (toChars (""));
	str [5] = decodeString (toChars (""));
	str [6] = decodeString (toChars (""));
	str [7] = decodeString (toChars (""));
	str [8] = decodeString (toChars (""));
	str [9] = decodeString (toChars (""));
	str [10] = decodeString (toChars (""));
	strings = str;
	debug = Debug.getInstance (decodeString (toChars ("")));
	// the SSL 2.0 cipher kinds of the suites 0x0000 to 0x000A, -1 where there is none
	extIds = new int [] {-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
	extLengths = new int [] {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};
    }

}
