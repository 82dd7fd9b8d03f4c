/*
 * Records where a collection view is scrolled: a left-to-right index window, a focus index and the
 * focused entity's name, plus the chunk and visible elements when the full position is known. The
 * name-only constructor leaves the indices at zero and the chunk and elements null, while the full
 * one rejects a null chunk or element list. Equality and hashing look only at the indices and the
 * name, and serialization keeps just the name.
 */
package au.com.nordario.digital.virgindestinations.model;

import android.annotation.SuppressLint;

import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.signal.collection.ISignalingPagedChunk;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@SuppressWarnings("serial")
public class CollectionScrollPosition extends ScrollPosition
{
	private static final long serialVersionUID = 304;
	
	private ISignalingPagedChunk _chunk;
	private List<CollectionElement> _viewableElements;
	private int _leftIndex = 0;
	private int _rightIndex = 0;
	private int _focusIndex = 0;
	private String _focusEntityName = null;
	
	public CollectionScrollPosition(String focusEntityName)
	{
		_focusEntityName = focusEntityName;
	}
	
	public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName, ISignalingPagedChunk chunk, List<CollectionElement> viewableElements)
	{
		if(chunk == null)
			throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
		if(viewableElements == null)
			throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
		
		_leftIndex = leftIndex;
		_rightIndex = rightIndex;
		_focusIndex = focusIndex;
		_focusEntityName = focusEntityName;
		_chunk = chunk;
		_viewableElements = viewableElements;
	}
	
	public int getLeftIndex()
	{
		return _leftIndex;
	}
	
	public int getRightIndex()
	{
		return _rightIndex;
	}
	
	public int getFocusIndex()
	{
		return _focusIndex;
	}
	
	public String getFocusEntityName()
	{
		return _focusEntityName;
	}
	
	public ISignalingPagedChunk getChunk()
	{
		return _chunk;
	}
	
	public List<CollectionElement> getViewableElements()
	{
		return _viewableElements;
	}
	
	/**
	 * Linear scan that returns the index of the first visible element whose content element has
	 * this name, or -1 for a null name or no match; with elements named a, b and c, the name b
	 * gives 1. Needs the element list from the full constructor.
	 */
	public int getViewablePosition(String elementName)
	{
		int position = -1;
		int count = 0;
		
		if(elementName != null)
		{
			for(CollectionElement element : _viewableElements)
			{
				if(elementName.equals(element.getContentElement().getName()))
				{
					position = count;
					break;
				}
				
				count++;
			}
		}
		
		return position;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean equal = true;
		
		if(this != other)
		{
			CollectionScrollPosition otherPosition = null;
			
			if(other instanceof CollectionScrollPosition)
				otherPosition = (CollectionScrollPosition) other;
			
			// Names match when both are the same reference, which covers both being null, or when
			// this name is non-null and equal to the other's.
			equal = (otherPosition != null) &&
					(otherPosition._leftIndex == _leftIndex) &&
					(otherPosition._rightIndex == _rightIndex) &&
					(otherPosition._focusIndex == _focusIndex) &&
					((otherPosition._focusEntityName == _focusEntityName) ||
						((_focusEntityName != null) && _focusEntityName.equals(otherPosition._focusEntityName)));
		}
		
		return equal;
	}
	
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other)
	{
		boolean equal = false;
		
		if(other instanceof CollectionScrollPosition)
		{
			CollectionScrollPosition position = (CollectionScrollPosition) other;
			// Same test as equals without the focus index, so two positions with the same window
			// and focused name match even when their focus indices differ.
			equal = ((this._leftIndex == position._leftIndex) &&
						(this._rightIndex == position._rightIndex) &&
						((position._focusEntityName == _focusEntityName) ||
						((_focusEntityName != null) && _focusEntityName.equals(position._focusEntityName))));
		}
		
		return equal;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the name alone, which equals always compares, so equal positions share a
		// hash; a null name hashes to -1.
		return (_focusEntityName == null)
				? -1
				: _focusEntityName.hashCode();
	}
	
	// Only the focus entity name is serialized
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The version number goes first as a long, and a null name is written as an empty string
		// because writeUTF cannot take null.
		out.writeLong(serialVersionUID);
		out.writeUTF((_focusEntityName == null) ? "" : _focusEntityName);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The version value is read and dropped; an empty name becomes null again, so null and
		// empty both come back as null, with the indices at zero and the chunk and elements null.
		in.readLong();
		_focusEntityName = in.readUTF();
		
		if(Strings.isNullOrEmpty(_focusEntityName))
			_focusEntityName = null;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() 
	{
		return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", 
				this.getClass().getSimpleName(), 
				_leftIndex, 
				_rightIndex,
				_focusIndex,
				_focusEntityName);
	}
	
	
	
}
