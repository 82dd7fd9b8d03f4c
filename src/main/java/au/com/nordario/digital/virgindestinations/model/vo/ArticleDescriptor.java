/*
 * Holds the per-article fields of a content descriptor as public fields that callers fill and read
 * directly: page count, tiles, layout policy, overlays, assets, orientation, parse state and a
 * local root directory.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.articlemodel.LayoutType;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.TileData;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ContentStackAsset;
import au.com.nordario.digital.virgindestinations.model.enums.Orientation;
import au.com.nordario.digital.virgindestinations.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Java serialization covers only the fields declared here, because ContentDescriptor and
 * EntityDescriptor do not implement Serializable; inherited fields come back with their
 * initializer values.
 */
public class ArticleDescriptor extends ContentDescriptor implements Serializable {
	public Boolean hideFromBrowsePage = null;
	public String accessState = null;
	public Boolean includeInHome = null;
	public Integer pages = null;
	public List<TileData> tileDatas = null;
	public LayoutType layoutPolicy = null;
	public Boolean isSmoothscrolling = null;
	public Version formatVersion = null;
	public List<ContentStackAsset> assets = null;
	public List<Overlay> overlays = null;
	public Dimension dimensions = null;
	/**
	 * Unlike its boxed neighbours, which start null, isParsed starts false.
	 */
	public Boolean isParsed = false;
	public String articleText = null;
	public Orientation orientation = null;
	public Boolean isLegacyFolioFormat = null;
	public File root = null;
	public Boolean isMigrated = null;
	public Boolean isTrustedContent = null;
	public Boolean isServedFromPhoneGap = null;
	
}
