/*
 * Image overlay data: an asset, a thumbnail, two colors, and scaling and justification settings
 * that default to no scaling and centered alignment.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public class ImageOverlay extends Overlay {
    public Asset asset;
    public int backgroundColor = 0x00000000;
    public ScalingBehavior scalingBehavior=ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    public int pdfBackgroundColor=0xffffffff;
    public Asset thumbnail;

    public ImageOverlay(String id) {
        super(id);
    }
}
