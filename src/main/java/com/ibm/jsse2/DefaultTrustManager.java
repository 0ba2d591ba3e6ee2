package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

// A trust manager that trusts nothing anonymous: anonymous cipher suites are refused with it.
abstract class DefaultTrustManager implements X509TrustManager {
}
