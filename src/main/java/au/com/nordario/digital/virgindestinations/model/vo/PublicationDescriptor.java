/*
 * Describes a publication with its title, product ids, search and sharing flags, and top-level
 * collections keyed by string.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
	public String title = null;
	public List<String> productIds = null;
	/**
	 * Starts as an empty map rather than null.
	 */
	public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
	public Boolean socialSharingEnabled = null;
	public Boolean searchEnabled = null;
	public Boolean searchPreflightEnabled = null;
	public Boolean searchProductionEnabled = null;
}
