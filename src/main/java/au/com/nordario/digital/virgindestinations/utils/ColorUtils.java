/*
 * Builds ARGB colour ints from colour strings and alpha values, keeping or replacing the alpha of
 * existing colours.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color, double alpha) {
        // Ensure it's between 0.0 - 1.0 inclusive
        alpha = Math.max(Math.min(alpha, 1.0), 0.0);
        // The cast truncates, so 0.5 gives (int)127.5 = 127 and 1.0 gives 255.
        int alpha_value = (int)(alpha * 255);

        return parseColor(color, alpha_value);
    }

    public static int parseColor(String color, int alpha) {
        int opaque_color = Color.parseColor(color);
        // The string's own alpha is dropped: "#80FF0000" with alpha 255 gives opaque red.
        return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color), Color.blue(opaque_color));
    }

    public static int setColor(int existingColor, String color) {
        // Keeps the old alpha and takes only red, green and blue from the string.
        return parseColor(color, Color.alpha(existingColor));
    }

    public static int setAlpha(int existingColor, double alpha) {
        // Ensure it's between 0.0 - 1.0 inclusive
        alpha = Math.max(Math.min(alpha, 1.0), 0.0);
        int alpha_value = (int)(alpha * 255);

        return Color.argb(alpha_value, Color.red(existingColor), Color.green(existingColor), Color.blue(existingColor));
    }
}
