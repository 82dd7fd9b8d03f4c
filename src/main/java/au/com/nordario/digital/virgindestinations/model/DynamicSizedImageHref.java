/*
 * Picks an image URL sized for a requested display area from a default href plus downsampled
 * variants keyed by one edge length. The constructor copies the link's width, height and variants
 * into a sorted map. getHrefForSize walks that map from the smallest key up, turning each key into
 * a width and height with the lazily cached aspect ratio, and returns the first variant that
 * covers the request. Custom serialization writes the href, size and map, leaving the ratio to be
 * recomputed after reading.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.vo.DownSamplesLinkDescriptor;
import au.com.nordario.digital.virgindestinations.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicSizedImageHref implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String WIDTH = "width";
    public static String HEIGHT = "height";

    private String _defaultHref = null;
    private int _width = -1, _height = -1;
    private Map<Integer, String> _downSampledList;
    private Float _ratio = null;

    public DynamicSizedImageHref(LinkDescriptor dataLinkDescriptor) {
    	// A TreeMap keeps keys ascending, which getHrefForSize relies on to return the smallest
    	// sufficient variant.
    	_downSampledList = new TreeMap<Integer, String>();
    	
        _defaultHref = dataLinkDescriptor.href;
        
        // The size is read only when both keys exist; otherwise it stays -1 by -1, the ratio falls
        // back to 1 and the image does not count as landscape. Non-numeric values throw
        // NumberFormatException.
        if (dataLinkDescriptor.otherData != null && dataLinkDescriptor.otherData.containsKey(WIDTH) && dataLinkDescriptor.otherData.containsKey(HEIGHT)) {
            _width = Integer.parseInt((String) dataLinkDescriptor.otherData.get(WIDTH));
            _height = Integer.parseInt((String) dataLinkDescriptor.otherData.get(HEIGHT));
        }

        DownSamplesLinkDescriptor downSamplesDescriptor = dataLinkDescriptor.downSamplesDescriptor;
        if(downSamplesDescriptor != null && !downSamplesDescriptor.downSamples.isEmpty()) {
        	for(Map.Entry<Integer, String> downSampled: downSamplesDescriptor.downSamples.entrySet()) {
                _downSampledList.put(downSampled.getKey(), downSampled.getValue());
            }

        }
    }

    // For serialisation
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order here must match readObject, which reads and discards this long first.
        out.writeLong(serialVersionUID);
        out.writeObject(_defaultHref);
        out.writeInt(_width);
        out.writeInt(_height);
        out.writeObject(_downSampledList);
    }
 
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong(); // Serial UID
        _defaultHref = (String) in.readObject();
        _width = in.readInt();
        _height = in.readInt();
        _downSampledList = (TreeMap<Integer, String>) in.readObject();
    }

    public String getDefaultHref() {
        return _defaultHref;
    }

    /**
     * Example: a 1600x900 image gives a ratio of about 1.778 and counts as landscape, so key 800
     * means 800x450. A request for 700x400 returns that variant, while 900x400 skips it and tries
     * the next larger key, falling back to the default if none fits.
     */
    public String getHrefForSize(int width, int height) {
        for(Map.Entry<Integer, String> downSample: _downSampledList.entrySet()) {
            int downSampleWidth, downSampleHeight;
            if(isImageLandscape()) {
                downSampleWidth = downSample.getKey();
                downSampleHeight = (int) (downSample.getKey() / getImageRatio());
            } else {
                downSampleWidth = (int) (downSample.getKey() * getImageRatio());
                downSampleHeight = downSample.getKey();
            }

            if(downSampleWidth >= width && downSampleHeight >= height) {
               return downSample.getValue();
            }
        }
        
        // Default if no matches
        return _defaultHref;
    }
    
    public List<String> getHrefsForAllSizes() {
    	List<String> hrefs = new ArrayList<String>(_downSampledList.size() + 1);
    	// The default always comes first, followed by the variants in ascending key order.
    	hrefs.add(_defaultHref);
    	hrefs.addAll(_downSampledList.values());
    	return hrefs;
    }
    
    @Override
    public String toString() {
        String returnString = "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;

        for (Map.Entry<Integer, String> downSample: _downSampledList.entrySet()) {
            returnString = returnString.concat("\n" + downSample.getKey().toString() + " : " + downSample.getValue());
        }

        return returnString;
    }

    private float getImageRatio() {
        if(_ratio == null) {
            _ratio = (float) 1.0;
            if(_width > 0 && _height > 0) {
                _ratio = ((float)_width) / ((float)_height);
            }
        }

        return _ratio;
    }

    private boolean isImageLandscape() {
        return _width > _height;
    }
}
