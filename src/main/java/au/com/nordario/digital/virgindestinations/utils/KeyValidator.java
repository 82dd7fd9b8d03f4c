/*
 * A single check that decides whether a given ModificationKey is accepted.
 */
package au.com.nordario.digital.virgindestinations.utils;

public interface KeyValidator {
    boolean validateKey(ModificationKey key);
}
