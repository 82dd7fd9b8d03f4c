/*
 * Lists the two screen orientations that settings values are matched against.
 */
package au.com.nordario.digital.virgindestinations.model.enums;

/**
 * Screen orientation; the names are compared case-insensitively with the ScreenOrientation settings.
 */
public enum Orientation {
    PORTRAIT, LANDSCAPE
}
