/*
 * Holds only a private label constant and no behavior.
 */
package com.selsaren.oneshotpadlib.util;

public class OneShotPadCertUtil {
    private static final String LABEL = "ONESHOTPAD";
}
