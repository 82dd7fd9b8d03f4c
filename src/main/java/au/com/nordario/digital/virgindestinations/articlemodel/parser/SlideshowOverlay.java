/*
 * Holds a slideshow overlay's playback, gesture and layout settings, with defaults from the
 * constructor, plus a Layout of display bounds and Buttons and an insertion-ordered map of assets.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.graphics.Rect;

import au.com.nordario.digital.virgindestinations.articlemodel.Asset;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{

	/**
	 * Each Button ties a screen Rect to a targetId and to a pair of default and selected ids.
	 */
	static final class Button
	{
		public String targetId;
		public Rect bounds;
		public String defaultId;
		public String selectedId;
		public boolean stopEnabled;
	}

	static final class Layout
	{
		public Rect displayBounds;
		public List<Button> buttons;
	}

	public boolean crossFadeImages;
	public float crossFadeImageDelay;
	public boolean defaultSelected;
	public boolean autoStart;
	public float autoStartDelay;
	public int loopCount;
	public boolean reverseImageOrder;
	public boolean tapEnabled;
	public boolean swipeEnabled;
	public boolean swipeStop;
	public float autoTransitionDuration;
	public boolean autoPlayStopAtLast;
	/**
	 * The constructor does not set layout and assets, so they stay null until assigned.
	 */
	public Layout layout;
	public LinkedHashMap<String, Asset> assets;

	public SlideshowOverlay(String id)
	{
		super(id);
		crossFadeImages = true;
		crossFadeImageDelay = 0.5f;
		defaultSelected = true;
		autoStart = false;
		autoStartDelay = 0.0f;
		loopCount = -1;
		reverseImageOrder = false;
		tapEnabled = true;
		swipeEnabled = true;
		swipeStop = false;
		// The int literal 2 is widened to 2.0f.
		autoTransitionDuration = 2;
		autoPlayStopAtLast = false;
	}
}
