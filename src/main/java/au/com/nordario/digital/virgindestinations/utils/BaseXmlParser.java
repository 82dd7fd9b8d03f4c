/*
 * Shared helpers for XmlPullParser-based readers: they build a parser from a stream, read an
 * element's text, skip an element's subtree and parse timestamps with a zone offset. The text and
 * skip helpers expect the parser to sit on a START_TAG.
 */
package au.com.nordario.digital.virgindestinations.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

    /**
     * Normalises the zone before parsing. A trailing "Z" becomes "GMT", and an offset such as
     * "+10:00" loses its colon, so "2014-05-01T10:00:00+10:00" is read as
     * "2014-05-01T10:00:00+1000".
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String string, ParsePosition pos) {
            return string.endsWith("Z")
                    ? super.parse(string.substring(0, string.length() - 1) + "GMT", pos)
                    : super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), pos);
        }
    };

    protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        return parser;
    }

    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = null;

        // An empty element gives END_TAG here, so null is returned and the parser stays on that
        // end tag. After text, nextTag moves onto the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }

        return text;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = readXmlText(parser);

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Depth starts at 1 for the START_TAG already read. For <a><b/></a> it goes up at <b>, down at
     * </b> and down at </a>, so the method returns on a's end tag.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public static Date parseDateString(String dateString) throws ParseException {
        Date date = null;
        // Null or empty input returns null without touching the formatter; unparsable text throws
        // ParseException.
        if (dateString != null && !dateString.isEmpty()) {
            // SimpleDateFormat is not thread-safe
            synchronized (_dateParser) {
                date = _dateParser.parse(dateString);
            }
        }

        return date;
    }
}
