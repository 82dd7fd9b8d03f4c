/*
 * Base for overlays that carry bindings; the list is final and created empty, so subclasses add to
 * it rather than replace it.
 */
package au.com.nordario.digital.virgindestinations.articlemodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    public BindableOverlay(String id) {
        super(id);
    }
}
