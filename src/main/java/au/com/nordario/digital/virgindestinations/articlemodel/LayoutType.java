/*
 * Layout direction values with lowercase names.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public enum LayoutType {
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");

	private String _name;

	LayoutType(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * Matches ignoring case, so "Vertical" gives VERTICAL; null or unknown names throw
	 * IllegalArgumentException.
	 */
	public static LayoutType fromString(String value) {
		if (value != null) {
			for(LayoutType type : LayoutType.values()) {
				if (value.equalsIgnoreCase(type.toString()))
					return type;
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
}
