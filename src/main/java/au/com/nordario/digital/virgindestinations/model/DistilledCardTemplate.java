/*
 * Holds the resolved layout values of a card: its overall and internal size, margins, padding,
 * four borders, an image area and a metadata group of up to three text fields, plus a link back to
 * its blueprint. Every field is public and mutable, and each instance gets its own completion
 * signal from a statically injected factory.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate {

	// region Vars
	public int width;
	public int height;
	public int internalWidth;
	public int internalHeight;
	public int backgroundColor;
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;	
	public DistilledBorder borderLeft;
	public DistilledBorder borderRight;
	public DistilledBorder borderTop;
	public DistilledBorder borderBottom;
    public boolean initialized = false;
	
	// Items
	public DistilledTemplateImage image;
	public DistilledMetadataGroup metadataGroup;
	
	// Distilation signal
	@Inject static SignalFactory _signalFactory;
	/**
	 * This is created per instance from the static factory, so static injection must set
	 * _signalFactory before the first construction, or this line throws a NullPointerException.
	 */
	public SignalFactory.SignalImpl<Void> distillationComplete = _signalFactory.createSignal();
	
	public CardTemplate.CardBlueprint blueprint;
	
	// Classes
	public static class DistilledTemplateImage {
		public int left;
		public int right;
		public int top;
		public int bottom;
		public int width;
		public int height;
		public int backgroundColor = 0;
		public int overlayColor;
        public boolean isVisible;
	}
	
	public static class DistilledMetadataGroup {

		// Margin
		public int left, right, top, bottom, width, height;
		
		// Padding
		public int paddingLeft, paddingRight, paddingTop, paddingBottom;
		
		// Items
		
		public DistilledTextField field1, field2, field3;
		/**
		 * Zero by default, as in the image and text field classes.
		 */
		public int backgroundColor = 0;
		public CardTemplate.GroupAlignment align;
	}
	
	public static class DistilledTextField {
		
		public int backgroundColor = 0;
		public String fontFace;
		public int fontSize;
		public int fontColor;
		public float letterSpacing;
		public int addedLineHeight;
		public int marginLeft, marginRight, marginTop, marginBottom, width;
		public int paddingLeft, paddingRight, paddingTop, paddingBottom;
		public CardTemplate.TextAlignment align;
	}
	
	/**
	 * Describes one edge's border as a stroke width and a color.
	 */
	public static class DistilledBorder {
		public int stroke;	
		public int color;
	}
	// endregion
}
