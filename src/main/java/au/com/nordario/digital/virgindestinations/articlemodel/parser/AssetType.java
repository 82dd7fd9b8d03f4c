/*
 * Maps asset type names to enum constants; fromString matches case-insensitively, so "WEB" gives
 * HTML, and it throws IllegalArgumentException for a name that matches none.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

enum AssetType
{

	/// Supported Asset types
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	private String _name;
	AssetType(String name)
	{
		_name = name;
	}
	@Override
	public String toString()
	{
		return _name;
	}

	static AssetType fromString(String s)
	{
		for (AssetType t : values())
		{
			if (s.equalsIgnoreCase(t.toString()))
				return t;
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
