/*
 * Vertical alignment values with lowercase names.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");

	private String _name;

	VerticalJustification(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * Case-sensitive CharSequence match: "top" gives TOP, while "Top", unknown text or null throws
	 * IllegalArgumentException.
	 */
	public static VerticalJustification fromString(CharSequence value) {
		if (value != null) {
			for(VerticalJustification vj : VerticalJustification.values()) {
				if (vj.toString().contentEquals(value))
					return vj;
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}
}
