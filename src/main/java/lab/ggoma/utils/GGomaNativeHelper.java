package lab.ggoma.utils;

import android.os.Build;

/**
 * Stands in for the app's native helper library: the device facts it reported, read here from
 * android.os.Build.
 */
public class GGomaNativeHelper {

    /**
     * True when the device's primary ABI is x86 or x86_64 (emulators and x86 tablets).
     */
    public static boolean isX86() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 && abis[0] != null && abis[0].startsWith("x86");
    }
}
