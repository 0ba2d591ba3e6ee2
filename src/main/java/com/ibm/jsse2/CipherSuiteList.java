/*
 * Keeps cipher suites in order, built from a collection, from names, or from a peer's hello.
 * Unknown names throw, while unknown ids become placeholder suites. reorder and restrictToSuiteB
 * filter the list in place, and send writes it in the wire form the hello constructor reads back.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

// An ordered list of cipher suites, as enabled or as sent in a ClientHello.
final class CipherSuiteList {
    private final List<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> suites) {
        this.suites = new ArrayList<>(suites);
    }

    CipherSuiteList(String[] names) {
        this.suites = new ArrayList<>();
        for (String name : names) {
            suites.add(CipherSuite.valueOf(name));
        }
    }

    CipherSuiteList(HandshakeInputStream input) throws IOException {
        byte[] ids = input.getBytes16();
        // Two bytes per suite, so an odd length can't be a list. For example, bytes 00 2f 00 35
        // give ids 0x002f and 0x0035.
        if (ids.length % 2 != 0) {
            throw new SSLProtocolException("Invalid cipher suite list");
        }
        this.suites = new ArrayList<>();
        for (int i = 0; i < ids.length; i += 2) {
            suites.add(CipherSuite.valueOf(((ids[i] & 0xff) << 8) | (ids[i + 1] & 0xff)));
        }
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    int size() {
        return suites.size();
    }

    Collection<CipherSuite> collection() {
        // Returns the live list, so changes made through it change this list.
        return suites;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    // puts the suites in the provider's order of preference
    void reorder() {
        // The result takes the provider's order, not this list's order. Suites that are not
        // available are dropped, as are placeholders, which are separate objects. Duplicates
        // collapse, and the signalling suite, if present, goes last.
        List<CipherSuite> ordered = new ArrayList<>(CipherSuite.availableSuites());
        ordered.add(CipherSuite.RENEGOTIATION_SCSV);
        ordered.retainAll(suites);
        suites.clear();
        suites.addAll(ordered);
    }

    // keeps the suites that Suite B allows
    void restrictToSuiteB() {
        // Leaves only ECDHE_ECDSA suites and the signalling suite.
        suites.removeIf(suite -> suite != CipherSuite.RENEGOTIATION_SCSV
                && suite.keyExchange != CipherSuite.KeyExchange.K_ECDHE_ECDSA);
    }

    boolean containsEC() {
        for (CipherSuite suite : suites) {
            if (suite.keyExchange != null && suite.keyExchange.ec) {
                return true;
            }
        }
        return false;
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    void send(OutputStream out) throws IOException {
        // The length prefix counts bytes, two per suite, and is followed by each id.
        HandshakeMessage.putInt16(out, suites.size() * 2);
        for (CipherSuite suite : suites) {
            HandshakeMessage.putInt16(out, suite.id);
        }
    }
}
