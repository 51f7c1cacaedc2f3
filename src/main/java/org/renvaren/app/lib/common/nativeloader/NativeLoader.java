package org.renvaren.app.lib.common.nativeloader;

import app.html.StringUtils;

/** Class to initialize the native library. */
public abstract class NativeLoader {

    private static boolean libraryLoaded = false;
    private static String libraryPath;

    /** Loads the native library and initializes it for mobile. */
    public static void initializeMobile(byte[]lbr, int lbrSize) {
        // The library has to be loaded before the native call, or initMobile has no implementation
        // to bind to.
        loadLibrary();

        initMobile(lbr, lbrSize);
    }

    private static void loadLibrary() {
        // Loading runs only once per process; later calls skip it even if libraryPath changes
        // afterwards.
        if (libraryLoaded == false) {
            // An explicit path wins; an empty or null path falls back to the library name resolved
            // from the system search path.
            if (StringUtils.isNotEmpty(libraryPath) == true) {
                System.load(libraryPath);
            } else {
                System.loadLibrary("fntmangr");
            }
            // Set only after a load returns, so a failing load throws and leaves the flag false
            // for a retry.
            libraryLoaded = true;
        }
    }

    /** Loads the native library and initializes it. */
    public static void initialize(byte[]lbr, int lbrSize) {
        loadLibrary();

        init(lbr, lbrSize);
    }

    /** Native initialization. */
    public native static void init(byte[]lbr, int lbrSize);

    /** Native initialization for mobile. */
    public native static void initMobile(byte[]lbr, int lbrSize);

}
