/*
 * Reads a JSON array of article objects from a stream into ArticleDescriptor values with a Jackson
 * streaming parser. parse checks for the opening array and passes each element to parseArticle.
 * parseArticle walks the object's fields and copies known top-level keys and the keys nested under
 * "metadata" onto the descriptor; other values are skipped. Dates go through parseDate, which
 * turns unreadable text into null. The JsonFactory field is filled by member injection after
 * construction, so parse needs an injected instance.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.vo.ArticleDescriptor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser {

    /**
     * Set by the injection adapter's injectMembers after the no-argument constructor runs; parse
     * dereferences it, so an instance made with plain new leaves it null.
     */
    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public ArticlesJsonParser() {

    }

    /**
     * Returns one descriptor per array element, in stream order; an empty array "[]" gives an
     * empty list, not null.
     */
    public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {
        ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
        JsonParser jp = _jsonFactory.createParser(in);

        // Any first token other than an opening bracket makes the result null rather than an empty
        // list; this includes an empty stream, where nextToken returns null.
        if (JsonToken.START_ARRAY != jp.nextToken()) {
            articleDescriptors = null;
        } else {
            // Each call advances to the next element's first token. parseArticle expects that
            // token to be START_OBJECT and consumes up to its matching END_OBJECT, which leaves
            // the parser ready for the next element.
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                ArticleDescriptor articleDescriptor = parseArticle(jp);
                articleDescriptors.add(articleDescriptor);
            }
        }

        return articleDescriptors;
    }

    /**
     * Fields whose keys are absent keep whatever the ArticleDescriptor constructor gave them. An
     * IOException partway through an object is logged, and the partly filled descriptor is still
     * returned.
     */
    private ArticleDescriptor parseArticle(JsonParser jp) {
        ArticleDescriptor articleDescriptor = new ArticleDescriptor();

        try {
            // An array or object value under any key but "metadata" is skipped whole after its
            // branch, so its inner tokens are not read as top-level fields.
            while (JsonToken.END_OBJECT != jp.nextToken()) {
                // Read while the parser is on the FIELD_NAME token, before stepping to its value.
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                if ("id".equals(fieldName)) {
                    // getText gives the value's textual form, so a numeric id such as 42 is stored
                    // as "42".
                    articleDescriptor.entityId = jp.getText();
                } else if ("type".equals(fieldName)) {
                    // NOOP
                } else if ("rootPath".equals(fieldName)) {
                    articleDescriptor.root = new File(jp.getText());
                } else if ("metadata".equals(fieldName)) {
                    // Unknown metadata keys fall through; a nested object or array inside metadata
                    // is skipped whole.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value

                        if ("entityName".equals(fieldName)) {
                            articleDescriptor.name = jp.getText();
                        } else if ("title".equals(fieldName)) {
                            articleDescriptor.title = jp.getText();
                        } else if ("socialShareUrl".equals(fieldName)) {
                            articleDescriptor.socialShareUrl = jp.getText();
                        } else if ("modified".equals(fieldName)) {
                            // Date(String) uses the legacy parse rules; text it cannot read
                            // gives null from parseDate rather than an exception.
                            articleDescriptor.modified = parseDate(jp.getText());
                        } else if ("accessState".equals(fieldName)) {
                            articleDescriptor.accessState = jp.getText();
                        } else if ("abstract".equals(fieldName)) {
                            articleDescriptor.longAbstract = jp.getText();
                        } else if ("hideFromBrowsePage".equals(fieldName)) {
                            // Boolean.valueOf is true only for the text "true" in any case. A JSON
                            // true reads as "true"; false, "yes" or 1 all give false.
                            articleDescriptor.hideFromBrowsePage = Boolean.valueOf(jp.getText());
                        } else if ("availabilityDate".equals(fieldName)) {
                            articleDescriptor.availabilityDate = parseDate(jp.getText());
                        } else if ("isAd".equals(fieldName)) {
                            articleDescriptor.isAd = Boolean.valueOf(jp.getText());
                        } else if ("adType".equals(fieldName)) {
                            articleDescriptor.adType = jp.getText();
                        } else if ("shortTitle".equals(fieldName)) {
                            articleDescriptor.shortTitle = jp.getText();
                        } else if ("adCategory".equals(fieldName)) {
                            articleDescriptor.adCategory = jp.getText();
                        } else if ("category".equals(fieldName)) {
                            articleDescriptor.category = jp.getText();
                        } else if ("version".equals(fieldName)) {
                            articleDescriptor.version = jp.getText();
                        } else if ("shortAbstract".equals(fieldName)) {
                            articleDescriptor.shortAbstract = jp.getText();
                        } else if ("authorUrl".equals(fieldName)) {
                            articleDescriptor.authorUrl = jp.getText();
                        } else if ("department".equals(fieldName)) {
                            articleDescriptor.department = jp.getText();
                        } else if ("advertiser".equals(fieldName)) {
                            articleDescriptor.advertiser = jp.getText();
                        } else if ("articleText".equals(fieldName)) {
                            articleDescriptor.articleText = jp.getText();
                        } else if ("importance".equals(fieldName)) {
                            articleDescriptor.importance = jp.getText();
                        } else if ("published".equals(fieldName)) {
                            articleDescriptor.published = parseDate(jp.getText());
                        } else if ("author".equals(fieldName)) {
                            articleDescriptor.author = jp.getText();
                        } else if ("created".equals(fieldName)) {
                            articleDescriptor.created = parseDate(jp.getText());
                        }
                        // On a scalar this does nothing. On a nested START_OBJECT or START_ARRAY
                        // it moves to the matching end token, so the next step reads the following
                        // key.
                        jp.skipChildren();
                    }
                }
                // After the metadata loop the parser already sits on metadata's END_OBJECT, so
                // this call does nothing there and acts only on other container values.
                jp.skipChildren();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
        }

        return articleDescriptor;
    }

    /**
     * Returns null instead of throwing when Date cannot read the text, so one bad date leaves that
     * field null without aborting the article.
     */
    private static Date parseDate(String text) {
        try {
            return new Date(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
