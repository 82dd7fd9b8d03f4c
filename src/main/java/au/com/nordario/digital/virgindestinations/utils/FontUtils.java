/*
 * Resolves Typeface objects from font files bundled in the app's assets. Each asset path goes
 * through a static cache that all instances share, so a file that loads is read only once. The
 * static path reads a font name from a view's styled attributes, matches it against three string
 * resources and applies a fixed asset file. getFontFace instead looks names up, ignoring case, in
 * a JSON manifest that it parses on the first non-null request. Both paths end in
 * getTypefaceFromCache, and names that cannot be resolved give sans serif or null.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Font Utilities.
 *
 */
@Singleton
public class FontUtils {

	private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
	private static String FONT_FOLDER = "fonts/";
	private static String FILE_NAME_KEY = "fileName";
	private static String FONTS_KEY = "fonts";

	private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

	/**
	 * Keyed by the full asset path, such as the fonts folder plus a file name, so both lookup
	 * paths share entries.
	 */
	private static Hashtable<String, Typeface> _fontCache = new Hashtable<String, Typeface>();

	/**
	 * Set after the first buildFontMap call whether or not the manifest could be read, so the
	 * manifest is parsed at most once per instance.
	 */
	private boolean _initialized;
	private Map<String, String> _fontMapping;

	public static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs) {

		TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		String fontName = attributeArray.getString(0);
		Typeface customFont = selectTypeface(context, fontName);
		customFontTextView.setTypeface(customFont);

		// Recycle only after the attribute has been read; the array must not be used after this
		// call.
		attributeArray.recycle();

	}

	/**
	 * Returns null when the name matches none of the three string resources.
	 */
	private static Typeface selectTypeface(Context context, String fontName) {
		if (fontName.contentEquals(context.getString(R.string.customFont_lithosLight))) {
			return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Light.otf", context);
		} else if (fontName.contentEquals(context.getString(R.string.customFont_lithosRegular))) {
			return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Regular.otf", context);
		} else if (fontName.contentEquals(context.getString(R.string.customFont_lithosBold))) {
			return getTypefaceFromCache(FONT_FOLDER + "AdobeClean-Bold.otf", context);
		} else {
			return null;
		}
	}

	public static Typeface getTypefaceFromCache(String fontname, Context context) {
		Typeface tf = _fontCache.get(fontname);
		if (tf == null) {
			try {
				tf = Typeface.createFromAsset(context.getAssets(), fontname);
			} catch (Exception e) {
				// Nothing is cached on failure, so a later call for the same path tries the asset
				// again.
				return null;
			}
			_fontCache.put(fontname, tf);
		}
		return tf;
	}
	
	@Inject
	public FontUtils() {
		_initialized = false;
		_fontMapping = new HashMap<String, String>();		
	}

	/**
	 * Gets a typeface with the given font name as key.
	 * @param fontName
	 * @return The typeface with the given font name.
	 */
	public Typeface getFontFace(String fontName) {
		Typeface typeface;

		// A null name returns the default without reading the manifest.
		if (fontName == null) {
			typeface = DEFAULT_TYPEFACE;
		} else {
			if (!_initialized) {
				buildFontMap();
				_initialized = true;
			}

			// Lowercased to match the keys stored by buildFontMap; for example, Bold and BOLD both
			// find the entry bold.
			String fontAsset = _fontMapping.get(fontName.toLowerCase());
			if (fontAsset == null) {
				typeface = DEFAULT_TYPEFACE;
			} else {
				typeface = getTypefaceFromCache(fontAsset, MainApplication.getAppContext());
			}
		}

		return typeface;
	}

	private void buildFontMap() {
		try {
			Context app = MainApplication.getAppContext();
			InputStream manifest = app.getAssets().open(FONT_MANIFEST_PATH);

			ObjectMapper om = new ObjectMapper();
			JsonNode root = om.readTree(manifest).get(FONTS_KEY);

			Iterator<Map.Entry<String, JsonNode>> itr = root.fields();
			while (itr.hasNext()) {
				Map.Entry<String, JsonNode> entry = itr.next();
				String key = entry.getKey();
				JsonNode value = entry.getValue();

				// Put the filename into the map.
				String fontAsset = FONT_FOLDER + value.path(FILE_NAME_KEY).textValue();
				// Manifest names that differ only in case collapse to one key, and the later entry
				// wins.
				_fontMapping.put(key.toLowerCase(), fontAsset);
			}

		}
		catch (IOException e) {
			// Open and readTree both run before any entry is added, so on failure the map stays
			// empty and every non-null name resolves to DEFAULT_TYPEFACE.
			DpsLog.i(DpsLogCategory.SETTINGS, "Something went wrong when reading the fontManifest file: %s", e.getStackTrace());
		}
	}

}
