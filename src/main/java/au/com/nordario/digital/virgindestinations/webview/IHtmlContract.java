package au.com.nordario.digital.virgindestinations.webview;

/**
 * Lets a hosted HTML view say whether its own navigation may proceed.
 */
public interface IHtmlContract
{
    /**
     * @return True if the view should be allowed to navigate, false if navigation
     * should be handled internally. 
     */
    boolean isViewerNavigationEnabled();
}
