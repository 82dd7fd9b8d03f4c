/*
 * Unboxes nullable wrappers with fixed fallbacks: false for Boolean, and -1 for Integer and Float.
 */
package au.com.nordario.digital.virgindestinations.utils;

public class PrimitiveUtils {

    public static boolean safeAssign(Boolean objectBoolean) {
        return objectBoolean != null ? objectBoolean : false;
    }

    public static int safeAssign(Integer objectInt) {
        return objectInt != null ? objectInt : -1;
    }

    public static float safeAssign(Float objectFloat) {
        return objectFloat != null ? objectFloat : -1f;
    }
}
