/*
 * Log categories for DpsLog, each carrying the tag passed to Android's Log and a flag that is
 * checked before every message. Most categories are enabled. ANALYTICS, BITMAP_POOLING,
 * DOWNSAMPLING, GESTURE, PERFORMANCE and RENDERER are built with false, so their messages are
 * dropped. The constructor turns a null tag into a placeholder and cuts longer tags to 23
 * characters.
 */
package au.com.nordario.digital.virgindestinations.debug.log;

public enum DpsLogCategory
{

    // Log categories.
    ACTIVITY("ACTIVITY"),
    /**
     * The false argument disables this category, and no method of this enum turns it back on.
     */
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
    ARTICLE_DOWNLOAD("ARTICLE_DOWNLOAD"),
    ARTICLE_PROCESSING("ARTICLE_PROCESSING"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE_VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH_VIEW"),
    BACKDOOR("BACKDOOR"),
    BITMAP_POOLING("BITMAP_POOLING", false),
    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
    BROWSE_VIEW("BROWSE_VIEW"),
    CHUNKS("CHUNKS"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    DOWNSAMPLING("DOWNSAMPLING", false),
    DRAWER("DRAWER"),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
    FRAGMENT("FRAGMENT"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HUD("HUD"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS_BRIDGE"),
    LIBRARY_VIEW("LIBRARY_VIEW"),
    LOGGING("LOGGING"),
    LOG_TEST("LOG_TEST"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PAYWALL("PAYWALL"),
    PDF("PDF"),
    PERFORMANCE("PERFORMANCE", false),
    PINNING("PINNING"),
    PLUGIN("PLUGIN"),
    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
    PLUGIN_DEVICE("PLUGIN_DEVICE"),
    PLUGIN_USER("PLUGIN_USER"),
    PREFETCH("PREFETCH"),
    PREFLIGHT("PREFLIGHT"),
    PROOFING("PROOFING"),
    PURCHASING("PURCHASING"),
    RENDERER("RENDERER", false),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW");

    /**
     * The initializer runs before either constructor body, so categories built with one argument
     * stay enabled.
     */
    private boolean _isEnabled = true;
    private final String _tag;

    DpsLogCategory(final String tag)
    {
        String tagToUse = tag;
        if (tagToUse == null)
        {
            // Fail safe.
            tagToUse = "INVALIDTAG";
        }

        // The Log tag has a maximum length of 23 characters.
        if (tagToUse.length() > 23)
        {
            // A tag of exactly 23 characters, such as "EXTERNAL_INTENT_HANDLER", is kept whole; a
            // 30-character tag keeps its first 23.
            tagToUse = tagToUse.substring(0, 23);
        }

        _tag = tagToUse;
    }

    DpsLogCategory(final String tag, final boolean isEnabled)
    {
        this(tag);
        // Set after this(tag) so the explicit flag replaces the default true.
        _isEnabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public String getTag()
    {
        return _tag;
    }
}
