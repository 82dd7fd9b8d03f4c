/*
 * Lays out up to five PeekabooView panels in one row, in the order far-left, near-left, in-view,
 * near-right, far-right, with each panel in its own fifth of the width. onMeasure keeps the full
 * offered width and a fifth of the offered height, then measures every non-null panel to exactly
 * its column size. onLayout places each panel in its column with a one-pixel inset on either side.
 * setMaxSize passes one snapshot size to all five panels.
 */
package au.com.nordario.digital.virgindestinations.placeholder.peekaboo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;

public class PeekabooController extends ViewGroup
{
	private PeekabooView _inView;
	private PeekabooView _nearLeft;
	private PeekabooView _nearRight;
	private PeekabooView _farLeft;
	private PeekabooView _farRight;
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int calculatedWidth = width;
		// For an offered size of 1000x1500, the row measures 1000x300.
		int calculatedHeight = height/5;
		setMeasuredDimension(calculatedWidth, calculatedHeight);
		// children
		int widthSpec = View.MeasureSpec.makeMeasureSpec((calculatedWidth/5) - 2, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY);
		if (_inView != null)
		{
			_inView.measure(widthSpec, heightSpec);
		}
		if (_nearLeft != null)
		{
			_nearLeft.measure(widthSpec, heightSpec);
		}
	
		if (_nearRight != null)
		{
			_nearRight.measure(widthSpec, heightSpec);
		}
		
		if (_farLeft != null)
		{
			_farLeft.measure(widthSpec, heightSpec);
		}
	
		if (_farRight != null)
		{
			_farRight.measure(widthSpec, heightSpec);
		}
	}



	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (_inView != null)
			_inView.layout(getMeasuredWidth()*2/5 + 1, 0, getMeasuredWidth()*3/5 - 1, getMeasuredHeight());
		if (_nearRight != null)
			_nearRight.layout(getMeasuredWidth()*3/5 + 1, 0, getMeasuredWidth()*4/5 - 1, getMeasuredHeight());
		if (_nearLeft != null)
			_nearLeft.layout(getMeasuredWidth()*1/5 + 1, 0, getMeasuredWidth()*2/5 - 1, getMeasuredHeight());
		if (_farLeft != null)
			_farLeft.layout(1, 0, getMeasuredWidth()*1/5 - 1, getMeasuredHeight());
		if (_farRight != null)
			_farRight.layout(getMeasuredWidth()*4/5 + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight());
	}




	/**
	 * Expects all five panels to be set, because each one is called without a null check.
	 */
	public void setMaxSize(Dimension maxDimension)
	{
		_inView.setMaxSize(maxDimension);
		_nearRight.setMaxSize(maxDimension);
		_nearLeft.setMaxSize(maxDimension);
		_farRight.setMaxSize(maxDimension);
		_farLeft.setMaxSize(maxDimension);
	}


	protected PeekabooController(Context context)
	{
		super(context);
	}

	
}
