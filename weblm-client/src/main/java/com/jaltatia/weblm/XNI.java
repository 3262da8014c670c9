package com.jaltatia.weblm;

import java.security.SecureRandom;
import java.util.Random;

/**
 * XNI generates the XNI numbers used for handshaking between the client and server
 */
public class XNI {


    private static final Random generator = new SecureRandom();
    private static final int modulus = 16369;

    private static final int factor1 = 3;
    private static final int factor2 = 13;
    private static final int factor3 = 117;

    /**
     * Generates the next XNI
     * @return The next XNI number
     */
    public static int next() {
        // nextInt can be negative, so results range from -11368 to 21368, not only from 5000
        // upward.
        return generator.nextInt() % modulus + 5000;
    }

    /**
     * Validates the XNI value by encoding.
     * @param unencoded The actual generated XNI number.
     * @param encoded XNI number received from response.
     * @return true if both the unencoded and encoded values are same else false
     */
    public static boolean decode(int unencoded, int encoded) {
        return encoded == encode(unencoded);
    }

    /**
     * This function encodes an integer XNI with a simple quadratic function.
     * @param xni The XNI number
     * @return The encoded XNI number
     */
    public static int encode(int xni) {
        // Example: xni 10 gives 10 * (30 + 13) + 117 = 547. For every value next() returns, the
        // result stays below 2^31, so int overflow cannot occur.
        return (xni * (factor1 * xni + factor2) + factor3);
    }
}
