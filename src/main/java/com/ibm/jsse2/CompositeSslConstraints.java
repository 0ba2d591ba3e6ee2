/*
 * Combines several AlgorithmConstraints into one chain that an algorithm, a key, or an algorithm
 * with a key must pass in full. Each permits overload asks, in order: an optional allow-list of
 * names, the constraints an application set in a socket's or engine's SSLParameters, a static
 * disabled set, a static legacy set (skipped when defaults are off), and a static protocol set. It
 * stops at the first refusal. The static sets are built once in the class initializer and shared
 * by every instance, as are the two ready-made instances unrestricted and lenient. The nested
 * classes adapt the allow-list, the application's java.security constraints, and a mode-selected
 * disabled list to the same interface.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.CryptoPrimitive;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

final class CompositeSslConstraints implements
        AlgorithmConstraints {
    /**
     * Shared by every instance and consulted whenever the earlier steps passed, whatever
     * withDefaults was.
     */
    private static final AlgorithmConstraints disabledConstraints;

    /**
     * Has no allow-list and no application constraints, so only the static sets apply; the legacy
     * set is included because defaultsEnabled stays true.
     */
    static final AlgorithmConstraints unrestricted;

    /**
     * Consulted only while defaultsEnabled is true.
     */
    private static final AlgorithmConstraints legacyConstraints;

    /**
     * The last step of every permits overload.
     */
    private static final AlgorithmConstraints protocolConstraints;

    /**
     * Built with a null socket and withDefaults false, so it has no allow-list, no application
     * constraints and no legacy step; only the disabled and protocol sets remain.
     */
    static final AlgorithmConstraints lenient;

    /**
     * The static block passes strings[1] to disabledConstraints and strings[0] to
     * legacyConstraints as their first constructor argument.
     */
    private static final String[] strings;

    /**
     * Stays null when no socket or engine was given or the application set no constraints, and
     * then that step is skipped.
     */
    private AlgorithmConstraints constraints = null;

    /**
     * Set only by the constructors taking allowedNames, and only for a non-null socket or engine;
     * null means no name filtering.
     */
    private AlgorithmConstraints allowedList = null;

    /**
     * When false, every permits overload skips legacyConstraints.
     */
    private boolean defaultsEnabled = true;

    /**
     * Uses the given object as the application step, with defaults on and no allow-list; the
     * static block passes null to build unrestricted.
     */
    CompositeSslConstraints(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * The socket's parameters are read once, here; constraints set on the socket afterwards with
     * setSSLParameters are not seen by this object. A null socket leaves constraints null.
     */
    CompositeSslConstraints(SSLSocket socket, boolean withDefaults) {
        if (socket != null) {
            this.constraints = ApplicationConstraints.of(socket.getSSLParameters());
        }

        if (!withDefaults) {
            this.defaultsEnabled = false;
        }

    }

    /**
     * Same as the socket form: the engine's parameters are read once at construction, and a null
     * engine leaves constraints null.
     */
    CompositeSslConstraints(SSLEngine engine, boolean withDefaults) {
        if (engine != null) {
            this.constraints = ApplicationConstraints.of(engine.getSSLParameters());
        }

        if (!withDefaults) {
            this.defaultsEnabled = false;
        }

    }

    /**
     * Same pattern for a ProtoSSLEngine, read once at construction.
     */
    CompositeSslConstraints(ProtoSSLEngine engine, boolean withDefaults) {
        if (engine != null) {
            this.constraints = ApplicationConstraints.of(engine.getSSLParameters());
        }

        if (!withDefaults) {
            this.defaultsEnabled = false;
        }

    }

    /**
     * The allow-list is created only for a non-null socket, so with a null socket allowedNames is
     * ignored entirely.
     */
    CompositeSslConstraints(SSLSocket socket, String[] allowedNames, boolean withDefaults) {
        if (socket != null) {
            this.allowedList = new AllowedNameConstraints(allowedNames);
            this.constraints = ApplicationConstraints.of(socket.getSSLParameters());
        }

        if (!withDefaults) {
            this.defaultsEnabled = false;
        }

    }

    /**
     * As with the socket form, allowedNames takes effect only when engine is non-null.
     */
    CompositeSslConstraints(SSLEngine engine, String[] allowedNames, boolean withDefaults) {
        if (engine != null) {
            this.allowedList = new AllowedNameConstraints(allowedNames);
            this.constraints = ApplicationConstraints.of(engine.getSSLParameters());
        }

        if (!withDefaults) {
            this.defaultsEnabled = false;
        }

    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // Example: with an allow-list of {"X"} and algorithm "Y", the first step returns false and
        // no later step runs, so the result is false.
        boolean permitted = true;
        if (this.allowedList != null) {
            permitted = this.allowedList.permits(primitives, algorithm, parameters);
        }

        if (permitted && this.constraints != null) {
            permitted = this.constraints.permits(primitives, algorithm, parameters);
        }

        // Unlike the legacy step, this one does not depend on defaultsEnabled.
        if (permitted) {
            permitted = disabledConstraints.permits(primitives, algorithm, parameters);
        }

        if (permitted && this.defaultsEnabled) {
            permitted = legacyConstraints.permits(primitives, algorithm, parameters);
        }

        if (permitted) {
            permitted = protocolConstraints.permits(primitives, algorithm, parameters);
        }

        return permitted;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        // Same chain for a bare key; the allow-list step always passes here, because
        // AllowedNameConstraints permits every key.
        boolean permitted = true;
        if (this.allowedList != null) {
            permitted = this.allowedList.permits(primitives, key);
        }

        if (permitted && this.constraints != null) {
            permitted = this.constraints.permits(primitives, key);
        }

        if (permitted) {
            permitted = disabledConstraints.permits(primitives, key);
        }

        if (permitted && this.defaultsEnabled) {
            permitted = legacyConstraints.permits(primitives, key);
        }

        if (permitted) {
            permitted = protocolConstraints.permits(primitives, key);
        }

        return permitted;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        // Same chain again; the allow-list step looks only at the algorithm name and ignores the
        // key.
        boolean permitted = true;
        if (this.allowedList != null) {
            permitted = this.allowedList.permits(primitives, algorithm, key, parameters);
        }

        if (permitted && this.constraints != null) {
            permitted = this.constraints.permits(primitives, algorithm, key, parameters);
        }

        if (permitted) {
            permitted = disabledConstraints.permits(primitives, algorithm, key, parameters);
        }

        if (permitted && this.defaultsEnabled) {
            permitted = legacyConstraints.permits(primitives, algorithm, key, parameters);
        }

        if (permitted) {
            permitted = protocolConstraints.permits(primitives, algorithm, key, parameters);
        }

        return permitted;
    }

    // Decodes a masked string constant.
    private static String unmask(String masked) {
        // XORs each character with one of five keys chosen by index % 5, so applying it twice
        // gives back the input. Example: index 7 gives 7 % 5 = 2, so key 33.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 83;
                break;
            case 1:
                key = 36;
                break;
            case 2:
                key = 33;
                break;
            case 3:
                key = 90;
                break;
            default:
                key = 51;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    static {
        // strings is filled first because the next two lines read it.
        strings = new String[]{unmask(""), unmask("")};
        disabledConstraints = new DisabledAlgorithmConstraints(strings[1], new SSLAlgorithmDecomposer());
        legacyConstraints = new DisabledAlgorithmConstraints(strings[0], new SSLAlgorithmDecomposer(true));
        // The superclass list comes from the nested class's activeDisabled, which is chosen when
        // that class initializes.
        protocolConstraints = new ProtocolDisabledConstraints(null, new SSLAlgorithmDecomposer(true));
        unrestricted = new CompositeSslConstraints(null);
        // The cast selects the SSLSocket constructor; a bare null would be ambiguous among the
        // SSLSocket, SSLEngine and ProtoSSLEngine overloads.
        lenient = new CompositeSslConstraints((SSLSocket) null, false);
    }

    /**
     * Permits an algorithm only if its name, cut at the first separator, equals an allowed name
     * ignoring case; keys always pass.
     */
    private static class AllowedNameConstraints implements
            AlgorithmConstraints {
        /**
         * A copy of the caller's array, so later changes to that array do not alter the list; null
         * or empty means every name is refused.
         */
        private String[] allowedNames;

        /**
         * strings[1] is the separator searched for in names; strings[0] and strings[2] are
         * exception messages.
         */
        private static final String[] strings;

        AllowedNameConstraints(String[] names) {
            if (names != null) {
                this.allowedNames = names.clone();
            } else {
                this.allowedNames = null;
            }

        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            // Checks run in this order: a null or empty algorithm throws, then a null or empty
            // primitives set throws, then a null or empty allow-list refuses everything.
            if (algorithm != null && algorithm.length() != 0) {
                if (primitives != null && !primitives.isEmpty()) {
                    if (this.allowedNames != null && this.allowedNames.length != 0) {
                        // The name is cut only when the separator is found past index 0. Example:
                        // a separator at index 5 leaves the first five characters; at index 0 the
                        // whole name is compared.
                        int separator = algorithm.indexOf(strings[1]);
                        if (separator > 0) {
                            algorithm = algorithm.substring(0, separator);
                        }

                        String[] names;
                        int count = (names = this.allowedNames).length;

                        // The first case-insensitive match returns true, so duplicate names in the
                        // list are harmless.
                        for (int index = 0; index < count; ++index) {
                            String name = names[index];
                            if (algorithm.equalsIgnoreCase(name)) {
                                return true;
                            }
                        }

                        return false;
                    } else {
                        return false;
                    }
                } else {
                    throw new IllegalArgumentException(strings[2]);
                }
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            // A key carries no name to compare, so this step always passes.
            return true;
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            // The key and parameters play no part; the decision is the name check alone.
            if (algorithm != null && algorithm.length() != 0) {
                return this.permits(primitives, algorithm, parameters);
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        // Decodes a masked string constant.
        private static String unmask(String masked) {
            // Same scheme as the outer unmask with other keys. Example: index 3 gives key 24.
            char[] chars = masked.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 124;
                }

                chars[index] = (char) (chars[index] ^ key);
            }

            return new String(chars).intern();
        }

        static {
            strings = new String[]{unmask(""), unmask(""), unmask("")};
        }
    }

    // the constraints an application set in a socket's or an engine's SSLParameters
    private static class ApplicationConstraints implements AlgorithmConstraints {
        /**
         * Never null, because of() returns null instead of wrapping a null.
         */
        private final java.security.AlgorithmConstraints constraints;

        private ApplicationConstraints(java.security.AlgorithmConstraints constraints) {
            this.constraints = constraints;
        }

        /**
         * Returns null rather than a wrapper when the parameters carry no constraints, so the
         * caller's null check skips that step.
         */
        static AlgorithmConstraints of(SSLParameters parameters) {
            java.security.AlgorithmConstraints constraints = parameters.getAlgorithmConstraints();
            return constraints != null ? new ApplicationConstraints(constraints) : null;
        }

        /**
         * Converts each primitive by its enum constant name, so each name must exist in
         * java.security.CryptoPrimitive or valueOf throws IllegalArgumentException. An empty set
         * gives an empty EnumSet; a null set throws NullPointerException when iterated.
         */
        private static Set<java.security.CryptoPrimitive> primitives(Set<CryptoPrimitive> primitives) {
            Set<java.security.CryptoPrimitive> converted = EnumSet.noneOf(java.security.CryptoPrimitive.class);
            for (CryptoPrimitive primitive : primitives) {
                converted.add(java.security.CryptoPrimitive.valueOf(primitive.name()));
            }
            return converted;
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            // The conversion is redone on every call, and the result is whatever the application's
            // constraints return.
            return this.constraints.permits(primitives(primitives), algorithm, parameters);
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return this.constraints.permits(primitives(primitives), key);
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            return this.constraints.permits(primitives(primitives), algorithm, key, parameters);
        }
    }

    /**
     * Disabled-algorithm check whose list is picked once, when the class initializes, from the
     * ProviderSettings modes.
     */
    private static class ProtocolDisabledConstraints extends DisabledAlgorithmConstraints {
        private static final String[] aliases;
        private static final String[] curves;
        private static final String[] hashes;
        private static final String[] signatures;
        /**
         * Assigned only in the static block; it is also what the superclass receives.
         */
        private static String[] activeDisabled;
        private static final String[] strings;

        private ProtocolDisabledConstraints(String[] names, AlgorithmDecomposer decomposer) {
            // activeDisabled is already set here, because the static block finishes before any
            // constructor can run.
            super(activeDisabled, decomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            if (primitives != null && !primitives.isEmpty()) {
                // Only the name is checked against activeDisabled through the decomposer; the
                // parameters are not passed on. A null or empty primitives set throws with
                // strings[1].
                return this.checkAlgorithm(activeDisabled, algorithm, this.decomposer);
            } else {
                throw new IllegalArgumentException(strings[1]);
            }
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            // Delegates to the inherited checkConstraints with the key only, no name and no
            // parameters.
            return this.checkConstraints(primitives, "", key, null);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            // A null or empty name throws with strings[0] before any check runs.
            if (algorithm != null && algorithm.length() != 0) {
                return this.checkConstraints(primitives, algorithm, key, parameters);
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        // First decoding step: a single-character constant is masked separately.
        private static char[] unmaskChars(String masked) {
            // Only a one-character input gets this extra XOR before unmaskString; longer inputs
            // pass through unchanged.
            char[] chars = masked.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 0x70;
            }

            return chars;
        }

        // Second decoding step: applies the repeating key and interns the result.
        private static String unmaskString(char[] chars) {
            // Keys repeat in pairs: indexes 1 and 2 both use 74, and 3 and 4 both use 112.
            // Example: a one-character input is XORed with 0x70 and then with 6, a net XOR of
            // 0x76.
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 112;
                }

                chars[index] = (char) (chars[index] ^ key);
            }

            return (new String(chars)).intern();
        }

        static {
            // Every candidate list is built here, and the chain below picks exactly one.
            strings = new String[]{unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))};
            aliases = new String[]{unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))};
            curves = new String[]{unmaskString(unmaskChars(""))};
            hashes = new String[]{unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))};
            signatures = new String[]{unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))};
            // Precedence: primaryMode 1, then 2, then secondaryMode 1, then 2, else an empty list;
            // a set primary mode wins over any secondary mode.
            if (ProviderSettings.primaryMode() == 1) {
                activeDisabled = aliases;
            } else if (ProviderSettings.primaryMode() == 2) {
                activeDisabled = curves;
            } else if (ProviderSettings.secondaryMode() == 1) {
                activeDisabled = hashes;
            } else if (ProviderSettings.secondaryMode() == 2) {
                activeDisabled = signatures;
            } else {
                activeDisabled = new String[0];
            }

        }
    }
}
