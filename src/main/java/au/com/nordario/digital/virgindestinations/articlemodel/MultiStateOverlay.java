/*
 * Multi-state overlay data: named states kept in insertion order, each holding its own child
 * overlays and a link back to its parent, plus swipe, visibility, circular-view and transition
 * settings.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
	public enum SwipeBehavior {
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE
	}

    /**
     * Represents a named state for a MultiStateOverlay.
     */
    public static class State {
        /**
         * Creates the state with an empty child list; the given name becomes its id.
         */
        public State (String name, MultiStateOverlay parent) {
            this.id = name;
            this.parent = parent;
            this.children = new ArrayList<Overlay>();
        }

        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> children;

        public String toString() {
            return id;
        }
    }

    public SwipeBehavior swipeBehavior=SwipeBehavior.NONE;
	public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration=500;
    /**
     * Not set by the constructor, so it stays null until assigned, and it is held apart from the
     * states map.
     */
    public State defaultState;
    /**
     * A map of states. The ordering of the map is important.
     */
    public final Map<String, State> states = new LinkedHashMap<String, State>();

    public MultiStateOverlay(String id) {
        super(id);
    }
}
