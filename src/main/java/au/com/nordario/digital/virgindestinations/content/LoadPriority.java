/*
 * Value object that orders content loads. compareTo looks at lifecycle state, then sub priority,
 * then content type, and a negative result means this load is the more urgent one.
 */
package au.com.nordario.digital.virgindestinations.content;

import au.com.nordario.digital.virgindestinations.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Immutable priority of a content load. Ordered so that the most urgent load comes first: the
 * nearer lifecycle state, then the smaller sub priority (distance within the window), then the
 * content type in declaration order.
 */
public class LoadPriority implements Comparable<LoadPriority> {

    /**
     * Kinds of content; placeholders come before full content, and viewport renders last.
     */
    public enum ContentType {
        /**
         * Declaration order is the final tie-breaker, so reordering these constants changes the
         * load order.
         */
        TILE_BACKGROUND,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        OVERLAY,
        TILE_VIEWPORT,
        OVERLAY_VIEWPORT
    }

    private final ContentType _contentType;
    private final LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public int compareTo(LoadPriority other) {
        // LifecycleState is declared from EXIT_FAR up to IN_VIEW, so a higher ordinal comes first.
        int result = Integer.compare(other._lifecycleState.ordinal(), _lifecycleState.ordinal());
        // With the same state, the smaller sub priority comes first, e.g. 1 before 3.
        if (result == 0) {
            result = Integer.compare(_subPriority, other._subPriority);
        }
        // Still tied: TILE_BACKGROUND, ordinal 0, comes before OVERLAY, ordinal 3.
        if (result == 0) {
            result = Integer.compare(_contentType.ordinal(), other._contentType.ordinal());
        }
        return result;
    }
}
