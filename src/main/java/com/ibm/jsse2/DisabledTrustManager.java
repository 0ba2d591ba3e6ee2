package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

// A trust manager standing for disabled trust: anonymous cipher suites are refused with it.
abstract class DisabledTrustManager implements X509TrustManager {
}
