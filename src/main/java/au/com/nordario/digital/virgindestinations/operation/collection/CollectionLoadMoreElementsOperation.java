/*
 * Asks a paged chunk of collection elements to load more using the given option, passing this
 * operation's key. All the work is delegated to the chunk, and any failure it throws leaves doWork
 * uncaught.
 */
package au.com.nordario.digital.virgindestinations.operation.collection;

import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void> {
    // -----------------------------------
    // FIELDS
    // -----------------------------------
    //

    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(final ISignalingPagedChunk elements,
                                               final ISignalingPagedChunk.LoadMoreOption option) {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable {
        // The inherited operation key is passed along with the option.
        _elements.loadMore(_key, _option);
    }
}
