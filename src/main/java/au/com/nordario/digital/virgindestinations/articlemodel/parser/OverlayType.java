/*
 * Maps overlay type names found in content to enum constants.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

public enum OverlayType
{

	/// Supported overlay types
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");

	private String _name;
	OverlayType(String name)
	{
		_name = name;
	}
	@Override
	public String toString()
	{
		return _name;
	}
	/**
	 * Scans values() with exact comparison, so case and spaces matter: "360" gives IMAGE_SEQUENCE
	 * and "scrollable frame" gives SCROLLABLE_FRAME, while null or "Video" throws
	 * IllegalArgumentException.
	 */
	public static OverlayType fromString(String s)
	{
		if (s != null)
		{
			for (OverlayType t : values())
			{
				if (s.equals(t.toString()))
					return t;
			}
		}
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
