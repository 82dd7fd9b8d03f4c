/*
 * Lists the stores the app can be distributed through, plus NONE for when no store is set.
 */
package au.com.nordario.digital.virgindestinations.model.enums;

/**
 * Store the app is distributed through, from the "Marketplace" setting (GooglePlay, Amazon or
 * Samsung); NONE when the setting is absent.
 */
public enum Marketplace {
    NONE, GOOGLE, AMAZON, SAMSUNG
}
