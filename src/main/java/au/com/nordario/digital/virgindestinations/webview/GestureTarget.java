/*
 * Enumerates the gesture targets WEBVIEW, CENTRAL and UNKNOWN.
 */
package au.com.nordario.digital.virgindestinations.webview;

public enum GestureTarget
{
    WEBVIEW, 
    CENTRAL,
    UNKNOWN
}
