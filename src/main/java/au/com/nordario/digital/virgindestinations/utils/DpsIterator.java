/*
 * Finds indexes ahead of time: _nextIndex always holds the index the next call to next() returns,
 * and -1 marks the end. findIndex works that index out from the step counter _step. next() reads
 * the item, moves one step on and looks ahead again, so hasNext and getIndexOfNextItem never move
 * the iterator.
 */
package au.com.nordario.digital.virgindestinations.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list from a start index in a chosen order. OUTWARD_HIGH_INDEX_FIRST visits the start,
 * then start+1, start-1, start+2, start-2 and so on, skipping indexes past either end until both
 * ends are reached.
 */
public class DpsIterator<T> implements Iterator<T> {

    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST
    }

    private final List<T> _list;
    private final int _startIndex;
    /** Number of steps taken from the start; step 0 is the start itself. */
    private int _step;
    private int _nextIndex;

    /**
     * @param traversalType the visiting order; OUTWARD_HIGH_INDEX_FIRST is the only one
     * @param skipStart true to leave out the item at startIndex
     */
    public DpsIterator(List<T> list, int startIndex, TraversalType traversalType, boolean skipStart) {
        _list = list;
        _startIndex = startIndex;
        // Starting at step 1 makes start+1 the first item, so the start itself is left out.
        _step = skipStart ? 1 : 0;
        _nextIndex = findIndex();
    }

    @Override
    public boolean hasNext() {
        return _nextIndex != -1;
    }

    /**
     * @return the list index of the item the next call to next() returns, or -1 when done
     */
    public int getIndexOfNextItem() {
        return _nextIndex;
    }

    @Override
    public T next() {
        if (_nextIndex == -1) {
            throw new NoSuchElementException();
        }
        T item = _list.get(_nextIndex);
        _step++;
        _nextIndex = findIndex();
        return item;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Index for the current step, moving on past indexes outside the list; -1 once the steps have
     * passed both ends.
     */
    private int findIndex() {
        int size = _list.size();
        for (; ; _step++) {
            // Steps 1 and 2 are at distance 1, and steps 3 and 4 at distance 2, because (step+1)/2
            // rounds down.
            int distance = (_step + 1) / 2;
            // Stops only when both sides at this distance lie outside the list. Example, size 3
            // and start 2: step 0 gives 2, step 1 gives 3 (skipped), step 2 gives 1, step 3 gives
            // 4 (skipped), step 4 gives 0, and step 5 stops, so the order is 2, 1, 0.
            if (_startIndex - distance < 0 && _startIndex + distance >= size) {
                return -1;
            }
            // Odd steps go up, even steps come back down: high index first.
            int index = (_step % 2 == 1) ? _startIndex + distance : _startIndex - distance;
            if (index >= 0 && index < size) {
                return index;
            }
        }
    }
}
