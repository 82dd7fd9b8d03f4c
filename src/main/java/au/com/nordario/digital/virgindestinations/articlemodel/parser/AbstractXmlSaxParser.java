package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for internal XML parsing using a SAX parser.
 * 
 */
abstract class AbstractXmlSaxParser {

	/**
	 * Safely attempt to close the InputStream.
	 * 
	 * @param in
	 */
	static void close(InputStream in) {
		// A null stream is ignored and any failure from close is swallowed, so this can be called
		// from a finally block without masking the original exception.
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An implementation of DefaultHandler (SAX callback) that includes an
	 * optimized CharBuffer to gather character data.
	 */
	protected static abstract class BaseHandler extends DefaultHandler {

		/**
		 * Created in startDocument and nulled in endDocument, so a handler has no buffer outside a
		 * parse.
		 */
		protected CharBuffer _charData;
		/**
		 * Counts open elements inside a skipped tag; zero means events are forwarded to the
		 * derived handler.
		 */
		protected int _skippedTagDepth = 0;

		@Override
		public void startDocument() {
			_charData = new CharBuffer();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// If inside a skipped tag, just track the depth, otherwise reset
			// the character
			// data and forward the element to the derived handler
			if (_skippedTagDepth > 0) {
				// Nested start tags inside a skipped region deepen it, so the matching end tags
				// unwind it exactly.
				_skippedTagDepth++;
			} else {
				_charData.clear();
				onBeginElement(localName, attributes);
			}
		}

		@Override
		public void characters(char[] chars, int start, int length) {
			// If not in a skipped element, gather character data
			if (length > 0 && _skippedTagDepth == 0) {
				// Whitespace-only runs are dropped entirely, but once any non-whitespace character
				// is seen the whole run, including its whitespace, is appended.
				final int end = start + length;
				for (int i = start; i < end; i++) {
					switch (chars[i]) {
					case ' ':
					case '\t':
					case '\n':
					case '\r':
						continue;
					default:
						_charData.append(chars, start, length);
						return;
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// If inside a skipped tag, just track the depth. If outside,
			// forward the element to the derived handler
			// and reset character buffer.
			if (_skippedTagDepth > 0) {
				// The end tag of the skipped element itself brings the depth back to zero and is
				// not forwarded.
				--_skippedTagDepth;
			} else {
				// The buffer is cleared only at the next start tag, so text that follows a child's
				// end tag is appended to that child's text.
				onEndElement(localName, _charData.toString());
			}
		}

		@Override
		public void endDocument() {
			_charData.clear();
			// Any further events after the document ends would fail on the null buffer.
			_charData = null;
		}

		/**
		 * Parses a Version class from the given string, returning the default
		 * version if the string is null.
		 * 
		 * @param versionStr
		 * @param defaultVersion
		 * @return
		 */
		protected static Version safeParseVersion(String versionStr, Version defaultVersion) {
			// A non-null but malformed string is passed to Version.fromString and is not replaced
			// by the default.
			return (versionStr != null) ? Version.fromString(versionStr) : defaultVersion;
		}

		/**
		 * Converts a string representation of a Boolean to a boolean primitive.
		 * Only works with "true" and "false" strings.
		 * 
		 * @param str
		 * @return
		 */
		protected static boolean convertToBoolean(CharSequence str) {
			return convertToBoolean(str, false);
		}

		/**
		 * Converts a string representation of a Boolean to a boolean primitive.
		 * Only works with "true" and "false" strings. Allows for defaults when
		 * not passing in a string.
		 * 
		 * @param str
		 * @param defaultValue
		 * @return
		 */
		protected static boolean convertToBoolean(CharSequence str, boolean defaultValue) {
			// Only an exact, case-sensitive "true" gives true; "TRUE" or "1" give false rather
			// than the default.
			return str != null ? "true".contentEquals(str) : defaultValue;
		}

		/**
		 * Converts a char sequence to an integer value, returning 0 if the
		 * input string is null. Throws NumberFormatException if it is empty.
		 * 
		 * @param seq
		 * @return
		 */
		protected static int convertToInt(CharSequence seq) {
			return convertToInt(seq, 0);
		}

		/**
		 * Converts a char sequence to an integer value, returning a default int
		 * value if the input string is null. Throws NumberFormatException if
		 * it is empty.
		 * 
		 * @param seq
		 * @param defValue
		 *            default int value if input string is null.
		 * @return
		 */
		protected static int convertToInt(CharSequence seq, int defValue) {
			if (seq != null) {
				int i = 0;
				final int len = seq.length();
				// An empty string throws, unlike null, which returns the default.
				if (len > 0) {
					boolean negate;
					if (seq.charAt(i) == '-') {
						negate = true;
						i++;
					} else {
						negate = false;
					}
					char c;
					int value = 0;
					// Parsing stops silently at the first non-digit, so "12px" gives 12 and "-"
					// gives 0. There is no overflow check; digits beyond int range wrap.
					while (i < len && (c = seq.charAt(i)) >= '0' && c <= '9') {
						value = value * 10 + (c - '0');
						i++;
					}
					defValue = negate ? -value : value;
				} else {
					throw new NumberFormatException("Bad integer");
				}
			}
			return defValue;
		}

		protected static Uri resolveAssetUri(Uri rootUri, String asset) {
			return UriUtils.resolveUri(rootUri, asset);
		}

		/**
		 * Parse a <rect> into a Rect object.
		 * 
		 * @param attributes
		 * @return
		 */
		protected static Rect parseRectangleAttributes(Attributes attributes) {
			final int x = convertToInt(attributes.getValue("x"));
			final int y = convertToInt(attributes.getValue("y"));
			final int width = convertToInt(attributes.getValue("width"));
			final int height = convertToInt(attributes.getValue("height"));
			// Attributes are origin plus size and Rect takes right and bottom edges, so x=10,
			// width=5 gives left 10, right 15. A missing attribute counts as 0.
			return new Rect(x, y, x + width, y + height);
		}

		/**
		 * <p>
		 * Converts a hex string representation of a color to Android color
		 * value. Accepts and optional leading '0x' prefix.
		 * </p>
		 * <p>
		 * Parsing stops at the first non-hex character. The alpha of the
		 * default color is kept.
		 * </p>
		 * 
		 * @param seq
		 * @param defValue
		 *            color returned if the string is null; its alpha is used
		 *            for the result.
		 * @return int representing an RGB color.
		 */
		static int convertColor(CharSequence seq, int defValue) {
			if (seq != null) {
				int c;
				int value = 0;
				int i = 0;
				final int len = seq.length();
				// The prefix is skipped only when at least one character follows it, so "0x" alone
				// is read as the digits "0" and stops at 'x'.
				if (len > 2 && seq.charAt(0) == '0' && ((c = seq.charAt(1)) == 'x' || c == 'X')) {
					i += 2;
				}

				// The string supplies only RGB; alpha always comes from defValue. Digits beyond
				// six shift the earlier ones into the alpha byte, which is then discarded.
				final int alpha = Color.alpha(defValue);
				while (i < len) {
					c = seq.charAt(i);
					if (c >= '0' && c <= '9') {
						value = value * 16 + (c - '0');
					} else if (c >= 'a' && c <= 'f') {
						value = value * 16 + 10 + (c - 'a');
					} else if (c >= 'A' && c <= 'F') {
						value = value * 16 + 10 + (c - 'A');
					} else {
						// Stop at the first non-hex character
						break;
					}
					i++;
				}
				// For example, "0xFF8000" with an opaque default gives an opaque orange; an empty
				// string gives black with the default's alpha.
				defValue = Color.argb(alpha, Color.red(value), Color.green(value), Color.blue(value));
			}
			return defValue;
		}

		static int applyAlphaToColor(CharSequence seq, int color) {
			if (seq != null) {
				try {
					final float a = Float.parseFloat(seq.toString());
					// The attribute is a fraction from 0 to 1, scaled to 0-255 and clamped, so 0.5
					// gives 127 and 2.0 gives 255. An unparseable value leaves the color
					// unchanged.
					final int alpha = (int) (a * 255);
					final int alphaClamped = Math.min(Math.max(alpha, 0), 255);
					color = Color.argb(alphaClamped, Color.red(color), Color.green(color), Color.blue(color));
				} catch (NumberFormatException e) {
				}
			}
			return color;
		}

		protected static float convertToFloat(CharSequence seq) {
			return convertToFloat(seq, 0);
		}

		protected static float convertToFloat(CharSequence seq, float defValue) {
			// Unlike convertColor, a malformed value throws NumberFormatException to the caller.
			return seq != null ? Float.parseFloat(seq.toString()) : defValue;
		}

		/**
		 * Called from onBeginElement for the element just started, so that element and everything
		 * inside it are ignored up to its own end tag.
		 */
		protected void skipTag(String tagName) {
			// Go into skipped tag state.
			_skippedTagDepth++;
		}

		protected abstract void onBeginElement(String tagName, Attributes attributes) throws SAXException;

		protected abstract void onEndElement(String tagName, CharSequence charData) throws SAXException;
	}

	/**
	 * Optimized character buffer accumulation.
	 */
	protected static final class CharBuffer implements CharSequence {
		private char[] _data;
		private int _size = 0;

		void clear() {
			_size = 0;
		}

		void append(char[] newData, int start, int length) {
			if (length > 0) {
				final int newSize = _size + length;
				if (_data == null || _data.length < newSize) {
					final char[] oldData = _data;
					// Capacity is doubled past the needed size so repeated appends from chunked
					// character events stay amortised linear.
					_data = new char[newSize * 2];
					if (oldData != null && _size > 0)
						System.arraycopy(oldData, 0, _data, 0, _size);
				}
				System.arraycopy(newData, start, _data, _size, length);
				_size += length;
			}
		}

		@Override
		public String toString() {
			return _size == 0 ? "" : new String(_data, 0, _size);
		}

		@Override
		public int length() {
			return _size;
		}

		@Override
		public char charAt(int index) {
			if (index < 0 || index >= _size)
				throw new IndexOutOfBoundsException();
			return _data[index];
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			if (start < 0 || end < 0 || start > end || start > _size || end > _size)
				throw new IndexOutOfBoundsException();
			// When the range is empty and nothing has ever been appended, _data is null and the
			// size is 0, so the bounds check has already limited this to an empty result.
			return _data != null ? new String(_data, start, end - start) : "";
		}
	}

}
