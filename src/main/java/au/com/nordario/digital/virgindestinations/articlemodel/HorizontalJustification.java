/*
 * Horizontal alignment values, each tied to a lowercase name that toString returns and fromString
 * matches.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    HorizontalJustification(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Matches case-sensitively against any CharSequence; null or unmatched input, such as "Left",
     * throws IllegalArgumentException.
     */
    public static HorizontalJustification fromString(CharSequence value) {
        if (value != null) {
            for(HorizontalJustification hj : HorizontalJustification.values()) {
                if (hj.toString().contentEquals(value))
                    return hj;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
