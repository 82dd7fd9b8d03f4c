/*
 * Pairs a LoadAt.Type with a LoadAt.Target in two final public fields, with no checks on either.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

public class LoadAtTarget {
    final public LoadAt.Type type;
    final public LoadAt.Target target;
    
    public LoadAtTarget(LoadAt.Type type, LoadAt.Target target) {
        this.type = type;
        this.target = target;
    }
}
