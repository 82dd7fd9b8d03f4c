/*
 * Wraps a map from integer keys to strings, null until assigned.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
	public Map<Integer,String> downSamples = null;
	
}
