/*
 * A crossfade view that also acts as an overlay view by keeping the overlay model and its article.
 * All drawing and fading comes from CrossfadeView.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import android.app.Activity;

import au.com.nordario.digital.virgindestinations.articlemodel.Overlay;
import au.com.nordario.digital.virgindestinations.content.CrossfadeView;
import au.com.nordario.digital.virgindestinations.content.IContent;
import au.com.nordario.digital.virgindestinations.content.LoadPriority;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView
{
	private final Overlay _overlay;
	private final Article _article;

	/**
	 * The overlay and article are kept only for getData and getArticle. All other arguments,
	 * including the crossfade duration, go straight to the superclass.
	 */
	public CrossfadeOverlayView(final Activity activity, LoadPriority.ContentType contentLoadPriorities, IContent background, IContent foreground,
			IContent foregroundViewport, SignalFactory signalFactory, Article article, Overlay overlay, int crossfadeDuration)
	{
		super(activity, contentLoadPriorities, background, foreground, foregroundViewport, signalFactory, crossfadeDuration);
		_article = article;
		_overlay = overlay;
	}

	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}
}
