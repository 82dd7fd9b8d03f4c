package au.com.nordario.digital.virgindestinations.webview;

/**
 * JavaScript events get sent here to be processed.
 */
public interface JavascriptEventHandler
{
    /**
     * Parameter names differ from the bridge's: the bridge passes scrollX, scrollY, dX, dY in
     * these positions.
     */
    void onJSEvent(String eventName, int deltaX, int deltaY, int maxX, int maxY, boolean isConsumed);
    /**
     * The bridge passes dX, dY, scrollX, scrollY in this order, the reverse of onJSEvent.
     */
    boolean canScroll(int deltaX, int deltaY, int maxX, int maxY);
}
