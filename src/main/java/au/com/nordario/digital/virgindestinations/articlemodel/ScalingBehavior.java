/*
 * Scaling modes, each with a lowercase name used by toString and fromString.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    ScalingBehavior(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Case-sensitive match on any CharSequence, so "none" gives NONE, while "None" or null throws
     * IllegalArgumentException.
     */
    public static ScalingBehavior fromString(CharSequence value) {
        if (value != null) {
            for(ScalingBehavior type : ScalingBehavior.values()) {
                if (type.toString().contentEquals(value))
                    return type;
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
