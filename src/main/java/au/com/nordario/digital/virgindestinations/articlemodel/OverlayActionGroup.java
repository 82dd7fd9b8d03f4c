/*
 * Groups child actions as a sequence or in parallel; being a BaseOverlayAction itself, a group can
 * nest inside another group's list and has its own loopCount.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import java.util.List;

/**
 * Defines an overlay action that contains sequences of OverlayActions.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private String _name;

        Type(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Case-sensitive match: "sequence" gives SEQUENCE, while "Sequence" or null throws
         * IllegalArgumentException.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for(Type t : Type.values()) {
                    if (value.equals(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }


    /**
     * The actions list is not created here and stays null until assigned.
     */
    public OverlayActionGroup(Type type) {
        this.type = type;
    }

    /**
     * Controls how child actions are invoked.
     */
    public Type type;

    /**
     * Contains the child actions
     */
    public List<BaseOverlayAction> actions;
}
