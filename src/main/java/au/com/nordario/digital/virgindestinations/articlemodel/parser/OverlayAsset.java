/*
 * Describes one overlay asset; type defaults to RASTER, while every other field stays null until
 * set.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;

class OverlayAsset
{
	public String id;
	public String tag;
	public AssetType type;
	public Dimension size;
	public String source;

	public OverlayAsset()
	{
		type = AssetType.RASTER;
	}
}
