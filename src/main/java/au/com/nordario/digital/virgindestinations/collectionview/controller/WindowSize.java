/*
 * Tracks a set of enabled window locations plus one center location, and moves locations between
 * such sets: copying from another set, subtracting another set, or trimming to one side, to the
 * column through the center, or to a tile range. The flags live in a boolean array indexed by
 * WindowLocation ordinal, so every operation is a walk over the enum's values. The center is read
 * by the vertical-slice and unconsume methods, and copySide chooses it again from the locations it
 * takes.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

/**
 * The window locations one controller (or the pool still to hand out) holds, and the location that stands for its
 * focus. The vertical slice is the column through the center: the center, and the up and down locations when the
 * center is IN_VIEW.
 */
public class WindowSize {
    /**
     * Cached once because values() returns a fresh array on every call; its order is declaration
     * order, which matches ordinal().
     */
    private static final WindowLocation[] LOCATIONS = WindowLocation.values();
    /**
     * One flag per location at index ordinal(); all false until a set method runs.
     */
    private final boolean[] _enabled = new boolean[LOCATIONS.length];
    private WindowLocation _center = WindowLocation.IN_VIEW;

    public boolean get(WindowLocation location) {
        return _enabled[location.ordinal()];
    }

    public WindowLocation getCenterLocation() {
        return _center;
    }

    public void setCenterLocation(WindowLocation center) {
        _center = center;
    }

    /**
     * Each location goes back to its own default from isEnabled, and the center goes back to
     * IN_VIEW.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : LOCATIONS) {
            _enabled[location.ordinal()] = location.isEnabled();
        }
        _center = WindowLocation.IN_VIEW;
    }

    /**
     * Clears every flag but keeps the center as it is.
     */
    public void setLocationsToDisabled() {
        java.util.Arrays.fill(_enabled, false);
    }

    public boolean containsEnabledWindowLocation() {
        for (boolean enabled : _enabled) {
            if (enabled) {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        for (WindowLocation location : LOCATIONS) {
            if (location.isLeft() && get(location)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        for (WindowLocation location : LOCATIONS) {
            if (location.isRight() && get(location)) {
                return true;
            }
        }
        return false;
    }

    public void copyEnabledWindowLocations(WindowSize from) {
        // Both arrays have one slot per location, so the whole array is copied, and the center
        // comes along with it.
        System.arraycopy(from._enabled, 0, _enabled, 0, _enabled.length);
        _center = from._center;
    }

    public void copyEnabledLeftWindowLocations(WindowSize from) {
        copySide(from, false);
    }

    public void copyEnabledRightWindowLocations(WindowSize from) {
        copySide(from, true);
    }

    /** Takes the enabled locations of one side only; the nearest of them becomes the center. */
    private void copySide(WindowSize from, boolean right) {
        // Starts at null so the first location taken becomes the center; it stays null when the
        // source holds no enabled location on this side.
        _center = null;
        for (WindowLocation location : LOCATIONS) {
            boolean take = (right ? location.isRight() : location.isLeft()) && from.get(location);
            _enabled[location.ordinal()] = take;
            // Nearest means the smallest absolute distance from IN_VIEW, e.g. with taken distances
            // -2 then -1 the center ends at -1; a tie keeps the earlier location because the
            // comparison is strict.
            if (take && (_center == null || Math.abs(location.getDistanceFromInView()) < Math.abs(_center.getDistanceFromInView()))) {
                _center = location;
            }
        }
    }

    /** Disables here every location that the other window holds. */
    public void disableFrom(WindowSize other) {
        for (int i = 0; i < _enabled.length; i++) {
            // And-not per slot: a location stays enabled only if it was enabled here and the other
            // window does not hold it; the other window's flags are untouched.
            _enabled[i] &= !other._enabled[i];
        }
    }

    /** Holds just the vertical slice through the center, as far as each location is enabled at all. */
    public void consumeVerticalSlice() {
        for (WindowLocation location : LOCATIONS) {
            // The flags are rebuilt from scratch, not from the current ones: with a center other
            // than IN_VIEW only the center is kept, and a location whose isEnabled is false is
            // never kept, not even the center.
            boolean inSlice = location == _center || (_center == WindowLocation.IN_VIEW && location.isVertical());
            _enabled[location.ordinal()] = inSlice && location.isEnabled();
        }
    }

    /**
     * Keeps the center and the left/right locations that fall on a tile between first and last, gives the rest
     * back, and writes the inclusive tile range the window covers into range.
     */
    public void unconsumeAroundHorizontalSlice(int[] range, int focusIndex, int first, int last) {
        unconsumeAround(range, focusIndex, first, last, true);
    }

    /** As unconsumeAroundHorizontalSlice, along the up/down locations. */
    public void unconsumeAroundVerticalSlice(int[] range, int focusIndex, int first, int last) {
        unconsumeAround(range, focusIndex, first, last, false);
    }

    private void unconsumeAround(int[] range, int focusIndex, int first, int last, boolean horizontal) {
        // The range starts as the single focus tile and only widens as kept locations are found.
        range[0] = focusIndex;
        range[1] = focusIndex;
        for (WindowLocation location : LOCATIONS) {
            // Disabled locations and the center are left as they are, so the center always stays
            // in the window.
            if (!get(location) || location == _center) {
                continue;
            }
            boolean onAxis = horizontal ? location.isHorizontal() : (location.isVertical() && _center == WindowLocation.IN_VIEW);
            // Tile index relative to the center: focusIndex 5, center distance -1 and location
            // distance 1 give 5 + 1 - (-1) = 7.
            int tile = focusIndex + location.getDistanceFromInView() - _center.getDistanceFromInView();
            if (onAxis && tile >= first && tile <= last) {
                range[0] = Math.min(range[0], tile);
                range[1] = Math.max(range[1], tile);
            } else {
                // Off-axis locations, and those whose tile falls outside first..last, are given
                // back by disabling them.
                _enabled[location.ordinal()] = false;
            }
        }
    }
}
