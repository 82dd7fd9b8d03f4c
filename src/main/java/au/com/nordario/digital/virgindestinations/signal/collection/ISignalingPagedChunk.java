/*
 * Contract for one page-based chunk of collection elements that can grow by loading more data and
 * reports additions through a signal. Callers read either all elements or only the viewable ones,
 * query current, page and total sizes and whether the chunk is complete, then call loadMore with a
 * key and a direction. Because it extends OperationOwner, the chunk can also own operations.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import au.com.nordario.digital.virgindestinations.model.ChunkElementsAddedData;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.operation.OperationOwner;
import au.com.nordario.digital.virgindestinations.operation.exceptions.DistributionException;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {

	/**
	 * Passed to loadMore to pick which way the chunk is extended.
	 */
	public enum LoadMoreOption
	{
		INIT,
		PREV,
		NEXT
	}

	public LinkedList<CollectionElement> getElements();

	public List<CollectionElement> getElementsClone();

	public LinkedList<CollectionElement> getViewableElements();

	/**
	 * The index is taken within the viewable elements, whose count is currentViewableSize.
	 */
	public CollectionElement getViewableElement(int i);

	public int currentSize();

	public int currentViewableSize();

	public int pageSize();

	public boolean isEmpty();

	public int getId();

	public boolean isComplete();

	public int totalSize();

	public String getPrevPage();

	/**
	 * Causes the chunk to attempt to load more data into the chunk.
	 * 
	 * @param key
	 * @param loadDirection
	 */
	void loadMore(ModificationKey key, LoadMoreOption loadDirection) throws DistributionException;

	/**
	 * Handlers registered here receive ChunkElementsAddedData payloads.
	 */
	public Signal<ChunkElementsAddedData> getElementsAddedSignal();

}
