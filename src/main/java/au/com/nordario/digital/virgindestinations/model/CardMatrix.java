/*
 * Places cards on a grid of fixed width. Cards are kept twice: once in a list in insertion order,
 * and once in rows whose cells point at the card covering them. A layout pass checks free cells
 * with canFit starting from the paging index, places cards with add, and then calls
 * notifyApplyDone to tell listeners the index of the last card. All access to the lists is
 * synchronized on the matrix, except for the listener notification.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The grid of cards on a collection's browse page, getWidth() cells wide and as many rows as the
 * cards need. A card covers its template's width (-1 for the full row) and height in cells from
 * its location. Cards are indexed in the order they were added, which is the adapter order.
 * Serialized into the collection row; the cards-added signal is not, and is made again on use.
 */
public class CardMatrix implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Inject static SignalFactory _signalFactory;

	/** A cell of the matrix. */
	public static class MatrixIndex implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int row;
		public int column;

		public MatrixIndex(int row, int column)
		{
			this.row = row;
			this.column = column;
		}
	}

	private final int _width;
	private final ArrayList<Card> _cards = new ArrayList<Card>();
	/**
	 * One array of _width cells per row. A card spanning several cells is stored in each of them,
	 * and empty cells are null.
	 */
	private final ArrayList<Card[]> _rows = new ArrayList<Card[]>();
	/**
	 * Where LayoutAlgorithm starts looking for free cells; it moves this forward itself.
	 */
	private final MatrixIndex _pagingIndex = new MatrixIndex(0, 0);
	/**
	 * Made lazily by getCardsAddedSignal, because a transient field is null after deserialization.
	 */
	private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

	public CardMatrix(int width)
	{
		_width = width;
	}

	/**
	 * Dispatches the index of the last card after each layout pass that placed cards.
	 */
	public synchronized Signal<Integer> getCardsAddedSignal()
	{
		if (_cardsAddedSignal == null)
			_cardsAddedSignal = _signalFactory.createSignal();
		return _cardsAddedSignal;
	}

	public int getWidth()
	{
		return _width;
	}

	public synchronized int getHeight()
	{
		return _rows.size();
	}

	public synchronized int getCount()
	{
		return _cards.size();
	}

	public synchronized Card get(int index)
	{
		return _cards.get(index);
	}

	/**
	 * @return the card covering the cell, or null for an empty cell or one outside the matrix
	 */
	public synchronized Card get(int row, int column)
	{
		// Rows past the last one count as outside, so a cell below the grid gives null, the same
		// as an empty cell.
		if (row < 0 || row >= _rows.size() || column < 0 || column >= _width)
			return null;
		return _rows.get(row)[column];
	}

	/**
	 * @return the card's adapter index, or -1 if it is not in the matrix
	 */
	public synchronized int getCardIndex(Card card)
	{
		return _cards.indexOf(card);
	}

	public synchronized MatrixIndex getNextPagingIndex()
	{
		return _pagingIndex;
	}

	/**
	 * True when every cell the card would cover from (row, column) is inside the width and empty.
	 * Rows below the last one are empty.
	 */
	public synchronized boolean canFit(int row, int column, Card card)
	{
		// In a 4-wide matrix, a card of width 2 fits at column 2 (2 + 2 = 4) but not at column 3
		// (3 + 2 = 5 > 4).
		int width = getCardWidth(card);
		if (row < 0 || column < 0 || column + width > _width)
			return false;
		// Only existing rows are scanned, so a card reaching below the bottom row fits as long as
		// its cells in the existing rows are empty.
		for (int r = row; r < row + getCardHeight(card) && r < _rows.size(); r++)
		{
			for (int c = column; c < column + width; c++)
			{
				if (_rows.get(r)[c] != null)
					return false;
			}
		}
		return true;
	}

	/**
	 * Places the card with its top-left cell at (row, column), adding rows as needed; check canFit
	 * first.
	 */
	public synchronized void add(int row, int column, Card card)
	{
		int width = getCardWidth(card);
		int height = getCardHeight(card);
		// Appends empty rows until the card's bottom row exists. For a height-2 card at row 3 in a
		// 2-row matrix, rows 2, 3 and 4 are added.
		while (_rows.size() < row + height)
			_rows.add(new Card[_width]);
		for (int r = row; r < row + height; r++)
		{
			// The c < _width bound stops a card wider than the matrix from writing past the row
			// array. Occupied cells are not checked here, so add overwrites whatever covered them.
			for (int c = column; c < column + width && c < _width; c++)
				_rows.get(r)[c] = card;
		}
		// Records the card's top-left cell; the card's adapter index is its position in _cards.
		card._location = new MatrixIndex(row, column);
		_cards.add(card);
	}

	public synchronized void clear()
	{
		_cards.clear();
		_rows.clear();
		// Reset in place, since the field is final and getNextPagingIndex hands out this same
		// object.
		_pagingIndex.row = 0;
		_pagingIndex.column = 0;
	}

	/**
	 * Called by LayoutAlgorithm when a batch of cards has been placed.
	 */
	public void notifyApplyDone()
	{
		// Makes sure the signal exists before dispatching. With n cards the value sent is n - 1,
		// the index of the last card.
		getCardsAddedSignal();
		_cardsAddedSignal.dispatch(getCount() - 1);
	}

	private int getCardWidth(Card card)
	{
		// A template width of -1 means the full row, so such a card spans all _width cells.
		int width = card.getTemplate().getWidth();
		return width == -1 ? _width : width;
	}

	private int getCardHeight(Card card)
	{
		// Heights below 1 are treated as 1, so every card takes at least one row.
		return Math.max(1, card.getTemplate().getHeight());
	}
}
