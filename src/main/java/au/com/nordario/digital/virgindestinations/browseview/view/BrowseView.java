package au.com.nordario.digital.virgindestinations.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.browseview.BrowseViewLayoutManager;
import au.com.nordario.digital.virgindestinations.browseview.CardAdapter;
import au.com.nordario.digital.virgindestinations.collectionview.view.DpsRecyclerView;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Custom {@link android.support.v7.widget.RecyclerView} implementation to host the browsable collection Menu. This contains a
 * multi-column layout to organise its cells.
 */
public class BrowseView extends DpsRecyclerView {
	
	@Inject CollectionEvents _collectionEvents;
	@Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    private BrowseViewLayoutManager _layoutManager;

    CardMatrix _matrix = null;

	private CollectionElement _collectionElement = null;
	
	private int _lateralMarginPx = -1;
	private int _lateralErrorPx = 0; // error in pixels to adjust the layout
	private int _topMarginPx = -1;
	private int _gutterPx = -1;
	
	private Collection _collection = null;

	private int _cellWidth = 0;
	private float _cellAspectRatio = -1;
	private DisplayMetrics _displayMetrics;
	
	private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
	private CountDownLatch _readyLatch = new CountDownLatch(1);
	
	private boolean _isOnFocus = false;
	private boolean _isDistilled = false;
	
	/**
	 * Runs on the UI thread through post(), so waiters on the latch are released only after
	 * distillation has finished on the background thread.
	 */
	private final Runnable _invalidateAndReady = new Runnable() {
		@Override public void run() {
            _readyLatch.countDown();
		}
	};
	
	/**
	 * Fills the placeholder DistilledCardTemplate objects put in setAdapter, in place, using the
	 * cell size and margins measured in onMeasure. It runs on _executor, so it reads only values
	 * cached before it was scheduled.
	 */
	private final Runnable _distillTemplatesRunnable = new Runnable() {
		
		@Override
		public void run() {
			for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
				lct.getCardTemplate().distill(
						_distilledTemplates.get(lct.getCardTemplate().getIndex()),
						getCellWidth(), 
						getCellHeight(), 
						getLateralMarginPx(getMeasuredWidth()),
						getGutterPx(getMeasuredWidth()),
						_matrix.getWidth(), 
						_displayMetrics, 
						_matrix, 
						_deviceUtils.getCurrentOrientation()
						);
			}
			
			// Marks the templates as ready so that a later measure pass counts the latch down
			// directly instead of distilling again.
			_isDistilled = true;
			post(_invalidateAndReady);
		}
	};

    /**
     * Create a new {@code BrowseView} inside the given context.
     * @param context the context to attach to
     * @param attrs set of attributes for this View
     */
    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to happen before anything reads _deviceUtils, _executor or
        // _collectionEvents. setAdapter and onMeasure both use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected boolean canScrollVertically() {
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

	public CountDownLatch getReadyLatch() {
		return _readyLatch;
	}

    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        // The cast means any manager other than a BrowseViewLayoutManager fails here.
        // canScrollVertically relies on this field being set.
        _layoutManager = (BrowseViewLayoutManager) layoutManager;
    }

    /**
	 * Set the {@code CardAdapter} providing the cards to be displayed in this custom navigator. The
	 * distilled card templates are collected and the measured layout values are reset.
	 * @param adapter the {@code CardAdapter} that represents the data set
	 */
	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		_matrix = ((CardAdapter)adapter).getCardMatrix();
		_collectionElement = ((CardAdapter)adapter).getCollectionElement();
		_collection = ((CardAdapter)adapter).getCollection();

		// Stays true only if every template already has a distilled form for this matrix and
		// orientation. One miss sends onMeasure to distill on the background executor.
		_isDistilled = true;
		
		for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates()) {
			final CardTemplate template = lct.getCardTemplate();
			if (template.hasDistilled(_matrix, _deviceUtils.getCurrentOrientation())) {
				_distilledTemplates.put(
						template.getIndex(), 
						template.getDistilled(_matrix, _deviceUtils.getCurrentOrientation())
						);
			} else {
				_isDistilled = false;
				// Empty placeholder that the background runnable fills later. The adapter receives
				// the same SparseArray, so it sees the filled values without being handed them
				// again.
				_distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
			}
		
		}
		
		((CardAdapter)adapter).setDistilledTemplates(_distilledTemplates);

		// Clears cached sizes so they are recomputed for the new collection. The latch is replaced
		// only if it was already released, so waiters on an unreleased latch still get their
		// count-down.
		resetView();
		
		super.setAdapter(adapter);
	}

	public void setIsOnFocus(boolean isOnFocus) {
		_isOnFocus = isOnFocus;
	}
	
	public boolean getIsOnFocus() {
		return _isOnFocus;
	}

	/**
	 * Retrieves the measured lateral margin of this view. Will return -1 if no collection has been
	 * set yet.
	 * @return The lateral margin for this screen, in pixels
	 */
	public int getLateralMarginPx() {
		return getLateralMarginPx(getMeasuredWidth());
	}
	
	/**
	 * Retrieves the measured top margin of this view. Will return -1 if no collection has been
	 * set yet.
	 * @return The top margin for this screen, in pixels
	 */
	public int getTopMarginPx() {
		return getTopMarginPx(getMeasuredHeight());
	}
	
	/**
	 * Retrieves the measured gutter value of this view.
	 * @return The gutter value, in pixels
	 */
	public int getGutterPx() {
		return getGutterPx(getMeasuredWidth());
	}
	
	/**
	 * -1 means "not yet computed". The first call with a collection set resolves the layout string
	 * against viewWidth, and later calls return the cached value regardless of the width passed
	 * in.
	 */
	private int getLateralMarginPx(int viewWidth) {
		if (_collection != null && _lateralMarginPx == -1) {
			_lateralMarginPx = UiUtils.dimensionalStringToPx(
					_collection.getLayout().getLateralMargin(), 
					0, 
					viewWidth, 
					_displayMetrics
					);
		}
		return _lateralMarginPx;
	}
	
	private int getTopMarginPx(int viewHeight) {
		if (_collection != null && _topMarginPx == -1) {
			_topMarginPx = UiUtils.dimensionalStringToPx(
					_collection.getLayout().getTopMargin(), 
					0, 
					viewHeight, 
					_displayMetrics
					);
		}
		return _topMarginPx;
	}
	
	private int getGutterPx(int viewWidth) {
		if (_collection != null && _gutterPx == -1) {
			_gutterPx = UiUtils.dimensionalStringToPx(
					_collection.getLayout().getGutter(), 
					0, 
					viewWidth, 
					_displayMetrics
					);
		}
		return _gutterPx;
	}
	
	/**
	 * Retrieves the measured width of cells in this navigator. Will return 0 if the view 
	 * hasn't been measured yet.
	 * @return The cell width, in pixels
	 */
	public int getCellWidth() {
		return _cellWidth;
	}
	
	/**
	 * Retrieves the amount of cells per line in this view.
	 * @return The amount of cells per line
	 */
	public int getCellsPerLine() {
		return _matrix.getWidth();
	}
	
	public float getCellAspectRatio() {
		// Cached the same way as the margins, with -1 as the unset marker. resetView clears it.
		if (_collection != null && _cellAspectRatio == -1) {
			_cellAspectRatio = _collection.getLayout().getCellAspectRatio(); 
		}
		return _cellAspectRatio;
	}
	
	public int getCellHeight() {
		// Integer truncation. For example, a width of 313 with a ratio of 1.5 gives a height of
		// 208.
		return (int) ((float) _cellWidth / getCellAspectRatio());
	}
	
	private void resetView() {
		if (_readyLatch.getCount() == 0) {
			_readyLatch = new CountDownLatch(1);
		}
		_lateralMarginPx = -1;
		_topMarginPx = -1;
		_gutterPx = -1;
		_cellWidth = 0;
		_cellAspectRatio = -1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		
		if (_matrix != null) {
			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			
			switch (widthMode) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				width = widthSize;
				break;
			default:
				width = _matrix.getWidth() * 100;
				break;
			}
			
			// Uses widthSize, not width, so the margins and gutter are resolved against the size
			// offered by the parent.
			int deadSpace = calculateDeadSpace(widthSize);
			
			// If the layout discounts makes layout unusable set gutter and margin to 0
			if (deadSpace + _matrix.getWidth() > width) {
				// Setting both to 0 also overwrites the cache, so the recomputed dead space
				// becomes 0.
				_lateralMarginPx = 0;
				_gutterPx = 0;
				deadSpace = calculateDeadSpace(widthSize);
				DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");

				if(widthSize < _matrix.getWidth()) {
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
				}			
			}
			
			// Worked example: width 1000 with 3 columns, a margin of 20 and a gutter of 10 gives a
			// dead space of 40+20=60, a cell width of 940/3=313, and an error of 1000-(939+60)=1.
			_cellWidth = (width - deadSpace) / _matrix.getWidth();
			int error = width - (_cellWidth * _matrix.getWidth() + deadSpace);
			if (error != 0) {		
				// With margins, the leftover pixels are split between both sides, and integer
				// division drops an odd pixel (1 becomes 0). Without margins, the view shrinks so
				// the cells fill it exactly.
				if (getLateralMarginPx() > 0) {
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
					_lateralErrorPx = error / 2;
				} else  {
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
					width -= error;
				}
			}
			
			int desiredHeight = 
					getTopMarginPx(widthSize) + 
					getGutterPx(widthSize) * _matrix.getHeight() + 
					getCellHeight() * _matrix.getHeight();
			
			switch (heightMode) {
			case MeasureSpec.AT_MOST:
				height = Math.min(desiredHeight, heightSize);
				break;
			case MeasureSpec.EXACTLY:
				height = heightSize;
				break;
			default:
				height = desiredHeight;
				break;
			}
				
			// The latch is released only once, and only after a positive cell width exists.
			// Distillation needs the measured cell size, so it can't run before this point.
			if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
				if (_isDistilled) {
					_readyLatch.countDown();
				} else {
					_executor.execute(_distillTemplatesRunnable);
			    }
			}
		}
		
		
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * This is the amount of pixels that are wasted for things that aren't cells, which includes
	 * margins (x2: right and left) and gutters (between adjacent cells).
	 */
	private int calculateDeadSpace(int viewWidth) {
		return getLateralMarginPx(viewWidth) * 2 + getGutterPx(viewWidth) * (_matrix.getWidth() - 1);
	}
	
	public Collection getCollection() {
		return _collection;
	}

}
