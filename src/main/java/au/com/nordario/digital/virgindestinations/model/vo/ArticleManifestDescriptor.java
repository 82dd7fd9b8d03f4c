/*
 * Holds an article manifest: format and viewer versions, index and overlay hrefs, and resources.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import au.com.nordario.digital.virgindestinations.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class ArticleManifestDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public Date dateModified = null;
	public String indexType = null;
	public String indexHRef = null;
	public String overlaysHRef = null;
	public final HashMap<String, Resource> resources = new HashMap<>();
	public Resource[] sharedResources = null;
	
	/**
	 * Case-sensitive exact match against text/html; a null indexType gives false.
	 */
	public boolean isHtmlIndexType()
	{
		return "text/html".equals(indexType);
	}
}
