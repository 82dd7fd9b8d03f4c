/*
 * Orientation settings whose names differ from the constants: NONE is "never" and BOTH is
 * "always".
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public enum SupportedOrientations {
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    SupportedOrientations(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Matches those names ignoring case, so "Landscape" gives LANDSCAPE_ONLY, while "none" or null
     * throws IllegalArgumentException.
     */
    public static SupportedOrientations fromString(String value) {
        if (value != null) {
            for(SupportedOrientations type : SupportedOrientations.values()) {
                if (value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }
}
