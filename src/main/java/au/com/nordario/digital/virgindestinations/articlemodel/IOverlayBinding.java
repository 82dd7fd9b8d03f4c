package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Indicates an object may contain any type of IOverlayBinding object.  This is general
 * used in the schema for binding parameters; the reader is free to accept only expected types.
 */
public interface IOverlayBinding {
}
