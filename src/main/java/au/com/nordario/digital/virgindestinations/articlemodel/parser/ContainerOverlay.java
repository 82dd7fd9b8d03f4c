/*
 * Holds a container overlay's settings and contents, starting from the defaults set in its
 * constructor; LayoutPolicy turns a name into a layout policy.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import au.com.nordario.digital.virgindestinations.articlemodel.BindableOverlay;
import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{

	enum LayoutPolicy
	{
		NONE("none"),
		SNAP("snap");

		private String _name;
		LayoutPolicy(String name)
		{
			_name = name;
		}
		@Override
		public String toString()
		{
			return _name;
		}
		/**
		 * Matches case-sensitively through contentEquals, so any CharSequence works; "snap" gives
		 * SNAP, but "Snap" and null both throw IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence s)
		{
			if (s != null)
			{
				for (LayoutPolicy p : values())
				{
					if (p.toString().contentEquals(s))
						return p;
				}
			}
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	public LayoutPolicy layoutPolicy;
	public boolean showScrollIndicators;
	public boolean hiddenUntilTriggered;
	public boolean circularViewEnabled;
	public String defaultState;
	public int stateTransitionDuration;
	/**
	 * The three collections are final and start empty, so callers fill them in place rather than
	 * replacing them.
	 */
	public final List<Overlay> children;
	/**
	 * A LinkedHashMap, so iterating returns keys in the order they were added.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates;
	public final List<OverlayEvent> overlayEvents;

	public ContainerOverlay(String overlayId)
	{
		super(overlayId);
		layoutPolicy = LayoutPolicy.NONE;
		showScrollIndicators = true;
		hiddenUntilTriggered = false;
		circularViewEnabled = false;
		stateTransitionDuration = 500;
		children = new ArrayList<>();
		overlayStates = new LinkedHashMap<>();
		overlayEvents = new ArrayList<>();
	}
}
