/*
 * ArrayList that reports each successful insertion or removal by dispatching a fresh list of the
 * affected elements. Every instance gets three signals from a static SignalFactory, so that
 * factory must be injected before any list is built. Dispatch is synchronous and happens after the
 * backing array has changed, so handlers already see the updated list.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * ArrayList that dispatches signals when elements are added or removed.
 * 
 * @param <E>
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E>
{
	private static final long serialVersionUID = 4281171889657403472L;
	@Inject
	static SignalFactory _signalFactory;

	/**
	 * These initialisers run in every constructor, so a null _signalFactory makes construction
	 * throw NullPointerException.
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	public boolean add(E e)
	{
		// ArrayList.add always returns true, so this single-element add always dispatches.
		boolean isSuccess = super.add(e);

		if (isSuccess)
		{
			List<E> change = new ArrayList<E>();
			change.add(e);
			_addSignal.dispatch(change);
		}

		return isSuccess;
	}

	public void add(int index, E element)
	{
		// super.add throws IndexOutOfBoundsException for a bad index before any signal is sent.
		super.add(index, element);
		List<E> change = new ArrayList<E>();
		change.add(element);
		_addSignal.dispatch(change);
	}

	public boolean addAll(Collection<? extends E> collection)
	{
		boolean success = super.addAll(collection);

		if (success)
		{
			// The payload is a copy of the argument. Adding an empty collection returns false, so
			// nothing is dispatched.
			_addSignal.dispatch(new ArrayList<E>(collection));
		}

		return success;
	}

	public boolean addAll(int index, Collection<? extends E> collection)
	{
		boolean success = super.addAll(index, collection);

		if (success)
		{
			_addSignal.dispatch(new ArrayList<E>(collection));
		}

		return success;
	}

	public void clear()
	{
		if (!isEmpty())
		{
			// Cloning before super.clear lets the signal report every element that was present. An
			// empty list sends no signal.
			List<E> removes = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(removes);
		}
	}

	public E remove(int index)
	{
		E element;
		List<E> change = new ArrayList<E>();

		element = super.remove(index);

		// Removing a stored null still shrinks the list, but no signal is sent.
		if (element != null)
		{
			change.add(element);
			_removeSignal.dispatch(change);
		}

		return element;
	}

	public boolean remove(Object object)
	{
		boolean removed = super.remove(object);

		if (removed)
		{
			List<E> change = new ArrayList<E>();
			// The payload holds the argument object, which is equal to the removed element but may
			// not be the same instance.
			change.add((E) object);
			_removeSignal.dispatch(change);
		}

		return removed;
	}

	public boolean removeAll(Collection<?> collection)
	{
		boolean changed = super.removeAll(collection);

		if (changed)
		{
			_removeSignal.dispatch(new ArrayList<E>((Collection<E>) collection));
		}

		return changed;
	}
}
