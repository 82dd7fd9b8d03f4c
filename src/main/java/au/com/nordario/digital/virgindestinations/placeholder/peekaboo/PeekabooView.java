/*
 * Debug panel that draws the state of one entity view controller from a PeekabooInfo. With no info
 * or no controller it shows a grey box with the header. When bShowContent is set it shows a scaled
 * snapshot of the controller's view. Otherwise it shows a background colour taken from the
 * download state, with text lines over it. setOperation subscribes to an operation's progress
 * signal, so the stored percentage updates and the panel redraws. onMeasure records the size that
 * the snapshot is scaled into.
 */
package au.com.nordario.digital.virgindestinations.placeholder.peekaboo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import au.com.nordario.digital.virgindestinations.articlemodel.Dimension;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewController;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener
{
	/**
	 * Every colour has alpha 128, so each background is half transparent.
	 */
	public static final int DEFAULT = Color.argb(128, 0, 0, 0);
	public static final int GREEN = Color.argb(128, 0, 255, 0);
	public static final int BLUE = Color.argb(128, 0, 0, 255);
	public static final int RED = Color.argb(128, 255, 0, 0);
	public static final int YELLOW = Color.argb(128, 255, 255, 0);
	
	// data properties
	private PeekabooInfo _info;
	
	// view data
	private Dimension _maxDimension;
	private int _width;
	private int _height;
	/**
	 * The header is drawn in every mode except the snapshot mode.
	 */
	private String _header = "N/A";
	private int _downloadProgress;
	
	//	 helpers
	private Rect _previewBitmapRect = new Rect();
	private Paint _whiteTextPaint = new Paint();
	
	//	 signal handler
	private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			OperationProgress progress = (operation != null) ? operation.getProgress() : null;
			// A missing operation or missing progress resets the value to 0. Otherwise the value
			// is scaled by 100 and truncated, so 0.425 gives 42.
			_downloadProgress = (progress != null) ? (int) (progress.getProgressPercent() * 100.0) : 0;
			// postInvalidate can be called from outside the UI thread, where the signal may
			// dispatch.
			postInvalidate();
		}
	};
	
	private Operation<OperationProgress> _operation;
	
	/**
	 * Selects snapshot mode over text mode in onDraw once info and a controller are present.
	 */
	private boolean bShowContent;
	
	public PeekabooView(Context context)
	{
		super(context);
		_whiteTextPaint.setColor(Color.WHITE);
	}
	
	
	public void setMaxSize(Dimension maxDimension)
	{
		_maxDimension = maxDimension;
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if ((_info == null) || (_info.viewController == null))
		{
			canvas.drawColor(DEFAULT);
			canvas.drawText(_header, 10, 30, _whiteTextPaint);
		}
		else if (bShowContent)
		{
			// The bitmap is built at the _maxDimension size and then scaled by drawBitmap into the
			// rectangle recorded in onMeasure.
			Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
			canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
		}
		else
		{
			String entry;
			int backgroundColor = getColor(_info);
			
			if (_info.viewController instanceof ArticleViewController)
			{
				ArticleViewController avController = (ArticleViewController) _info.viewController;
				// Assumes that an article controller's content element is an Article.
				Article article = (Article)avController.getCollectionElement().getContentElement();
				int articleIndex = avController.getCollectionElement().getIndex();
				boolean isLegacyFormat = article.isLegacyFolioFormat();
				String localStorageId = article.getLocalStorageId();
				int numOfTiles = (article.getTiles() != null) ? article.getTiles().size() : 0;
				
				canvas.drawColor(backgroundColor);
				canvas.drawText(_header, 10, 30, _whiteTextPaint);
				
				entry = "isLegacy: " + (isLegacyFormat ? "1" : "0");
				canvas.drawText(entry, 10, 60, _whiteTextPaint);
				
				// Only the first eight characters of the storage id are shown.
				entry = "storageID: " + ((localStorageId != null) ? localStorageId.substring(0,8) : "N/A");
				canvas.drawText(entry, 10, 90, _whiteTextPaint);
				
				entry = "index: " + Integer.toString(articleIndex) + " / " + Integer.toString(_info.currentCollectionSize);
				canvas.drawText(entry, 10, 120, _whiteTextPaint);
				
				entry = "numTiles: " + Integer.toString(numOfTiles);
				canvas.drawText(entry, 10, 150, _whiteTextPaint);
				
				entry = "lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A");
				canvas.drawText(entry, 10, 180, _whiteTextPaint);
				
				entry = "accessState: " + article.getAccessState();
				canvas.drawText(entry, 10, 210, _whiteTextPaint);
				
				// Green means downloaded or completed, so 100 is shown whatever progress was last
				// recorded.
				entry = "DL_Progress: " + Integer.toString((backgroundColor == GREEN) ? 100 : _downloadProgress);
				canvas.drawText(entry, 10, 240, _whiteTextPaint);
				
				// Without an operation, the state falls back to the downloaded flag.
				if (_info.operation == null)
					entry = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
				else
					entry = "DL_State: " + _info.operation.getState().toString();
				canvas.drawText(entry, 10, 270, _whiteTextPaint);
				
				if (backgroundColor == GREEN)
				{
					// The Long is unboxed for the comparison, and the duration line appears only
					// on a green background.
					if (_info.downloadDuration == 0)
						entry = "DL_Dur: N/A";
					else
						entry = "DL_Dur: " + Long.toString(_info.downloadDuration);
					canvas.drawText(entry, 10, 300, _whiteTextPaint);
				}
			}
			else
			{
				// Controllers that are not for articles get only the header, state and duration,
				// at the same 30-pixel line spacing.
				canvas.drawColor(backgroundColor);
				canvas.drawText(_header, 10, 30, _whiteTextPaint);
				
				if (_info.operation == null)
					entry = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
				else
					entry = "DL_State: " + _info.operation.getState().toString();
				canvas.drawText(entry, 10, 60, _whiteTextPaint);
				
				if (backgroundColor == GREEN)
				{
					if (_info.downloadDuration == 0)
						entry = "DL_Dur: N/A";
					else
						entry = "DL_Dur: " + Long.toString(_info.downloadDuration);
					canvas.drawText(entry, 10, 90, _whiteTextPaint);
				}
			}
		}
	}
	
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The superclass sets the measured dimension, and the spec sizes are stored again for use
		// as the snapshot destination.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		_width = View.MeasureSpec.getSize(widthMeasureSpec);
		_height = View.MeasureSpec.getSize(heightMeasureSpec);
		_previewBitmapRect.set(0,0,_width,_height);
	}


	private Bitmap loadBitmapFromView(View v, int width, int height)
	{
		// Allocates a new RGB_565 bitmap, which has no alpha channel and uses 2 bytes per pixel,
		// on every draw. setMaxSize must have been called first.
		Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}



	@Override
	public OnGestureListener getOnGestureListener()
	{
		// No gesture listener is supplied by this panel.
		return null;
	}

	
	public void setOperation(Operation<OperationProgress> operation)
	{
		// Setting the same operation again does nothing. Otherwise the handler moves from the old
		// signal to the new one, so it is subscribed to at most one operation.
		if (_operation != operation)
		{
			if (_operation != null)
			{
				_operation.getProgressSignal().remove(_progressChangeHandler);
			}
			_operation = operation;
			if (_operation != null)
			{
				_operation.getProgressSignal().add(_progressChangeHandler);
			}
			// The handler is dispatched right away so that the progress matches the new operation:
			// a null operation shows 0.
			_progressChangeHandler.onDispatch(_operation);
		}
	}

	
	/**
	 * The downloaded flag gives green whatever the operation state. Otherwise the operation state
	 * decides: ACTIVE or INITIALIZED gives blue, PAUSED gives yellow, COMPLETED gives green,
	 * FAILED or CANCELLED gives red, and any other state keeps the default grey. For example, a
	 * paused operation on an item that is not downloaded gives yellow.
	 */
	private int getColor(PeekabooInfo info)
	{
		
		int color = DEFAULT;
		if (info.downloaded)
		{
			color = GREEN;
		}
	
		// the operation state decides the colour while not yet downloaded
		if (!info.downloaded && (info.operation != null))
		{
			switch (info.operation.getState())
			{
				case ACTIVE:
					color = BLUE;
					break;
				case PAUSED:
					color = YELLOW;
					break;
				case COMPLETED:
					color = GREEN;
					break;
				case FAILED:
				case CANCELLED:
					color = RED;
					break;
				case INITIALIZED:
					color = BLUE;
					break;
				default:
					break;
			}
		}
	
		return color;
	}
}
