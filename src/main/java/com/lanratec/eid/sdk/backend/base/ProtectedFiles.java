/*
 * Keeps two package-level static arrays: path strings for entries inside the application package
 * and a separate integer array. The static initializer sets guardValue once when the class loads.
 */
package com.lanratec.eid.sdk.backend.base;

/**
 * Names of application files and assets.
 */
final class ProtectedFiles {
    static final int[] FILE_LENGTHS = new int[]{20, 16, 38, 16};
    static final String[] FILE_NAMES = new String[]{"AndroidManifest.xml", "classes.dex", "assets/ubqsdk_static", "assets/ubqsdk_certs", "assets/domains", "assets/identity-providers"};
    private static int guardValue = 0;
    private static int guardSeed = 1;

    static {
        // guardSeed starts at 1, so step is 88; guardValue becomes 88, and the even step leaves
        // the branch below untaken.
        int step = guardSeed + 87;
        guardValue = step % 128;
        if (step % 2 != 0) {
            int quotient = 22 / 0;
        }
    }
}
