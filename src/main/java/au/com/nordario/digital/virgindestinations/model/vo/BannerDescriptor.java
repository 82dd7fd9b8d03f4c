/*
 * Content descriptor that adds only a tapAction string to the inherited fields.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

public class BannerDescriptor extends ContentDescriptor {
    public String tapAction = null;
}
