/*
 * Renders one browse-page card as a custom ViewGroup whose size, child boxes, colours, fonts and
 * borders all come from a DistilledCardTemplate. setDistilledTemplate has to run before the first
 * measure pass, since onMeasure, onLayout and dispatchDraw read the template without a null check;
 * setCard then fills three text fields and decides clickability. While the template is not yet
 * initialized, onMeasure subscribes a handler whose posted requestLayout brings a later pass that
 * applies the template and starts the thumbnail load. A loaded, failed, skipped or detached
 * thumbnail all end in onThumbnailDone, which notifies the listener at most once and requests or
 * cancels prefetch. Taps arrive through the OnGestureListener, which disables clicks until the
 * click handler has dealt with the content.
 */
package au.com.nordario.digital.virgindestinations.browseview.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.MainApplication;
import au.com.nordario.digital.virgindestinations.R;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.browseview.utils.ReplacementTokenParser;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.controller.LoadAt;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.HasOnGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.OnGestureListener;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.glide.DpsGlideUrl;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.Card;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionScrollPosition;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager;
import au.com.nordario.digital.virgindestinations.signal.Signal;
import au.com.nordario.digital.virgindestinations.utils.FontUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Taps reach this view through the OnGestureListener returned by getOnGestureListener;
 * onTouchEvent itself only moves the ripple hotspot and consumes nothing.
 */
public class CardView extends ViewGroup implements HasOnGestureListener {
    /**
     * Called at most once per CardView instance: the first time onThumbnailDone runs, whatever the
     * outcome.
     */
    public interface CardViewListener {
        void onThumbnailDone();
    }

    /**
     * Used for resolving replacement tokens and for Glide. loadImage casts it to Activity, so the
     * card has to be created with an Activity context.
     */
    private Context _context;
    private Card _card;
    /**
     * Compared by identity in setDistilledTemplate, so passing the same instance again skips the
     * child lookups and the property update.
     */
    private DistilledCardTemplate _distilledTemplate;
    /**
     * Filled by the application graph in the constructor. They are package-visible so the
     * injection adapter can assign them directly.
     */
    @Inject SettingsService _settingsService;
    @Inject PreferencesService _preferencesService;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject FontUtils _fontUtils;
    @Inject PrefetchManager _prefetchManager;
    @Inject ApplicationDownloadManager _downloadManager;

    /**
     * Looked up in setDistilledTemplate and null until the first template is set, which is why
     * setCard checks _thumbnail before clearing it.
     */
    private ImageView _thumbnail;
    private View _thumbnailBackground;
    private LinearLayout _metadataGroup;
    private TextView _field1, _field2, _field3;
    private View _transitionView;

    /**
     * Set through setParentCollectionElement and setCollectionContext. When _collectionElement
     * stays null, openNewActivity skips scroll saving and analytics and navigates with a null
     * LoadAt.
     */
    private CollectionElement _collectionElement = null;
    private CollectionContext _collectionContext = null;

    /**
     * Claimed with compareAndSet in loadImage, so each setCard leads to at most one thumbnail load
     * even though onMeasure runs many times. setCard resets it.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    /**
     * The theme's selectableItemBackground, painted over everything in draw(). Its state, bounds
     * and hotspot are kept in step by the drawable overrides further down.
     */
    private Drawable _foregroundDrawable;

    /**
     * Posting moves requestLayout onto the UI thread whichever thread dispatches the signal. The
     * resulting measure pass then takes the initialized-template branch.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Request a new layout on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    /**
     * The listener which is executed when this card view is clicked;
     */
    View.OnClickListener _cardViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Check if this is an article or a collection card
            ContentElement<?> content = _card.getContentElement();
            // Articles and collections navigate inside the app; openNewActivity restores
            // clickability itself.
            if (content instanceof Article || content instanceof Collection) {
                openNewActivity();
            }
            else if (content instanceof Banner){
                // setCard only made a banner clickable when it has a WEB_LINK tap action and a
                // non-null URL, so the link opened here is never null.
                final Banner banner = (Banner)content;
                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                UriUtils.handleUri(null, UriUtils.stringToAndroidUri(banner.getWebLinkUrl()), true);
                // onSingleTapUp switched clickability off to block repeat taps, so it is switched
                // back on once the link has been handed off.
                CardView.this.setClickable(true);
            }
            else {
                // Clickability is restored before throwing, so the card is not left disabled if
                // the exception is caught higher up.
                CardView.this.setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    /**
     * Volatile so that a listener set on one thread is seen by onThumbnailDone on another. A null
     * listener means nobody is notified.
     */
    private volatile CardViewListener _cardViewListener = null;

    /**
     * Dependencies are injected before the click listener is installed, because the listener's
     * branches use the analytics and executor fields.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;

        // Inject the dependencies of this object
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setOnClickListener(_cardViewOnClickListener);

        int[] attrsToRetrieve = {android.R.attr.selectableItemBackground};

        // Resolves selectableItemBackground against the context's theme. The drawable is read
        // before recycle returns the TypedArray for reuse.
        TypedArray a = context.obtainStyledAttributes(attrsToRetrieve);
        this._foregroundDrawable = a.getDrawable(0);
        a.recycle();

        // The callback lets the drawable ask this view to redraw when its state or animation
        // changes; verifyDrawable accepts it for the same reason.
        this._foregroundDrawable.setCallback(this);

        // Gesture detection
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                // consume the touch down so the rest of the gesture is received
                return true;
            }

            @Override
            public void onShowPress(MotionEvent event) {
                // The pressed highlight only appears on clickable cards, so a card disabled by a
                // recent tap shows no feedback.
                if (CardView.this.isClickable()) {
                    // Show the pressed state
                    CardView.this.setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // if clickable, animate pressed state for a bit
                boolean consumed = true;
                if (CardView.this.isClickable()) {
                    // Prevent multiple rapid clicks
                    CardView.this.setClickable(false);
                    CardView.this.setPressed(true);
                    // Clears the pressed look after the platform's pressed-state duration, so even
                    // a quick tap flashes the highlight.
                    CardView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CardView.this.setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    // perform the click
                    consumed = CardView.this.performClick();
                }
                // consumed starts true, so a non-clickable card still reports the tap as consumed.
                return consumed;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Unlike a single tap, a long press leaves clickability switched on.
                if (CardView.this.isClickable()) {
                    CardView.this.setPressed(true);
                    CardView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CardView.this.setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    // perform the long click
                    CardView.this.performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent event) {
                // Focus is only requested when the card can take it in touch mode and does not
                // already hold it.
                if (CardView.this.isFocusable() && CardView.this.isFocusableInTouchMode() && !CardView.this.isFocused()) {
                    CardView.this.requestFocus();
                }
                // NB: we essentially consume this event but return true so we continue to receive future events for the same gesture
                return true;
            }

            // Returning null declines every scroll so that an outer view handles it. Clearing the
            // pressed state keeps a drag from leaving the highlight on.
            @Override
            public ScrollDescriptor canScroll(Vector2D delta) {
                // Ensure we do not appear pressed whilst scrolling
                CardView.this.setPressed(false);
                // no scrolling is handled by this view
                return null;
            }
        };
    }

    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Re-setting the same template returns at once; onMeasure reapplies template properties on
        // every pass regardless.
        if (distilledTemplate != _distilledTemplate) {
            _distilledTemplate = distilledTemplate;
            // Find the elements
            _thumbnail = (ImageView) findViewById(R.id.card_thumb);
            _thumbnailBackground = findViewById(R.id.card_thumb_bg);
            _metadataGroup = (LinearLayout) findViewById(R.id.meta_details);
            _field1 = (TextView) findViewById(R.id.text_1);
            _field2 = (TextView) findViewById(R.id.text_2);
            _field3 = (TextView) findViewById(R.id.text_3);
            _transitionView = findViewById(R.id.transition_view);

            // Transition names exist from Lollipop on. A random UUID gives each card its own name,
            // because shared-element transitions need names that are unique within the window.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }


            updateTemplateProperties();
        }
    }

    /**
     * Returns the card template assigned to this View.
     *
     * @return The card template assigned to this View. This will return null if the card template has not yet been set.
     */
    public DistilledCardTemplate getDistilledCardTemplate() {
        return _distilledTemplate;
    }

    /**
     * Updates the layout of the Card to reflect the changed card template
     */
    @SuppressLint("NewApi")
    private void updateTemplateProperties() {

        DistilledCardTemplate.DistilledTextField textFieldProperties;

        // An uninitialized template leaves every view untouched; onMeasure calls this again once
        // distillation has completed.
        if (_distilledTemplate.initialized) {
            // Update the layout
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) this.getLayoutParams();
            params.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            this.setLayoutParams(params);
            this.setBackgroundColor(_distilledTemplate.backgroundColor);

            // Thumbnail
            this._thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            this._thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            // Field 1
            textFieldProperties = _distilledTemplate.metadataGroup.field1;
            // A field shows only when the template defines it and setCard gave it non-empty text.
            // For example, a token string that parses to an empty string makes the field GONE,
            // freeing its space in the metadata group.
            if (textFieldProperties != null && _field1.getText().length() != 0) {
                _field1.setVisibility(View.VISIBLE);
                // A fresh LayoutParams on each pass replaces the earlier margins rather than
                // adding to them.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(textFieldProperties.marginLeft, textFieldProperties.marginTop, textFieldProperties.marginRight, textFieldProperties.marginBottom);
                _field1.setWidth(textFieldProperties.width);
                _field1.setBackgroundColor(textFieldProperties.backgroundColor);
                _field1.setTextColor(textFieldProperties.fontColor);
                // The one-argument setTextSize reads the value as scaled pixels; setLineSpacing
                // adds addedLineHeight pixels with a multiplier of 1.
                _field1.setTextSize(textFieldProperties.fontSize);
                _field1.setLineSpacing(textFieldProperties.addedLineHeight, 1);
                _field1.setTypeface(_fontUtils.getFontFace(textFieldProperties.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Letter spacing is only available from Lollipop; older devices keep the
                    // default spacing.
                    _field1.setLetterSpacing(textFieldProperties.letterSpacing);
                }

                // Any alignment other than CENTER or RIGHT falls through to LEFT.
                switch (textFieldProperties.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }
                _field1.setPadding(textFieldProperties.paddingLeft, textFieldProperties.paddingTop, textFieldProperties.paddingRight, textFieldProperties.paddingBottom);
                _field1.setLayoutParams(llp);

            } else {
                _field1.setVisibility(View.GONE);
            }

            // Field 2
            textFieldProperties = _distilledTemplate.metadataGroup.field2;
            // Field 2 follows the same visibility rule and styling as field 1.
            if (textFieldProperties != null && _field2.getText().length() != 0) {
                _field2.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(textFieldProperties.marginLeft, textFieldProperties.marginTop, textFieldProperties.marginRight, textFieldProperties.marginBottom);
                _field2.setWidth(textFieldProperties.width);
                _field2.setBackgroundColor(textFieldProperties.backgroundColor);
                _field2.setTextColor(textFieldProperties.fontColor);
                _field2.setTextSize(textFieldProperties.fontSize);
                _field2.setLineSpacing(textFieldProperties.addedLineHeight, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(textFieldProperties.letterSpacing);
                }

                switch (textFieldProperties.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }

                _field2.setPadding(textFieldProperties.paddingLeft, textFieldProperties.paddingTop, textFieldProperties.paddingRight, textFieldProperties.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(textFieldProperties.fontFace));
            } else {
                _field2.setVisibility(View.GONE);
            }

            // Field3
            textFieldProperties = _distilledTemplate.metadataGroup.field3;
            // Field 3 follows the same visibility rule and styling as field 1.
            if (textFieldProperties != null && _field3.getText().length() != 0) {
                _field3.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(textFieldProperties.marginLeft, textFieldProperties.marginTop, textFieldProperties.marginRight, textFieldProperties.marginBottom);
                _field3.setWidth(textFieldProperties.width);
                _field3.setBackgroundColor(textFieldProperties.backgroundColor);
                _field3.setTextColor(textFieldProperties.fontColor);
                _field3.setTextSize(textFieldProperties.fontSize);
                _field3.setLineSpacing(textFieldProperties.addedLineHeight, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(textFieldProperties.letterSpacing);
                }

                switch (textFieldProperties.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    case LEFT:
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }
                _field3.setPadding(textFieldProperties.paddingLeft, textFieldProperties.paddingTop, textFieldProperties.paddingRight, textFieldProperties.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(textFieldProperties.fontFace));
            } else {
                _field3.setVisibility(View.GONE);
            }

            // Metadata group
            this._metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft, _distilledTemplate.metadataGroup.paddingTop, _distilledTemplate.metadataGroup.paddingRight, _distilledTemplate.metadataGroup.paddingBottom);
            // Vertical gravity positions the visible fields inside the group. Any value other than
            // BOTTOM or CENTER, TOP included, pins them to the top.
            switch (_distilledTemplate.metadataGroup.align) {
                case BOTTOM:
                    this._metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    this._metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                case TOP:
                default:
                    this._metadataGroup.setGravity(Gravity.TOP);
                    break;
            }
            this._metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    /**
     * Measures the width and height of itself and all children accordingly.
     *
     * @param widthMeasureSpec  The horizontal space requirements imposed by root View of the layout.
     * @param heightMeasureSpec The vertical space requirements imposed by root View of the layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The transition view is measured with the parent's specs in both branches, because
        // onLayout always stretches it over the whole card.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        // Template properties are reapplied on every pass, which also picks up text that setCard
        // changed after the template was set.
        if (_distilledTemplate.initialized) {

            updateTemplateProperties();

            // The card's size comes only from the template. The EXACTLY specs make super.onMeasure
            // record, say, 300 x 200 whatever size the parent offered.
            final int viewWidth = _distilledTemplate.width;
            final int viewHeight = _distilledTemplate.height;

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
            );

            // Thumbnail ---------------------------------------------------------------------------
            // Set the absolute bounds for the background

            this._thumbnailBackground.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            // Draw the image
            this._thumbnail.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            // The metadata group gets its exact template box, and its LinearLayout sizes the three
            // fields inside it.
            this._metadataGroup.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY)
            );

            // Load the image.
            loadImage();

        } else {
            // Until distillation completes, the refresher is registered with addOnce. Its posted
            // requestLayout triggers another measure pass that takes the branch above.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);

        /*
         * Important!!!!
         * Always call the default implementation of onMeasure() and pass it the
         * measuerSpec intances supplied by the LayoutManager otherwise errors
         * will be thrown from the inherited layouts methods which use this view.
         */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Prepares the group to lay out the child views.
     *
     * @param changed True if this is a new layout.
     * @param l       The horizontal position of the left edge relative to the parent.
     * @param t       The vertical position of the top edge relative to the parent.
     * @param r       The horizontal position of the right edge relative to the parent.
     * @param b       The vertical position of the bottom edge relative to the parent.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Layout the transition view
        final int viewLeft = 0,
                viewTop = 0,
                viewRight = r - l,
                viewBottom = b - t;
        // The transition view covers the card from 0,0 to the card's width and height. For
        // example, l=10 and r=310 give a right edge of 300.
        _transitionView.layout(viewLeft, viewTop, viewRight, viewBottom);


        if (_distilledTemplate.initialized) {
            // A hidden image is not laid out in this pass, so the thumbnail views keep whatever
            // bounds they had before.
            if (_distilledTemplate.image.isVisible) {
                // Allow thumbnail and thumbnail background to layout based on pre-calculated measurements
                this._thumbnailBackground.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom
                );

                // The thumbnail and its background share the template's precomputed box, which
                // matches the exact sizes they were given in onMeasure.
                this._thumbnail.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom
                );
            }

            this._metadataGroup.layout(
                    _distilledTemplate.metadataGroup.left,
                    _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right,
                    _distilledTemplate.metadataGroup.bottom
            );
        }
    }

    /**
     * Draw the child views and any additional functional elements.
     *
     * @param canvas The Canvas to draw on.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void dispatchDraw(Canvas canvas) {

        // Children are drawn first so that the borders paint over them.
        super.dispatchDraw(canvas);

        if (_distilledTemplate.initialized) {
            // Set and get the measurements of the canvas to use them as boundaries for drawing anything on the canvas
            final int viewWidth = this.getMeasuredWidth();
            final int viewHeight = this.getMeasuredHeight();
            // One Paint is reused for all four borders; only its colour changes between
            // rectangles.
            final Paint paint = new Paint();

            // Draw the borders

            //Right

            paint.setColor(_distilledTemplate.borderRight.color);
            // Each border is a filled rectangle, stroke pixels thick, inside the card's edge. For
            // example, a 300-wide card with a right stroke of 2 fills x from 298 to 300. Corners
            // are painted twice, and the top border, drawn last, covers them.
            canvas.drawRect(
                    viewWidth - _distilledTemplate.borderRight.stroke,
                    0,
                    viewWidth,
                    viewHeight,
                    paint
            );

            //Left

            paint.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(
                    0,
                    0,
                    _distilledTemplate.borderLeft.stroke,
                    viewHeight,
                    paint
            );

            //Bottom

            paint.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(
                    0,
                    viewHeight - _distilledTemplate.borderBottom.stroke,
                    viewWidth,
                    viewHeight,
                    paint
            );

            //Top

            paint.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(
                    0,
                    0,
                    viewWidth,
                    _distilledTemplate.borderTop.stroke,
                    paint
            );
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // update the selectableItemBackground state
        this._foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // draw() paints the foreground without setting bounds, so it is resized to the whole view
        // here on every size change.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the foreground sits over the background, the children and the
        // borders.
        super.draw(canvas);
        // override the draw method to ensure the foreground is restored
        this._foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // If the foreground were not accepted here, the view would ignore the foreground's
        // invalidation and animation callbacks.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        this._foregroundDrawable.jumpToCurrentState();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the ripple origin to the touch point; onTouchEvent supplies the coordinates.
        this._foregroundDrawable.setHotspot(x, y);
    }

    /**
     * setDistilledTemplate has to run first, because the text fields used here are only looked up
     * there.
     */
    public void setCard(Card card) {
        this._card = card;

        // Clear the image before (possibly) displaying a new one,
        // this prevents images appearing briefly if view is recycled
        if (_thumbnail != null) {
            _thumbnail.setImageResource(android.R.color.transparent);
        }
        // Resetting the claim lets loadImage start a fresh load for the new card on the next
        // measure pass.
        _thumbnailImageLoaded.set(false);
        // Get the content element from the card, as the card may be a random seed or direct to the content element
        ContentElement<?> contentElement = this._card.getContentElement();

        // bind textfields

        // the card's template describes how to format the card, namely what fields to include
        CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();
        // The spoken description joins the field texts with spaces. For example, "Tokyo" and "5
        // days" give "Tokyo 5 days", while a missing field1 followed by field2 gives a leading
        // space.
        String contentDescription = "";
        String str;
        // first field
        if (metadataGroup.field1 != null) {
            str = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, contentElement, _context);
            _field1.setText(str);
            contentDescription = str;
        } else {
            // Empty text makes updateTemplateProperties hide this field.
            _field1.setText("");
        }
        // second field
        if (metadataGroup.field2 != null) {
            str = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, contentElement, _context);
            _field2.setText(str);
            contentDescription = contentDescription + " " + str;
        } else {
            _field2.setText("");
        }
        // third field
        if (metadataGroup.field3 != null) {
            str = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, contentElement, _context);
            _field3.setText(str);
            contentDescription = contentDescription + " " + str;
        } else {
            _field3.setText("");
        }
        setContentDescriptionForAccessibility(contentDescription);

        // only set card content element as clickable
        setClickable(isContentClickable(contentElement));
    }

    /**
     * Every content type other than a banner is clickable. A banner is clickable only with a
     * WEB_LINK tap action and a URL, which is exactly what the click listener can open.
     */
    private boolean isContentClickable(ContentElement content) {
        if(content instanceof Banner) {
            final Banner banner = (Banner)content;
            return banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null;
        }
        return true;
    }

    public void setParentCollectionElement(CollectionElement collectionElement) {
        this._collectionElement = collectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        this._collectionContext = collectionContext;
    }

    public Card getCard() {
        return this._card;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        // Returning false leaves the touch unconsumed; the hotspot update is the only effect.
        return false;
    }

    /**
     * Falls back to a localized read-article string only for null or empty text. A lone space,
     * such as field2 set with empty text, is not empty and is used as it stands.
     */
    public void setContentDescriptionForAccessibility(String retvalString) {
        if (!Strings.isNullOrEmpty(retvalString)) {
            setContentDescription(retvalString);
        } else {
            String readText = getResources().getString(R.string.accessibility_virginexp_article_read);
            setContentDescription(readText);
        }

    }

    /**
     * Only a collection can skip a level. It does so when the SkipCollectionBrowsePage preference
     * is on (off by default) or when it opens to its content view; every other content type
     * returns false.
     */
    private boolean shouldSkipLevel(ContentElement<?> content) {
        boolean retval = false;
        final boolean skipBrowsePageOnClick = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
        if (content instanceof Collection) {
            final Collection collection = (Collection) content;
            retval = skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo();
        }
        return retval;
    }

    /**
     * Fades in the overlay, saves the scroll position, builds a LoadAt for the destination and
     * asks the collection's activity to navigate. Clickability, switched off by the tap, is
     * restored on both the null-activity path and the navigate path.
     */
    private void openNewActivity() {
        showTransitionView();
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity == null) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Current activity was null when trying to open a new activity.");
            CardView.this.setClickable(true);
        } else {
            if (!_card.getCollectionElement().isVersioned()) {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }
            ContentElement<?> content = _card.getContentElement();
            LoadAt loadAt = null;
            // Without a parent element, loadAt stays null and no analytics are sent.
            if (_collectionElement != null) {
                // Store the scroll position on the item we are navigating away from so we can
                // retrieve it when we return.
                _collectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()), new NavigationController.ScrollDescriptor(this, false), false);
                _collectionElement.backgroundPersist();
                ContentElement<?> contentElement = _collectionElement.getContentElement();
                // Inside a search collection, the target is found again through the search
                // keyword. It is a VIEW for collections and an ARTICLE otherwise, named after the
                // clicked content.
                if (contentElement instanceof Collection && ((Collection) contentElement).isSearch()) {
                    // Search collection
                    // load via the search keyword, targeting the clicked view or article
                    LoadAt.Target innerTarget = new LoadAt.Target(content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, content.getName());
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) contentElement).getSearchKeyword(), innerTarget);
                } else if (shouldSkipLevel(content)) {
                    // Launch this collection as the primary collection, referring to the parent collection
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _card.getCollectionElement().getId(), null, null, _collectionContext, null);
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!content.isShell()) {
                                _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
                        }
                    });
                } else {
                    // Load via the parent collection element
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _collectionContext, null);
                }
                // Analytics
                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
            }
            // _collectionContext is read even when _collectionElement is null, so it must be set
            // before any article or collection is clicked.
            _collectionContext.getActivity().navigateTo(loadAt, CardView.this);
            // Re-enable clicks now that navigation has been requested
            CardView.this.setClickable(true);
        }
    }

    public void showTransitionView() {
        // Fades the overlay from 10% to full opacity over 200 ms. Before Lollipop nothing happens,
        // in line with the transition-name guard.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setVisibility(View.VISIBLE);
            Animation fade_in_animation = new AlphaAnimation(0.1f, 1.0f);
            fade_in_animation.setDuration(200);
            _transitionView.startAnimation(fade_in_animation);
        }
    }

    public void hideTransitionView() {
        // Fades out over 200 ms and only hides the view when the animation ends. INVISIBLE keeps
        // the view measured and laid out.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animation faed_out_animation = new AlphaAnimation(1.0f, 0.0f);
            faed_out_animation.setDuration(200);
            faed_out_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            _transitionView.startAnimation(faed_out_animation);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Called from onMeasure. With no image in the template (Glide would wait forever for the size of
     * its empty view), no thumbnail href, or when already claimed for this card, it reports done immediately so listeners and prefetch still proceed. URL creation can throw
     * IOException, so it runs on the background executor. Glide must be started on the UI thread.
     */
    private void loadImage() {
        final ContentElement content = _card.getContentElement();
        // compareAndSet is checked last, so a card without a visible image or thumbnail href never
        // claims the flag. Every skip still reports done and triggers prefetch.
        if (!_distilledTemplate.image.isVisible || content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null ||
                !_thumbnailImageLoaded.compareAndSet(false, true)) {
            onThumbnailDone(true);
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Setup image
                    final String downSampledUrl = _settingsService.createDeliveryUrl(content.getSelfHref(),
                            content.getDynamicThumbnailHref().getHrefForSize(
                                    _distilledTemplate.image.width,
                                    _distilledTemplate.image.height
                            )
                    );
                    DpsLog.d(DpsLogCategory.DOWNSAMPLING, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height, downSampledUrl);

                    // Set up fallback, if applicable
                /*
                 * Fallback is simply the full-resolution image without down-sampling,
                 * used if 'downSampledUrl' isn't available.
                 */
                    final String defaultUrl = _settingsService.
                            createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());
                    // Only use the original URL if it is different to the down-sampled URL
                    final String originalUrl = (defaultUrl.equals(downSampledUrl)) ? null : defaultUrl;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Don't try to load thumbnail if the activity is about to be destroyed
                            if (!((Activity) _context).isDestroyed()) {
                                // Registering before Glide starts pairs with the unregister in
                                // onThumbnailDone, which both Glide outcomes reach through
                                // _glideListener.
                                _downloadManager.registerPendingGlideView(CardView.this);
                                // SOURCE caching keeps the downloaded original on disk, and
                                // centerCrop fills the exact image box measured in onMeasure.
                                Glide
                                        .with(_context)
                                        .load(new DpsGlideUrl(_collectionElement != null ? _collectionElement.getContentElement() : null,
                                                downSampledUrl, originalUrl))
                                        .listener(_glideListener)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_thumbnail);
                            }
                        }
                    });

                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                }
            }
        });
    }

    /**
     * Success and failure both count as done. Returning false lets Glide go on to set the image or
     * the error drawable on the target itself.
     */
    private final RequestListener _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl dpsGlideUrl, Target<GlideDrawable> target, boolean b) {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideDrawable, DpsGlideUrl dpsGlideUrl, Target<GlideDrawable> target, boolean b, boolean b2) {
            onThumbnailDone(true);
            return false;
        }
    };

    private OnGestureListener _gestureListener;

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onThumbnailDone(false);
    }

    /**
     * getAndSet lets only the first call notify the listener, while unregistering and the prefetch
     * request or cancel happen on every call. For example, a load that finishes and is then
     * detached notifies once, requests prefetch, then cancels it.
     */
    private void onThumbnailDone(boolean isAttached) {
        _downloadManager.unregisterPendingGlideView(this);
        if (!_isThumbnailDone.getAndSet(true) && _cardViewListener != null) {
            _cardViewListener.onThumbnailDone();
        }
        if(isAttached){
            _prefetchManager.requestPrefetch(_card);
        } else {
            _prefetchManager.cancelPrefetch(_card);
        }
    }

    /**
     * Set by the first onThumbnailDone and read by isThumbnailDone; setCard does not change it.
     */
    private final AtomicBoolean _isThumbnailDone = new AtomicBoolean(false);

    /**
     * A listener set after the first completion is not called for it, so callers can check
     * isThumbnailDone after registering.
     */
    public void setCardViewListener(CardViewListener cardViewListener) {
        this._cardViewListener = cardViewListener;
    }

    public boolean isThumbnailDone() {
        return _isThumbnailDone.get();
    }

}
