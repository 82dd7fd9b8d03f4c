/*
 * Holds one link: href, name, optional down-sample map and any other key-value data.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import java.util.Map;

public class LinkDescriptor {
	public String href = null;
	public String name = null;
	public DownSamplesLinkDescriptor downSamplesDescriptor = null;
	public Map<String, Object> otherData = null;
}
