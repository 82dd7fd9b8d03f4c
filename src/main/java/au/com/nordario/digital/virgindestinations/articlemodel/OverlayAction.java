package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * The basic type for individual overlay actions
 */
public abstract class OverlayAction extends BaseOverlayAction {
    /**
     * The ID of the overlay the action wants to apply to.
     */
    public String target;

}
