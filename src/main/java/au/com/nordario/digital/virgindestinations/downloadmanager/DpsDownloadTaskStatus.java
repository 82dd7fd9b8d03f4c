/*
 * Lists the states a download task can be in; each state holds a readable label that toString
 * returns.
 */
package au.com.nordario.digital.virgindestinations.downloadmanager;

public enum DpsDownloadTaskStatus {

    UNKNOWN("Unknown"),

    DOWNLOADING("Downloading"),

    PAUSED("Paused"),

    SUCCEEDED("Succeeded"),

    FAILED("Failed"),

    CANCELLED("Cancelled");

    private final String _text;

    private DpsDownloadTaskStatus(String text) {
        this._text = text;
    }

    /**
     * Logging with %s shows this label, while name() still returns the constant's identifier.
     */
    @Override
    public String toString() {
        return this._text;
    }
}
