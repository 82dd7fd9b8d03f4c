package au.com.nordario.digital.virgindestinations.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Descriptor for downloadable content which can be assigned to an Issue.
 */
public abstract class ContentDescriptor extends EntityDescriptor {
	/**
	 * All fields are public and start null when the server did not supply them.
	 */
	public String title = null;

	/**
	 * The short title.
	 */
	public String shortTitle = null;

	/**
	 * The abstract text, describing the content.
	 */
	public String longAbstract = null;

	/**
	 * The abstract text by itself, when used in the short form of the abstract.
	 */
	public String shortAbstract = null;

	/**
	 * The keywords, which can be used for searching.
	 */
	public ArrayList<String> keywords = null;

	/**
	 * The product IDs, which connect subscriptions to their content.
	 */
	public List<String> productIds = null;

	/**
	 * The different categorisation properties, which influence how content is displayed.
	 */
	public String department = null;
	public String category = null;
	public String author = null;
	public String authorUrl = null;

	/**
	 * Boxed, so null means unknown rather than false.
	 */
	public Boolean isAd = null;
    public String adType = null;
    public String adCategory = null;
    public String advertiser = null;
	
	/**
	 * The 'importance' attribute of the content.
	 */
	public String importance = null;

	/**
	 * If specified, this is the URL used if the user wants to share this content on a social network.
	 */
	public String socialShareUrl = null;

	/**
	 * An optional field used for sorting.
	 */
	public String sortValue = null;

	/**
	 * If specified, the date and time the content becomes available.
	 */
	public Date availabilityDate = null;
}
