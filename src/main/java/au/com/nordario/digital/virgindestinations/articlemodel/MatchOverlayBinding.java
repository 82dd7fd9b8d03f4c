/*
 * Binding data of six strings: a target, the attribute to set, an attribute and value to match,
 * and values for the match and no-match cases.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

public class MatchOverlayBinding implements IOverlayBinding {
    public String target;
    public String attributeToSet;
    public String attributeToMatch;
    public String valueToMatch;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
