package au.com.nordario.digital.virgindestinations.model.vo;

import java.util.Date;
import java.util.Map;

/**
 * Descriptor for a downloadable object on the server.
 */
public abstract class EntityDescriptor {
	/**
	 * Left unset, so it is null until assigned; unboxing it before then throws.
	 */
	public Boolean isShell;
	/**
	 * The self href to download the content by.
	 */
	public String selfHref = null;

	/**
	 * An unique identifier for the Entity.
	 */
	public String entityId = null;

	/**
	 * The name of the content (code-friendly).
	 */
	public String name = null;

	/**
	 * The version number.
	 */
	public String version = null;

	/**
	 * The date the content was published.
	 */
	public Date published = null;

	/**
	 * The date the content was created.
	 */
	public Date created = null;

	/**
	 * The date the content was modified.
	 */
	public Date modified = null;

	/**
	 * Link to the publication id this asset is related to
	 */
	public String publicationId = null;

	/**
	 * The url of this descriptor.
	 */
	public String url = null;

	/**
	 * Sorting property for content.
	 */
	public String sortValue = null;

	/**
	 * Links to downloadable assets.
	 */
	public Map<String, LinkDescriptor> links = null;

	/**
	 * Marks Entity is side loaded
	 */
    public boolean isSideloaded = false;
}
