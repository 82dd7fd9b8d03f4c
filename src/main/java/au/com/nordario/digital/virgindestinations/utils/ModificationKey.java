/*
 * Declares no fields or methods; KeyValidator takes instances of it.
 */
package au.com.nordario.digital.virgindestinations.utils;

public class ModificationKey {
}
