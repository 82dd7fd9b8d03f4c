/*
 * Builds the controllers and helper objects of a collection view, handing each one only the
 * injected services it needs, so callers supply just the per-view arguments. As a @Singleton with
 * field injection, its seventeen services are set by the graph after the empty constructor runs,
 * and they must be set before any create method is called, since until then every field is null.
 * createEntityViewController picks an article or a browse controller from the element's content
 * type, and createArticleContentViewController picks an HTML or a fixed-layout content controller.
 * createCollectionContext passes the factory itself into the new context.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionContext;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.MeteringDwellManager;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for object connected to a Collection View
 *
 */
@Singleton
public class ViewControllerFactory {
    /**
     * Package-private so the injection adapter in this package can assign the fields directly;
     * Dagger 1 cannot inject private fields.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ArticleEvents _articleEvents;
    @Inject BackgroundExecutor _executor;
    @Inject BannerEvents _bannerEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntitlementService _entitlementService;
    @Inject NetworkUtils _networkUtils;
    @Inject OperationFactory _operationFactory;
    @Inject PreferencesService _preferencesService;
    @Inject PurgeManager _purgeManager;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SettingsService _settingsService;
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject AuthenticationModel _authenticationModel;

    /**
     * Takes no arguments; a factory made with new outside the graph has every service null and
     * would pass nulls into each controller.
     */
    @Inject
    public ViewControllerFactory() {}

    /**
     * Chooses by the runtime class of the element's content: Article gives an
     * ArticleViewController, Collection gives a BrowseViewController, and anything else throws
     * IllegalArgumentException. distanceFromFocusElement, isVisibleToUser and suppressNewDownloads
     * are forwarded unchanged.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext collectionContext, CollectionElement collectionElement, int distanceFromFocusElement, boolean isVisibleToUser, boolean suppressNewDownloads) {
        final ContentElement<?> contentElement = collectionElement.getContentElement();
        if (contentElement instanceof Article) {
            // Article controllers receive the content already cast to Article, plus the view,
            // threading, device, signal and article-utility services.
            return new ArticleViewController(
                collectionContext,
                collectionElement,
                (Article) contentElement,
                distanceFromFocusElement,
                isVisibleToUser,
                suppressNewDownloads,
                _viewFactory,
                _executor,
                _threadUtils,
                _deviceUtils,
                _signalFactory,
                _articleViewUtils
            );
        } else if (contentElement instanceof Collection) {
            // Browse controllers take neither the cast content nor the article utilities, but they
            // do get the settings, network, analytics, operation, purge and authentication
            // services.
            return new BrowseViewController(
                collectionContext,
                collectionElement,
                distanceFromFocusElement,
                isVisibleToUser,
                suppressNewDownloads,
                _threadUtils,
                _executor,
                _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents,
                _signalFactory,
                _operationFactory,
                _purgeManager,
                _authenticationModel
            );
        }
        // A null content element fails both instanceof checks and then throws NullPointerException
        // here when getClass is called, not IllegalArgumentException.
        throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
    }

    /**
     * Uses ArticleViewUtils.isHtmlArticle on the element's content to choose the HTML controller,
     * and falls back to fixed layout otherwise; only the fixed-layout controller receives
     * isVisibleToUser.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement, boolean isVisibleToUser) {
        if(_articleViewUtils.isHtmlArticle(collectionElement.getContentElement())) {
            return new HtmlArticleContentViewController(context, collectionElement, distanceFromFocusElement, _signalFactory, _collectionEvents, _articleEvents);
        } else {
            return new FixedLayoutArticleContentViewController(context, collectionElement, distanceFromFocusElement, isVisibleToUser, _signalFactory, _collectionEvents, _articleEvents);
        }
    }

    public CollectionViewController createCollectionViewController(
        CollectionActivity activity,
        HudViewController hudViewController,
        CollectionFragment collectionFragment,
        LoadAt loadAt
    ) {
        // Passes its arguments straight through and supplies no injected services.
        return new CollectionViewController(activity, hudViewController, collectionFragment, loadAt);
    }

    public HudViewController createHudViewController(AppCompatActivity activity) {
        // The hud controller is built from the activity and nine injected services, with no
        // collection context involved.
        return new HudViewController(
            activity,
            _threadUtils,
            _referralMetrics,
            _executor,
            _networkUtils,
            _entitlementService,
            _authenticationModel, _viewFactory,
            _preferencesService,
            _deviceUtils);
    }

    public CollectionContext createCollectionContext(
        CollectionActivity activity,
        HudViewController hudViewController,
        CollectionElement collectionElement,
        UnversionedReference<Publication> publicationReference,
        CollectionElement drawerCollectionElement,
        CollectionFragment collectionFragment,
        ApplicationDownloadManager applicationDownloadManager,
        boolean isExecutingOpenTo) {
        // Passes this factory into the context, so the context holds a reference to the singleton
        // factory along with the given elements and managers.
        return new CollectionContext(activity,
            hudViewController,
            collectionElement,
            publicationReference,
            drawerCollectionElement,
            collectionFragment,
            applicationDownloadManager, this, isExecutingOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment fragment) {
        // The overlay action service gets only the background executor and the fragment.
        return new OverlayBindingActionService(_executor, fragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(CollectionElement topLevelCollectionElement, CollectionScrollPositionManager collectionScrollPositionManager) {

        // Always passes true as the second constructor argument, so callers cannot vary it.
        return new CollectionDownloadManager(topLevelCollectionElement, true, collectionScrollPositionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Supplies no injected services; the dwell manager gets only the context and the scroll
        // manager.
        return new MeteringDwellManager(context, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement topLevelCollectionElement, Collection topLevelCollection, CollectionScrollPositionManager.ScrollPositionManagerMode mode, boolean isExecutingOpenTo) {
        // Scroll managers share the factory's signal factory, while mode and isExecutingOpenTo are
        // forwarded unchanged.
        return new CollectionScrollPositionManager(topLevelCollectionElement, topLevelCollection, mode, _signalFactory, isExecutingOpenTo);
    }
}
