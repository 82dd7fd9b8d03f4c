package au.com.nordario.digital.virgindestinations.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.VisibilityOverrider;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A set of useful UI-specific utilities. All of these are static methods.
@SuppressWarnings("deprecation")
public final class UiUtils {
	
	// Represents units of measurement for dimension strings
	//  - refactor: move to dimension string collection/parsing
	@SuppressLint("DefaultLocale") public static enum DimensionUnit {
		
		PX,
		DIP, DP,
		SP,
		PT,
		IN,
		MM,
		
		PERC;
		
		public static DimensionUnit parse(String unitName) {
			unitName = unitName.toLowerCase();

			return (
				unitName.equals("px") ? PX :
				unitName.equals("dip") ? DIP :
				unitName.equals("dp") ? DP :
				unitName.equals("sp") ? SP :
				unitName.equals("pt") ? PT :
				unitName.equals("in") ? IN :
				unitName.equals("mm") ? MM :
				unitName.equals("%") ? PERC :
				null
			);
		}
	};
	
	// regex to parse dimensional strings
	//  - <number><unit> (e.g. 24px)
	//  - <number unit> (e.g. 24 px)
	//  - <number unit> (e.g.      24 px )
	//  - <number><unit> (e.g. -16.6dip)
	//  - captures: 
	//  	- [1] 	(number)
	//  	- [3] 	(unit)
	//  - unit can be:
	//		- pixel:	px
	//		- point: 	pt
	//		- density-rel. (android): dip, dp (& alias)
	//		- scale-rel. (android): sp
	//		- physical, inches (per screen size):	in
	//		- physical, mm (per screen size): 		mm
	//		- relative (to some other value):		%
	//
	//  - TODO: this needs to be better documented & figure out a better name
	public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)*)\\s*([a-zA-Z%]+)\\s*$");
	
	// Accepts a string value representing a dimension with units (ex. "4pt", "5mm") and a
	// DisplayMetrics instance. Returns a value representing
	// the equivalent size in pixels. Be aware that this will not work with relative (%) dimensional strings.
	public static int dimensionalStringToPx(String value, int defaultPx, DisplayMetrics metrics) {
		// skip if no value
		if(value == null) {
			return defaultPx;
		}
		Matcher matches = DIMENSION_UNIT_PATTERN.matcher(value);
		// check to make sure the value is in legal dimensional-string format
		if(matches.matches()) {
			// Group 1 is the signed number; the pattern also accepts extra dotted parts like
			// "1.2.3", which Float.valueOf then rejects with NumberFormatException.
			float scalarPart = Float.valueOf(matches.group(1));
			// don't let negative values through
			scalarPart = Math.max(0, scalarPart);
			// get units
			String unitPart = matches.group(3);
			// The enum parse lower-cases again, so "PX" and "Px" both resolve to PX.
			DimensionUnit unit = DimensionUnit.parse(unitPart.toLowerCase());
			// check to make sure units were resolved
			if(unit != null) {
				// don't let this value be resolved
				if(unit.equals(DimensionUnit.PERC)) {
					// A percentage has no reference size here, so defaultPx is returned unchanged
					// rather than resolving against zero.
					DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
				} else {
					// get the pixel value from units and return
					defaultPx = dimensionToPixels(metrics, scalarPart, unit, 0);
				}
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + value);
			}
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + value);
		}
		return defaultPx;
	}
	
	// Accepts a string value representing a dimension with units (ex. "4pt", "5mm") and returns
	// a value representing the equivalent size in pixels
	public static int dimensionalStringToPx(String value, int defaultPx, int relativeReferencePx, DisplayMetrics metrics) {
		
		if(value == null) {
			return defaultPx;
		}
		Matcher matches = DIMENSION_UNIT_PATTERN.matcher(value);
		
		if(matches.matches()) {
			float scalarPart = Float.valueOf(matches.group(1));
			// don't let negative values through for now
			scalarPart = Math.max(0, scalarPart);
			String unitPart = matches.group(3);
			DimensionUnit unit = DimensionUnit.parse(unitPart.toLowerCase());
			
			if(unit != null) {
				// Percentages resolve against relativeReferencePx, e.g. "50%" with a 300 px
				// reference gives 150 px.
				defaultPx = dimensionToPixels(metrics, scalarPart, unit, relativeReferencePx);
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + value);
			}
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + value);
		}
		return defaultPx;
	}
	
	// Primitive helper to get the number of pixels that a dimension with a given unit represents
	public static int dimensionToPixels(DisplayMetrics metrics, float baseUnits, DimensionUnit unit, int relativeReferencePixels) {
		int px = 0;
		
		switch(unit) {
			case IN:
				px = inToPx(metrics, baseUnits);
				break;
			case MM:
				px = mmToPx(metrics, baseUnits);
				break;
			case DIP:
			case DP:
			// Points are treated the same as density-independent pixels here, not as 1/72 inch.
			case PT:
				px = dpToPx(metrics, baseUnits);
				break;
			case PX:
				px = Math.round(baseUnits);
				break;
			case SP:
				px = spToPx(metrics, baseUnits);
				break;
			case PERC:
				double perc = baseUnits / 100.0;
				// This truncates instead of rounding, unlike the other units: 33.3% of 100 px
				// gives 33.
				px = (int)(perc * relativeReferencePixels);
		}
		
		return px;
	}
	
	// Converts density-dependent pixels to absolute pixels
	public static int dpToPx(DisplayMetrics metrics, float dp) {
		// The scale comes from the physical xdpi divided by 160, not from the density bucket, e.g.
		// xdpi 320 makes 10dp equal 20px.
		int px = Math.round((metrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT) * dp);
		return px;
	}
	
	// Converts scale-dpendent pixels to absolute pixels
	public static int spToPx(DisplayMetrics metrics, float sp) {
		// scaledDensity includes the user's font scale, so the result changes with accessibility
		// text-size settings.
		int px = Math.round(metrics.scaledDensity * sp);
		return px;
	}
	
	// Converts inches to absolute pixels. Note that this conversion is dependent on screen size
	public static int inToPx(DisplayMetrics metrics, float inches) {
		int px = Math.round(metrics.xdpi * inches);
		return px;
	}
	
	// Converts millimeters to absolute pixels. Note that this conversion is dependent on screen size
	public static int mmToPx(DisplayMetrics metrics, float millimeters) {
		// 25.4 mm per inch: with xdpi 254, 10 mm gives 100 px.
		int px = Math.round((float)(metrics.xdpi / 25.4) * millimeters);
		return px;
	}
	
	// Basically a wrapper for View's invalidation methods that takes care of selecting the right method
	// for the current API level
	@SuppressLint("NewApi") public static void postInvalidateWithCompatibility(View view) {
		// postInvalidateOnAnimation (API 16+) schedules the redraw for the next animation frame;
		// older levels fall back to a plain post.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}
	
	// Returns a boolean value indicating whether the given (x,y) point in global screen coords
	// corresponds to a phsyical point inside of this View's bounds
	public static boolean childViewHitTest(View view, float globalX, float globalY) {
		Rect viewBounds = new Rect();
		int[] location = new int[2];
		
		view.getLocationOnScreen(location);
		int left = location[0];
		int right = left + view.getWidth();
		int top = location[1];
		int bottom = top + view.getHeight();
		
		viewBounds.set(left, top, right, bottom);
		
		// Coordinates are truncated toward zero, and Rect.contains excludes the right and bottom
		// edges.
		return viewBounds.contains((int)globalX, (int)globalY);
	}
	
	/**
	 * A child counts as visible either when it is VISIBLE or when it implements
	 * VisibilityOverrider and reports itself as acting visible.
	 */
	public static boolean childViewVisibilityTest(View child) {
		return (
				child.getVisibility() == View.VISIBLE || 
				(
						(child instanceof VisibilityOverrider) && 
						((VisibilityOverrider)child).actingVisible()
				)
		);
	}
	
	/**
	 * Writes into childViewport the part of parentViewport that overlaps childLayoutBounds, in the
	 * child's own coordinates. When parentViewport is null, or the two rectangles don't overlap,
	 * it is set to an empty rect at the origin.
	 */
	public static void setChildViewportRectRelativeToParentViewportRect(Rect childLayoutBounds, Rect parentViewport, Rect childViewport) {
		if(childViewport == null) {
			throw new IllegalArgumentException("Child Viewport should not be null");
		}
		
		if(parentViewport == null) {
			childViewport.set(0, 0, 0, 0);
		} else {
			// setIntersect leaves childViewport untouched when there is no overlap, which is why
			// the else branch clears it explicitly.
			if(childViewport.setIntersect(parentViewport, childLayoutBounds)) {
				// Shifts the overlap from parent coordinates so it is relative to the child's
				// top-left corner.
				childViewport.offset(-childLayoutBounds.left, -childLayoutBounds.top);
			} else {
				childViewport.set(0, 0, 0, 0);
			}
		}
	}
}
