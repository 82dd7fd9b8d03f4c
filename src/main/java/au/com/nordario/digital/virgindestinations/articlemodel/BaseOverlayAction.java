package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * The base class for overlay actions and overlay action groups
 */
public abstract class BaseOverlayAction {
    /**
     * Defaults to 1, meaning the action runs once unless a repeat count is set.
     */
    public int loopCount = 1;
}
