/*
 * Describes a collection of content, with search, download, navigation, layout, element and card
 * template settings, plus optional visibility data used for filtering.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import au.com.nordario.digital.virgindestinations.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
	/**
	 * Starts false while the other flags start null.
	 */
	public Boolean isSearch = false;
	public String searchKeyword = null;
	public String openTo = null;
	public Boolean allowDownload = null;
	public Boolean isIssue = null;
	public Integer maxSize = null;
	public Boolean horizontalNavigation = null;
	public String readingPosition = null;
	public ElementsDescriptor elements = null;
	public LayoutDescriptor layout = null;
	public List<CardTemplateDescriptor> cardTemplates = null;

	/**
	 * Map between restricted collection selfhrefs and deduped gid.
	 */
	public HashMap<String,String> restrictedCollectionMap = null;
	
	public ContentVisibilityResponse contentVisibilityResponse = null;
		
	/**
	 * Whether this descriptor can be filtered.
	 */
	public boolean isFilterable()
	{
		// True exactly when contentVisibilityResponse has been set; no other field affects the
		// result.
		return contentVisibilityResponse != null;
	}
}
