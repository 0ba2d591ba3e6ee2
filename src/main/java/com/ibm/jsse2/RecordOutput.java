package com.ibm.jsse2;

// A record being assembled for output.
interface RecordOutput {
}
