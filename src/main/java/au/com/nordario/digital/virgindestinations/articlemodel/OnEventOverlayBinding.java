/*
 * Links an event type to an action, with an optional target; it is both a binding and an action
 * container. The nested Type enum parses event names.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

/**
 * Specifies an action that should be invoked on a user event.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {

    public enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private String _name;

        Type(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Matches ignoring case, so "Click" gives CLICK; null or unknown names throw
         * IllegalArgumentException.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for(Type t : Type.values()) {
                    if (value.equalsIgnoreCase(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }
    public OnEventOverlayBinding (Type type) {
        this.type = type;
    }

    public Type type;
    public String target;
    /**
     * Can hold either a single OverlayAction or an OverlayActionGroup, since both extend
     * BaseOverlayAction.
     */
    public BaseOverlayAction action;
}
