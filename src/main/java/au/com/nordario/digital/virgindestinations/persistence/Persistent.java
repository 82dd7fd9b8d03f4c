package au.com.nordario.digital.virgindestinations.persistence;

/**
 * A model object that needs finishing once its fields are filled, whether built from a descriptor
 * or loaded by ORMLite; ModelObjectCache calls postConstruct on loaded objects after injecting them.
 */
public interface Persistent {
    /**
     * Sets up what the stored fields do not hold: signals, handlers, lazy references.
     */
    void postConstruct();

    /**
     * True until postConstruct has run, so it runs once per object.
     */
    boolean shouldPostConstruct();
}
