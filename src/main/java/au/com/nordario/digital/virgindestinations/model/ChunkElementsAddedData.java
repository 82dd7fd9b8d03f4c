/*
 * Holds one batch of collection elements added to a paged chunk and whether they went in at the
 * front or the back; the fields are final, but the list is kept as given.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class ChunkElementsAddedData
{
	public static enum LocationAdded
	{
		FRONT,
		BACK;
	}
	
	public final ISignalingPagedChunk chunk;
	public final List<CollectionElement> elementsAdded;
	public final LocationAdded locationAdded;
	
	public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded)
	{
		this.chunk = chunk;
		this.elementsAdded = elementsAdded;
		this.locationAdded = locationAdded;
	}

}
