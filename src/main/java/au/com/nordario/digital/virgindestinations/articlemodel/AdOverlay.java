/*
 * Data holder for an ad overlay, adding provider, slot and targeting fields to the base overlay.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
    public String provider="";
    public String slotName="";
    /**
     * The linked sets and map keep insertion order, and every field here starts empty rather than
     * null.
     */
    public Set<String> keywords= new LinkedHashSet<>();
    public Set<String> blockingKeywords= new LinkedHashSet<>();
    public Map<String, String> keyValues = new LinkedHashMap<>();

    public AdOverlay(String id) {
        super(id);
    }
}
