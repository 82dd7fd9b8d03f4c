/*
 * Holds manifest versions plus resources keyed by string, shared resources and their article join
 * records.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public final HashMap<String, Resource> resources = new HashMap<>();
	public final List<Resource> sharedResources = new ArrayList<>();
	/**
	 * Resource does not override equals or hashCode, so lookups here match only the same Resource
	 * instance.
	 */
	public final Map<Resource, ArticleSharedResource> articleSharedResources = new HashMap<>();
}
