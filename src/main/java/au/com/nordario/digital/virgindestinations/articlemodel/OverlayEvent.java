/*
 * Describes a container event: a swipe type paired with a handler, either scrolling or changing
 * state, and a flag to reverse direction. Both nested enums parse their camel-case names.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public class OverlayEvent {

    public enum Type {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");
        
        private String _name;

        Type(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Exact, case-sensitive match: "verticalSwipe" gives VERTICAL_SWIPE, but "verticalswipe"
         * or null throws IllegalArgumentException.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for(Type t : Type.values()) {
                    if (value.equals(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;

        Handler(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Same exact matching: "changeState" gives CHANGE_STATE; any other spelling or null
         * throws.
         */
        public static Handler fromString(String value) {
            if (value != null) {
                for(Handler h : Handler.values()) {
                    if (value.equals(h.toString()))
                        return h;
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }


    /**
     * The type and handler start null until set.
     */
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
}
