/*
 * Sends debug text to standard output, with the current thread's name in front at TRACE level. The
 * javax.net.debug value is read once, when the class loads, so it must be set before then.
 * getInstance gives null when its option is off, so callers must check for null before printing.
 */
package com.ibm.jsse2;

// Debug output, switched on by the javax.net.debug system property.
class Debug {
    static final int TRACE = 1;

    private static final String options = System.getProperty("javax.net.debug");

    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        // A substring test: with the property set to ssl:handshake, both ssl and handshake count
        // as on.
        return options != null && options.contains(option);
    }

    static void print(int level, String message) {
        System.out.print(prefix(level) + message);
    }

    static void println(int level, String message) {
        System.out.println(prefix(level) + message);
    }

    private static String prefix(int level) {
        return level == TRACE ? Thread.currentThread().getName() + ", " : "";
    }

    // a boolean system property; one with no name is never set
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = name.isEmpty() ? null : System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    void println(String message) {
        System.out.println(message);
    }
}
