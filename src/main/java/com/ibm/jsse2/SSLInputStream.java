package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class SSLInputStream extends InputStream
{

    // Buffer for "skip" operations
    private static final byte[] skipBuffer;

    // The socket using this stream
    private SSLSocketImpl socket;
    
    // Decrypted application data
    AppDataBuffer    appBuffer;

    // Target buffer for input that takes place on behalf of "read()"
    private final byte[]    singleByte = new byte [1];

    // The debugging mechanism.
    static private final Debug debug;

    /*
     * When set, available() also counts the application bytes the socket
     * has pending.
     */
    static private boolean legacyMode;

    static private final String [] strings;
    
    
    // Constructor, saves socket
    SSLInputStream (SSLSocketImpl socket)
    {
	appBuffer = new AppDataBuffer ();
	this.socket = socket;
    }
    
    /**
     * Returns the number of bytes which may be read before performing a
     * read on the underlying TCP stream will block. This value may be zero if
     * the socket has been closed.
     *
     * @exception IOException if an I/O problem was detected
     */
    public int available () throws IOException
    {
	if (socket.isInputClosed () || !appBuffer.hasData ())
	    return 0;
	
	// How much data is in the plaintext buffer?
	int retval = appBuffer.available ();
	
	if (!legacyMode)
	    return retval;
	
	return (retval + socket.getPendingAppBytes ());
    }

    /**
     * Reads the next byte of data from the input stream. Returns -1 at
     * EOF.
     */
    public synchronized int read () throws IOException
    {
	// get a byte
	if (read (singleByte, 0, 1) <= 0)
	    return -1;
	else
	    return singleByte [0] & 0xff;
    }

    /**
     * Reads up to len bytes of data from the input stream into b,
     * starting at off.  Returns -1 at EOF.
     */
    public synchronized int read (byte [] b, int off, int len) throws IOException
    {
	if (b == null)
	    throw new NullPointerException ();
	
	if (off < 0 || len < 0 || len > (b.length - off))
	    throw new IndexOutOfBoundsException ();
	
	// is input side of connection closed?
	if (socket.isInputClosed ())
	    return -1;

	/*
	 * Start reading and decrypting data until we have at least
	 * one byte, or a signal suggests that we stop
	 */
	try {
	    
	    // Application data read requires connection data to be available.
	    while (true) {
		
		// No data available ...
		if (appBuffer.available () == 0) {
		    socket.fillAppBuffer (appBuffer);
		    if (socket.isInputClosed ())
			return -1;		

		} else {
		    // We have user data available.
		    int readBytes = Math.min (len, appBuffer.available ());
		    int newBytes = appBuffer.read (b, off, readBytes);
		    if (len == 0 && newBytes == 0) {
			return 0;
		    } else if (newBytes == 0 && debug != null && Debug.isOn (strings [0])) {
			System.out.println (strings [1]);
		    }
			
		    if (newBytes != 0)
			return newBytes;
		}
	    }
	} catch (Exception e) {
	    socket.handleException (e);
	    return -1;
	}
    }

    /**
     * Skips n bytes of input. May skip over some smaller number of bytes,
     * possibly zero.
     */
    public synchronized long skip (long n) throws IOException
    {
	// We have to read to distinguish apps payload from handshaking
	long	skipped = 0;

	while (n > 0) {
	    int	len, len2;

	    len = (int) Math.min (n, skipBuffer.length);

	    len2 = read (skipBuffer, 0, len);
	    if (len2 <= 0)
		break;
	    n -= len2;
	    skipped += len2;
	}
	return skipped;
    }

    /**
     * Shuts down the input stream. Any further reading is illegal.
     */
    public void close () throws IOException
    {
	socket.close ();
    }

    // Reads the system property that selects legacy mode
    private static class TwirlToMe implements PrivilegedAction {
	private static final String [] propertyStrings;

	static {
	    String [] decoded = new String [2];
	    decoded [0] = decode ("");
	    decoded [1] = decode ("");
	    propertyStrings = decoded;
	}

	private static String decode (String input) {
	    char [] chars = input.toCharArray ();
	    int i = 0;
	    while (i < chars.length) {
		chars [i] ^= (i%5) == 1 ? 79 : (i%5) == 2 ? 38 : (i%5) == 3 ? 1 : (i%5) == 0 ? 96 : 84;
		i ++;
	    }
	    return new String (chars).intern ();
	}

	public Object run () {
	    // property name and default value
	    return System.getProperty (propertyStrings [0], propertyStrings [1]);
	}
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
	chars [0] ^= 0x4f;
	return chars;
    }

    private static String decodeString (char [] input) {
	int i = 0;
	while (i < input.length) {
	    input [i] ^= (i%5) == 1 ? 93 : (i%5) == 2 ? 69 : (i%5) == 3 ? 78 : (i%5) == 0 ? 43 : 79;
	    i ++;
	}
	return new String (input).intern ();
    }

    static {
	String [] decoded = new String [2];
	decoded [0] = decodeString (toChars (""));
	decoded [1] = decodeString (toChars (""));
	strings = decoded;
	skipBuffer = new byte [1024];
	debug = Debug.getInstance (decodeString (toChars ("")));
	String s = (String) AccessController.doPrivileged (new TwirlToMe ());
	if (decodeString (toChars ("")).equalsIgnoreCase (s)) {
	    if (debug != null && Debug.isOn (strings [0]))
		System.out.println (decodeString (toChars ("")));
	    legacyMode = true;
	} else {
	    legacyMode = false;
	}
    }
}
