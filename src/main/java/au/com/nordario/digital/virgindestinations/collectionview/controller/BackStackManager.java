/*
 * Keeps a bounded last-in-first-out history of collection elements, each paired with an article
 * scroll position, for going back. Every method locks the instance, so pushes, pops and clears
 * from different threads never interleave.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.model.ScrollPosition;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager {
	
    public static class BackStackEntry {
        
        public BackStackEntry(final CollectionElement element, final ScrollPosition articlePosition) {
            _element = element;            
            _articlePosition = articlePosition;
        }

        public CollectionElement getElement() {
            return _element;
        }

        public ScrollPosition getArticlePosition() {
            return _articlePosition;
        }
        


        private final CollectionElement _element;        
        private final ScrollPosition _articlePosition;
    }


    public synchronized void pushToBackStack(final CollectionElement collectionElement, final ScrollPosition articlePosition) {
        // Index 0 is the bottom of the stack, so this drops the oldest entry. With 27 entries, a
        // push first removes one, so the stack stays at 27.
        if (_backStacks.size() > 26) {
            _backStacks.remove(0);
        }

        BackStackEntry entry = new BackStackEntry(collectionElement, articlePosition);
        _backStacks.push(entry);
    }

    public synchronized BackStackEntry popFromBackStack() {
        // Returns null on an empty stack instead of letting pop throw EmptyStackException.
        return (!_backStacks.empty()) ?
            _backStacks.pop() :
            null;
    }

    public synchronized void clear() {
    	_backStacks.clear();
    }
    
    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();
}
