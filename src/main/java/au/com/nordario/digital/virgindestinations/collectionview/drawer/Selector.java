/*
 * Holds one current selection and announces each change through a signal created from the injected
 * factory.
 */
package au.com.nordario.digital.virgindestinations.collectionview.drawer;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

public class Selector<T> {
    private final SignalFactory.SignalImpl<T> _changeSignal;
    private T _selection = null;

    public Selector(SignalFactory signalFactory) {
        _changeSignal = signalFactory.<T>createSignal();
    }

    public boolean isSelected(T item) {
        // A null item is never reported as selected, even when the selection itself is null.
        return item != null ? item.equals(_selection) : false;
    }

    public void setSelection(T selection) {
        // This compares references, not equals, so an equal but distinct object still replaces the
        // selection and dispatches. The field is set before dispatch, so listeners calling
        // getSelection already see the new value.
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }
    
    public T getSelection() {
        return _selection;
    }
}
