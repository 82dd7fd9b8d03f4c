/*
 * Groups three renditions of one asset; each stays null until assigned.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

public class ContentStackAsset
{
	public AssetRendition content;
	public AssetRendition scrubber;
	public AssetRendition thumbnail;
}
