/*
 * Panorama overlay data: face assets plus view limits, rotation and field-of-view settings.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public class PanoramaOverlay extends Overlay {
	public Asset assets[];
    public float upLimit=0.0f;
    public float downLimit=0.0f;
    public float leftLimit=0.0f;
    public float rightLimit=0.0f;
    public float rotX=0.0f;
    public float rotY=0.0f;
    public float initialFieldOfView=55.0f;
    public float minFieldOfView=0.0f;
    public float maxFieldOfView=100.0f;
    public boolean useRectilinearFieldOfView=false;
    
    public PanoramaOverlay(String id) {
        super(id);
        // Always allocates six slots, all null until filled, so valid indexes run from 0 to 5.
        assets=new Asset[6];
    }
}
