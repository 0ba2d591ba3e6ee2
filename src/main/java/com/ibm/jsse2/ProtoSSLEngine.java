package com.ibm.jsse2;

// The engine that would drive the Handshaker-based handshakers; nothing creates one here.
class ProtoSSLEngine { }
