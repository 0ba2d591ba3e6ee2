/*
 * Holds the outcome of a handshake task run on its own: callers poll getState, and read failure
 * only when the state says the task failed.
 */
package com.ibm.jsse2;

import java.io.IOException;

// A piece of handshake work that may be run apart from the handshake itself.
abstract class DelegatedTask {
    // 0 while pending, 1 when done, 2 when it failed with failure
    int state;

    IOException failure;

    int getState() {
        return state;
    }
}
