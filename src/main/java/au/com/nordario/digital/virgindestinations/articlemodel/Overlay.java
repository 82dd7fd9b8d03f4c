/*
 * Base for every overlay: the id comes from the constructor, while bounds and automation
 * description start null.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import android.graphics.Rect;

public abstract class Overlay {
    public Rect bounds;
    public String id;
    public String contentDescriptionForAutomation;

    protected Overlay(String id) {
        this.id = id;
    }
}
