/*
 * Static front end to Android's Log that filters every message by its DpsLogCategory. Each level
 * method returns at once when the category is disabled. Otherwise it formats the message through
 * createFormattedString and passes it to the matching Log call. Before logging, an
 * UnknownHostException is wrapped in DpsUnknownHostException so its stack trace still reaches the
 * log. toast writes the same text as a warning and also shows it on screen.
 */
package au.com.nordario.digital.virgindestinations.debug.log;

import android.util.Log;
import android.widget.Toast;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * This class wraps the Android logging system, allowing logging to be turned on/off per category.
 * Debug and verbose log calls log nothing.
 */
public final class DpsLog
{
	public static void d(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	public static void d(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
		}
	}

	public static void e(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
            // Android's Log prints an empty stack trace for a throwable whose cause chain holds an
            // UnknownHostException; the wrapper reports no cause, so the trace is printed.
            if (throwable instanceof UnknownHostException) {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
		}
	}

	public static void e(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		    // A null category throws NullPointerException in this and the other level methods;
		    // only toast checks for null.
		    Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs));
		}
	}

	public static void e(final DpsLogCategory category, final Throwable throwable) {
		if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException){
                // An empty message is passed so the line carries only the tag and the stack trace.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), "", throwable);
            }
		}
	}

	public static void i(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		    Log.i(category.getTag(), createFormattedString(formatString, formatStringArgs));
		}
	}

	public static void v(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		}
	}

	public static void w(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
	}

	public static void w(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
		    Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs));
		}
	}

	public static void w(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                // Uses Log's throwable-only overload, which logs with no message text.
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), throwable);
            }
        }
	}

	public static void wtf(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs),  new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
	}

	public static void wtf(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
		if (category.isEnabled()) {
		    Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs));
		}
	}

    public static void toast(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        // Any of a null category, a disabled category or a null formatString makes this a no-op.
        if (category != null && category.isEnabled()) {
			String stringToLog = null;
			if (formatString != null) {
				stringToLog = createFormattedString(formatString, formatStringArgs);
			}
			// The text is logged and shown only when there is some, that is, when formatString was
			// not null.
			if (stringToLog != null) {
				Log.w(category.getTag(), stringToLog);
				// The Toast uses the application context, so it works without an Activity;
				// LENGTH_LONG keeps it on screen for the longer system duration.
				Toast.makeText(MainApplication.getAppContext(), stringToLog, Toast.LENGTH_LONG).show();
			}
		}
    }
	/**
	 * A helper method which will format a format string properly.  If it fails, it will return the exception's description instead.
	 */
	private static String createFormattedString(String formatString, Object... formatStringArgs) {
		String result;

			try {
				// Locale.US keeps output the same on every device: "%.1f" with 1.5 gives "1.5",
				// not "1,5".
				result = String.format(Locale.US, formatString, formatStringArgs);
			} catch (Exception e) {
				// A bad pattern, missing arguments or a null formatString throws here; the
				// exception text becomes the message, so a logging call never throws because of
				// formatting.
				result = e.toString();
			}
		return result;
	}

	private DpsLog() { }

	/**
	 * A helper method which will return getName() or getEntityId() depends whichever is not null from the Entity.
	 */
	public static String getName(Entity<?> result) {
		// Falls back to the entity id when the name is null, and that id may itself be null; a
		// null result throws NullPointerException.
		if (result.getName()!=null ) {
			return  result.getName();
		} else {
			return result.getEntityId();
		}
	}
}
