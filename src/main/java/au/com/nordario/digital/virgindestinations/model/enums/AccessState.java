/*
 * Maps the delivery service's access value to one of three levels: a missing value gives open
 * access and an unfamiliar one gives restricted access.
 */
package au.com.nordario.digital.virgindestinations.model.enums;

/**
 * Who may read an article: anyone, anyone within the metering allowance, or only entitled readers.
 * Stored by name in the article table.
 */
public enum AccessState {
    FREE, METERED, PROTECTED;

    /**
     * Reads the delivery service value ("free", "metered", "protected"), ignoring case. A missing
     * value means FREE; a value this viewer does not know is treated as PROTECTED.
     */
    public static AccessState parse(String value) {
        if (value == null) {
            return FREE;
        }
        // For example "Metered" gives METERED, while "premium" matches no name and falls through
        // to PROTECTED.
        for (AccessState state : values()) {
            if (state.name().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return PROTECTED;
    }
}
