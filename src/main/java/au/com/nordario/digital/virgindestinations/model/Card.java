/*
 * Wraps one collection element as a card on the browse grid, and survives being serialized with
 * its CardMatrix by writing only the element's database id. getCollectionElement reloads the
 * element under CollectionElement's database lock whenever the transient reference is empty. The
 * content element and template getters go through it, so they give null while the element cannot
 * be loaded.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * One collection element placed on a browse page. Cards are serialized with their CardMatrix into
 * the collection row, keeping only the element's database id; the element is loaded again on first
 * use after that.
 */
public class Card implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization until getCollectionElement reloads it by
	 * _collectionElementId.
	 */
	private transient CollectionElement _collectionElement;
	private int _collectionElementId;
	/** Top-left cell of the card, set by CardMatrix.add. */
	CardMatrix.MatrixIndex _location = null;

	public Card(CollectionElement collectionElement)
	{
		_collectionElement = collectionElement;
	}

	/**
	 * Synchronized, so concurrent first calls run only one query. A failed query is logged and
	 * gives null, and the next call tries again.
	 */
	public synchronized CollectionElement getCollectionElement()
	{
		if (_collectionElement == null)
		{
			try
			{
				synchronized (CollectionElement.DATABASE_LOCK)
				{
					_collectionElement = CollectionElement.getDao().queryForId(_collectionElementId);
				}
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement of a Card");
			}
		}
		return _collectionElement;
	}

	public ContentElement<?> getContentElement()
	{
		CollectionElement element = getCollectionElement();
		return element != null ? element.getContentElement() : null;
	}

	public CardTemplate getTemplate()
	{
		CollectionElement element = getCollectionElement();
		return element != null ? element.getCardTemplate() : null;
	}

	public CardMatrix.MatrixIndex getLocation()
	{
		return _location;
	}

	/**
	 * The element id is taken at write time, since a new element only gets one once persisted.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		// A card that was read back and never reloaded has a null reference here, so it writes out
		// the id it was deserialized with.
		if (_collectionElement != null)
			_collectionElementId = _collectionElement.getId();
		out.defaultWriteObject();
	}
}
