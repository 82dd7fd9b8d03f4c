/*
 * Holds where an article view is scrolled: a pixel offset, the first and last tile indices in view
 * and the focus tile, plus one mutable option that tells the view how to apply it. Two comparisons
 * work side by side. equals matches all fields, options included, while equalsIntervalIndexWindow
 * matches only the three indices. Callers can use them to tell a scroll within the same tiles from
 * a move to other tiles. BEGINNING is a shared instance, so setOptions must only be called on
 * positions a caller made itself.
 */
package au.com.nordario.digital.virgindestinations.model;

import java.util.Arrays;

/**
 * Position inside an article: the pixel offset along its layout axis, the range of tiles in view
 * and the focus tile. The options tell the article view how to apply a new position.
 */
public class ArticleScrollPosition extends ScrollPosition
{
	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions
	{
		/** Apply as a plain scroll. */
		NONE,
		/** Re-run the tile lifecycle even if the window did not move. */
		FORCE_LIFECYCLE_UPDATE,
		/** Reset the zoom to its default, then re-run the tile lifecycle. */
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE,
		/** The pixel offset is unknown (-1) and must be taken from the focus tile's bounds. */
		FORCE_RECALCULATE_PIXELOFFSET
	}

	/** The top of the first tile. Shared, so its options are never changed. */
	public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	/**
	 * The only mutable field. It defaults to NONE and takes part in equals, so setting it changes
	 * which positions this one equals.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	/**
	 * Nothing is range-checked: a pixel offset of -1 is stored as given, to go with
	 * FORCE_RECALCULATE_PIXELOFFSET, and the indices are kept as passed.
	 */
	public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex)
	{
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getPixelOffset()
	{
		return _pixelOffset;
	}

	public int getFirstIndex()
	{
		return _firstIndex;
	}

	public int getLastIndex()
	{
		return _lastIndex;
	}

	public int getFocusIndex()
	{
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions()
	{
		return _options;
	}

	public void setOptions(ScrollPositionOptions options)
	{
		_options = options;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof ArticleScrollPosition))
			return false;
		ArticleScrollPosition position = (ArticleScrollPosition) other;
		// For example (120, 2, 4, 3, NONE) and (120, 2, 4, 3, FORCE_LIFECYCLE_UPDATE) have the
		// same window but are not equal, because the options differ.
		return equalsIntervalIndexWindow(position) && _pixelOffset == position._pixelOffset && _options == position._options;
	}

	/**
	 * Same tiles in view and the same focus tile, whatever the pixel offset and options.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other)
	{
		// A position of another ScrollPosition subtype, or null, never matches.
		if (!(other instanceof ArticleScrollPosition))
			return false;
		ArticleScrollPosition position = (ArticleScrollPosition) other;
		return _firstIndex == position._firstIndex && _lastIndex == position._lastIndex && _focusIndex == position._focusIndex;
	}

	@Override
	public int hashCode()
	{
		// The options are left out of the hash, so positions that differ only in options share a
		// hash code; equal positions still always hash alike.
		return Arrays.hashCode(new int[] { _pixelOffset, _firstIndex, _lastIndex, _focusIndex });
	}

	@Override
	public String toString()
	{
		return String.format("%s: Offset: %d, First: %d, Last: %d, Focus: %d, Options: %s",
				getClass().getSimpleName(), _pixelOffset, _firstIndex, _lastIndex, _focusIndex, _options);
	}
}
