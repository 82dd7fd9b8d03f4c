/*
 * Scans the text once for brace tokens with a regex. For each match it appends the text before the
 * token and the token's replacement to a buffer, then appends the text after the last match. The
 * element's getter is called once for each token that appears, and dates use the short date format
 * for the given context.
 */
package au.com.nordario.digital.virgindestinations.browseview.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import au.com.nordario.digital.virgindestinations.model.ContentElement;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a card template's text with the values of the content element on the card.
 * <p>
 * Token syntax: a metadata name in single braces, as in the delivery service's href templates
 * ({entityType}, {query}), e.g. "{department} | {title}". Names are matched case-insensitively:
 * title, shortTitle, abstract, shortAbstract, department, category, author, advertiser,
 * importance, keywords (comma separated), entityName, and the dates published, modified, created
 * and availabilityDate (in the user's short date format). A known token with no value becomes
 * empty; any other text, including unknown tokens, is kept as written. The result is trimmed.
 */
public final class ReplacementTokenParser {

    /**
     * A token is word characters only (letters, digits and underscore) inside braces, so "{first
     * name}" and "{}" do not match and stay as text.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{(\\w+)\\}");

    private ReplacementTokenParser() {
    }

    public static String parseTokenString(String text, ContentElement<?> element, Context context) {
        // Null text gives an empty string. With no matching tokens, the element is never read.
        if (text == null) {
            return "";
        }
        final Matcher matcher = TOKEN_PATTERN.matcher(text);
        // appendReplacement and appendTail both write into this buffer.
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String value;
            // Lower-casing with Locale.US gives the same result in every locale, including those
            // with other rules for i. So "{Title}" and "{TITLE}" both match title.
            switch (matcher.group(1).toLowerCase(Locale.US)) {
                case "title": value = element.getTitle(); break;
                case "shorttitle": value = element.getShortTitle(); break;
                case "abstract": value = element.getAbstract(); break;
                case "shortabstract": value = element.getShortAbstract(); break;
                case "department": value = element.getDepartment(); break;
                case "category": value = element.getCategory(); break;
                case "author": value = element.getAuthor(); break;
                case "advertiser": value = element.getAdvertiser(); break;
                case "importance": value = element.getImportance(); break;
                // Example: the keywords beach and surf become "beach, surf". A null list counts as
                // no value.
                case "keywords": value = element.getKeywords() == null ? null : TextUtils.join(", ", element.getKeywords()); break;
                case "entityname": value = element.getName(); break;
                case "published": value = date(element.getPublished(), context); break;
                case "modified": value = date(element.getModified(), context); break;
                case "created": value = date(element.getCreated(), context); break;
                case "availabilitydate": value = date(element.getAvailabilityDate(), context); break;
                default:
                    // Left in place: appendReplacement copies it with the text before the next token.
                    continue;
            }
            // quoteReplacement stops a "$" or "\" in the value from being read as a group
            // reference. Example: "{department} | {title}" with no department gives " | Title",
            // which is then trimmed to "| Title".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Copies everything after the last replaced token, including any unknown tokens there.
        matcher.appendTail(result);
        return result.toString().trim();
    }

    private static String date(Date date, Context context) {
        // A null date stays null, so its token becomes empty text.
        return date == null ? null : DateFormat.getDateFormat(context).format(date);
    }
}
