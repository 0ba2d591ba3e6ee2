/*
 * Holds one connection's negotiable settings: a contiguous version range, the version a client
 * offers, the enabled suites and SSLParameters values. setEnabledProtocols resets the range and
 * the client version together. allows tests a version against the range, and activeSuites narrows
 * the enabled suites to those usable with the highest version under the given constraints.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

// What a connection may negotiate: versions and cipher suites.
class SessionParams {
    ProtocolVersion minVersion = ProtocolVersion.TLS10;

    ProtocolVersion maxVersion;

    // the version the client offers
    ProtocolVersion clientVersion;

    CipherSuiteList suites = new CipherSuiteList(CipherSuite.availableSuites());

    boolean enableNewSession = true;

    // the endpoint identification algorithm of the connection's SSLParameters
    String identificationAlgorithm;

    // the algorithm constraints of the connection's SSLParameters
    java.security.AlgorithmConstraints algorithmConstraints;

    SessionParams(ProtocolVersion maxVersion) {
        this.maxVersion = maxVersion;
        this.clientVersion = maxVersion;
    }

    boolean allows(ProtocolVersion version) {
        // Both bounds are inclusive, so a version equal to either bound is allowed.
        return version.value >= minVersion.value && version.value <= maxVersion.value;
    }

    // the versions from the lowest of protocols to the highest
    void setEnabledProtocols(String[] protocols) {
        // An empty array would leave the range at its seeds, so it is rejected.
        if (protocols.length == 0) {
            throw new IllegalArgumentException("No protocols");
        }
        // The seeds mean the resulting minimum is never above DEFAULT and the maximum never below
        // TLS10. Any version between the lowest and highest named is enabled even if not listed;
        // naming TLSv1 and TLSv1.2 also allows TLSv1.1.
        ProtocolVersion min = ProtocolVersion.DEFAULT;
        ProtocolVersion max = ProtocolVersion.TLS10;
        for (String name : protocols) {
            ProtocolVersion version = ProtocolVersion.valueOf(name);
            min = version.value < min.value ? version : min;
            max = version.value > max.value ? version : max;
        }
        minVersion = min;
        maxVersion = max;
        // The client offers the highest enabled version.
        clientVersion = max;
    }

    // the enabled suites that the versions allow and the constraints permit
    CipherSuiteList activeSuites(AlgorithmConstraints constraints) {
        Collection<CipherSuite> active = new ArrayList<>();
        for (CipherSuite suite : suites.collection()) {
            // The renegotiation signalling value is kept unconditionally. Every other suite must
            // be available, support the maximum version and pass the key-agreement constraint, and
            // the enabled order is preserved.
            if (suite == CipherSuite.RENEGOTIATION_SCSV || suite.isAvailable() && suite.supports(maxVersion)
                    && constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), suite.name, null)) {
                active.add(suite);
            }
        }
        return new CipherSuiteList(active);
    }
}
