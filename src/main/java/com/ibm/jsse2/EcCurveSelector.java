/*
 * Writes and reads the supported-curves hello extension, and decides which named curves can be
 * used. A curve must have parameters known to the JCE and be permitted by the algorithm
 * constraints; for isCurveAllowed it must also fit the Suite B mode. The three static arrays run
 * in parallel, so index i of each describes the same curve, and CURVE_SPECS is built once when the
 * class loads. Preference always follows the order of the ids searched: CURVE_IDS for the default
 * curve, or the peer's list for getPreferredCurve.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.EnumSet;

import javax.net.ssl.SSLProtocolException;

// The elliptic_curves (supported groups) extension, and the named curves this code knows.
final class EcCurveSelector extends HelloExtension {
    // the named curves supported, in order of preference: secp256r1, secp384r1, secp521r1
    private static final int[] CURVE_IDS = {23, 24, 25};

    /**
     * Same order as CURVE_IDS: the name at index i belongs to the id at index i.
     */
    private static final String[] CURVE_NAMES = {"secp256r1", "secp384r1", "secp521r1"};

    // their parameters, null for a curve the JCE doesn't know
    private static final ECParameterSpec[] CURVE_SPECS =
            Arrays.stream(CURVE_NAMES).map(CryptoUtil::getECParameterSpec).toArray(ECParameterSpec[]::new);

    /**
     * Kept in the order sent or received, which is the order of preference getPreferredCurve
     * follows.
     */
    private final int[] curveIds;

    EcCurveSelector(int[] curveIds) {
        super(ExtensionType.EXT_ELLIPTIC_CURVES);
        this.curveIds = curveIds;
    }

    EcCurveSelector(HandshakeInputStream input, int length) throws IOException {
        super(ExtensionType.EXT_ELLIPTIC_CURVES);
        // length is the extension's data length: the 2-byte list length plus the list, whose ids
        // take 2 bytes each. For example, a length of 6 with the 4 list bytes 00 17 00 18 gives
        // ids 23 and 24; an odd list length or a mismatch is refused.
        byte[] ids = input.getBytes16();
        if (length != ids.length + 2 || ids.length % 2 != 0) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
        curveIds = new int[ids.length / 2];
        for (int i = 0; i < curveIds.length; i++) {
            curveIds[i] = ((ids[2 * i] & 0xff) << 8) | (ids[2 * i + 1] & 0xff);
        }
    }

    // the extension listing the curves the constraints permit, or null if none
    static EcCurveSelector createExtension(AlgorithmConstraints constraints) {
        int[] ids = Arrays.stream(CURVE_IDS).filter(id -> isCurveSupported(id, constraints)).toArray();
        return ids.length == 0 ? null : new EcCurveSelector(ids);
    }

    // the curve's name, or null for a curve this code doesn't know
    static String getCurveName(int curveId) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            if (CURVE_IDS[i] == curveId) {
                return CURVE_NAMES[i];
            }
        }
        return null;
    }

    // whether this code and the JCE know the curve
    static boolean isSupported(int curveId) {
        return getCurveSpec(curveId) != null;
    }

    // the curve's parameters, or null
    static ECParameterSpec getCurveSpec(int curveId) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            if (CURVE_IDS[i] == curveId) {
                return CURVE_SPECS[i];
            }
        }
        return null;
    }

    static boolean isCurveSupported(int curveId, AlgorithmConstraints constraints) {
        // Both must hold: the curve has known parameters, and its name is permitted for key
        // agreement.
        return isSupported(curveId)
                && constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), getCurveName(curveId), null);
    }

    // whether the curve is supported, and allowed by the Suite B mode
    static boolean isCurveAllowed(int curveId, AlgorithmConstraints constraints) {
        // Mode 1 allows only curves 23 and 24, mode 2 only curve 24, and any other mode adds no
        // limit.
        if (SuiteBConfig.suiteBMode == 1 && curveId != 23 && curveId != 24
                || SuiteBConfig.suiteBMode == 2 && curveId != 24) {
            return false;
        }
        return isCurveSupported(curveId, constraints);
    }

    // whether an issuer's curve may sign for a certificate on curveId under Suite B
    static boolean areCompatible(int curveId, int otherCurveId) {
        // In mode 1 curve 24 also accepts 23, but not the other way round.
        return curveId == otherCurveId || SuiteBConfig.suiteBMode == 1 && curveId == 24 && otherCurveId == 23;
    }

    // the id of the named curve of params, or -1
    static int getCurveIndex(ECParameterSpec params) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            ECParameterSpec named = CURVE_SPECS[i];
            // A curve matches on its curve, generator and order together; a known id whose
            // parameters are null never matches.
            if (named != null && named.getCurve().equals(params.getCurve())
                    && named.getGenerator().equals(params.getGenerator()) && named.getOrder().equals(params.getOrder())) {
                return CURVE_IDS[i];
            }
        }
        return -1;
    }

    // curveId if it is supported and permitted, else -1
    static int getSupportedCurve(int curveId, AlgorithmConstraints constraints) {
        return isCurveSupported(curveId, constraints) ? curveId : -1;
    }

    // the first curve of this code's that is supported and permitted, or -1
    static int getDefaultCurve(AlgorithmConstraints constraints) {
        // Runs the same preference loop over every known id, so the result is the first known id
        // that passes.
        return new EcCurveSelector(CURVE_IDS).getPreferredCurve(constraints);
    }

    // the first curve of this extension's that is supported and permitted, or -1
    int getPreferredCurve(AlgorithmConstraints constraints) {
        for (int id : curveIds) {
            if (isCurveSupported(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    int[] getCurveIds() {
        // Returns a copy, so callers can't change the list this extension sends.
        return curveIds.clone();
    }

    boolean contains(int curveId) {
        return Arrays.stream(curveIds).anyMatch(id -> id == curveId);
    }

    @Override
    byte[] data() {
        byte[] data = new byte[2 + 2 * curveIds.length];
        // data[0] stays zero, which holds while the list has fewer than 128 ids. With the three
        // known ids the data is 00 06 00 17 00 18 00 19.
        data[1] = (byte) (2 * curveIds.length);
        for (int i = 0; i < curveIds.length; i++) {
            data[2 + 2 * i] = (byte) (curveIds[i] >> 8);
            data[3 + 2 * i] = (byte) curveIds[i];
        }
        return data;
    }
}
