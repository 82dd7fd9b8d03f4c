/*
 * Supplies the app-wide bindings of a Dagger 1 object graph. The MainApplication passed to the
 * constructor is handed out as Application, MainApplication and Context, and the providers also
 * expose that application's ObjectGraph and Resources. The remaining providers build shared
 * services: the ORMLite database helper, a scheduled thread pool, an HTTP client, a Jackson
 * JsonFactory and a marketplace-dependent purchasing service. The injects list names the classes
 * whose instances may be passed to the graph for member injection, and staticInjections names the
 * classes whose static fields the graph can fill. Providers marked @Singleton build one shared
 * instance on first request, while unmarked providers run again on every request.
 */
package au.com.nordario.digital.virgindestinations;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import au.com.nordario.digital.virgindestinations.analytics.AnalyticsAppEvents;
import au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker;
import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.analytics.OverlayTracker;
import au.com.nordario.digital.virgindestinations.analytics.VideoOverlayTracker;
import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.FolioXmlReader;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonParser;
import au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader;
import au.com.nordario.digital.virgindestinations.auth.AuthProgressDialogFactory;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationHandler;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationHandlerFactory;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;
import au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment;
import au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment;
import au.com.nordario.digital.virgindestinations.browseview.view.BrowseView;
import au.com.nordario.digital.virgindestinations.browseview.view.CardView;
import au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity;
import au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.BrowseViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.controller.FixedLayoutArticleContentViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.HtmlArticleContentViewController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController;
import au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory;
import au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerItemHolder;
import au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerView;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;
import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureListener;
import au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.MeteringDwellManager;
import au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallDialogFragment;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinCollectionDialogFragment;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinNotificationService;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.collectionview.view.InvalidateLifecycleButton;
import au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressBar;
import au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressWheel;
import au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.AssetView;
import au.com.nordario.digital.virgindestinations.content.ContentFactory;
import au.com.nordario.digital.virgindestinations.content.CrossfadeView;
import au.com.nordario.digital.virgindestinations.content.HtmlAssetView;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.content.ScrollView2D;
import au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory;
import au.com.nordario.digital.virgindestinations.content.overlays.AnimatorSetFactory;
import au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService;
import au.com.nordario.digital.virgindestinations.content.overlays.ButtonOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.CrossfadeOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoControls;
import au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoView;
import au.com.nordario.digital.virgindestinations.content.overlays.FullscreenCustomVideoControls;
import au.com.nordario.digital.virgindestinations.content.overlays.FullscreenVideoActivity;
import au.com.nordario.digital.virgindestinations.content.overlays.ImageOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.ImagePanOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.ImageSequenceOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.MultiStateOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.ScrollableFrameOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.SlideshowAnimator;
import au.com.nordario.digital.virgindestinations.content.overlays.VideoOverlayView;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.BindingsFactory;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayActionTasks;
import au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService;
import au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnable;
import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnableFactory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementParser;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.extensibility.context.CQMContext;
import au.com.nordario.digital.virgindestinations.extensibility.user.CQMUser;
import au.com.nordario.digital.virgindestinations.glide.DpsContentElementFetcher;
import au.com.nordario.digital.virgindestinations.glide.DpsOkHttpFetcher;
import au.com.nordario.digital.virgindestinations.glide.DpsSafeKeyGenerator;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;
import au.com.nordario.digital.virgindestinations.image.BitmapPool;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity;
import au.com.nordario.digital.virgindestinations.library.settings.SettingsFragment;
import au.com.nordario.digital.virgindestinations.library.settings.StorageSelectorFragment;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionChunks;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.Entity;
import au.com.nordario.digital.virgindestinations.model.FilteredCollection;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionData;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.PagedChunk;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.enums.Marketplace;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationManager;
import au.com.nordario.digital.virgindestinations.operation.PersistenceUtils;
import au.com.nordario.digital.virgindestinations.operation.PurchaseOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshEntitlementsOperation;
import au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation;
import au.com.nordario.digital.virgindestinations.operation.SignInOperation;
import au.com.nordario.digital.virgindestinations.operation.SignOutOperation;
import au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleAndOverlaysXmlDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleAndOverlaysXmlParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticlePreDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleSharedResourcesDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateAndDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.RefreshProductIdsOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SetArticleSharedResourcesOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperationList;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonParseOperation;
import au.com.nordario.digital.virgindestinations.operation.article.SharedResourcesDownloadOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.article.TileDownloadOperation;
import au.com.nordario.digital.virgindestinations.operation.article.TileSetDownloadedOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionElementsDownloadOperationBucket;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation;
import au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper;
import au.com.nordario.digital.virgindestinations.operation.pinning.ClearPinFlagsOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionArticlesOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionBrowsePageOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList;
import au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionPagedChunksOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinInProgressOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedWithErrorOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.UnpinCollectionOperation;
import au.com.nordario.digital.virgindestinations.operation.pinning.UpdatePinnedCollectionOperationList;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchCardOperationList;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager;
import au.com.nordario.digital.virgindestinations.operation.purge.ArticlePurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.CollectionPurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.operation.purge.SharedResourcePurgeOperation;
import au.com.nordario.digital.virgindestinations.operation.purge.UpdateAccessedTimeOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.CollectionRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.LayoutRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.refresh.SearchRefreshOperation;
import au.com.nordario.digital.virgindestinations.operation.update.CollectionUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.CollectionVisibilityCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.operation.update.PublicationUpdateCheckOperation;
import au.com.nordario.digital.virgindestinations.pdf.MuPdfLibrary;
import au.com.nordario.digital.virgindestinations.pdf.PdfManager;
import au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper;
import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper;
import au.com.nordario.digital.virgindestinations.placeholder.SdcardBrowserFragment;
import au.com.nordario.digital.virgindestinations.placeholder.TestDpsDownloadTaskFragment;
import au.com.nordario.digital.virgindestinations.placeholder.TestSettingsFragment;
import au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightDrawerActivity;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightLoginActivity;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightModel;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightProfileActivity;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightProjectsAdapter;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightProjectsFragment;
import au.com.nordario.digital.virgindestinations.proofing.ProofingService;
import au.com.nordario.digital.virgindestinations.proofing.ProofingUtils;
import au.com.nordario.digital.virgindestinations.purchasing.GooglePurchasingService;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.search.SearchService;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingArrayList;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap;
import au.com.nordario.digital.virgindestinations.socialshare.SocialShareService;
import au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService;
import au.com.nordario.digital.virgindestinations.utils.AlertUtils;
import au.com.nordario.digital.virgindestinations.utils.AmasParser;
import au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser;
import au.com.nordario.digital.virgindestinations.utils.BackdoorUtils;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DownloadAndParseArticlesJsonOperation;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils;
import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.FontUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.NotificationHelper;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.StorageLocation;
import au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory;
import au.com.nordario.digital.virgindestinations.utils.StorageUtils;
import au.com.nordario.digital.virgindestinations.utils.TimeUtils;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;
import au.com.nordario.digital.virgindestinations.utils.performance.DpsRunnable;
import au.com.nordario.digital.virgindestinations.web.WebViewUtils;
import au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsPluginJSInterceptor;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView;
import au.com.nordario.digital.virgindestinations.webview.DpsSystemWebViewClient;
import au.com.nordario.digital.virgindestinations.webview.DpsWebViewGestureListener;
import au.com.nordario.digital.virgindestinations.webview.DpsWebViewJavascriptInterface;
import au.com.nordario.digital.virgindestinations.webview.InAppBrowserClient;
import au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment;
import au.com.nordario.digital.virgindestinations.webview.JavascriptEventToViewerGesture;
import au.com.nordario.digital.virgindestinations.webview.JupiterHtmlContract;

import com.adobe.reader.ARApp;
import com.bumptech.glide.load.data.DpsHttpUrlConnectionFactory;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * The module options control how the graph may be used. In Dagger 1, calling inject on an instance
 * whose class is not named in an injects list of some module fails at runtime, so a new class that
 * asks the graph for its fields must be added here. Several model classes, such as Tile, Article
 * and Collection, appear in both lists: injects covers their instance fields and staticInjections
 * covers their static fields. The static fields are filled only when injectStatics is called on
 * the graph. library = true stops Dagger from reporting a provider here as an error when no
 * injected class uses it.
 */
@dagger.Module(injects = {SplashScreenView.class,
				DpsContentElementFetcher.class,
				BackdoorUtils.class,
				PublicationUpdateCheckOperation.class,
				SetArticleSharedResourcesOperation.class,
				ManifestXmlParseOperation.class,
				RefreshOffersOperation.class,
				PurchaseOperation.class,
				PrefetchManager.class,
				PrefetchCardOperationList.class,
				RefreshEntitlementsOperation.class,
				PdfManager.class,
				ViewControllerFactory.class,
				CollectionFragment.class,
				PreferencesService.class,
				DownloadAndParseArticlesJsonOperation.class,
				ArticlesJsonParser.class,
				DpsDownloadRunnable.class,
				DpsRunnable.class,
				CollectionVisibilityCheckOperation.class,
				FolioXmlReader.class,
				ApplicationOpenHelper.class,
				PersistenceManager.class,
				DatabaseUtils.class,
				ModelObjectCache.class,
				CollectionDependencyHelper.class,
				TestDpsDownloadTaskFragment.class,
				SettingsActivity.class,
				SettingsFragment.class,
				StorageSelectorFragment.class,
				TestSettingsFragment.class,
				ArticleXmlReader.class,
				TileDownloadOperation.class, 
				TileSetDownloadedOperation.class,
				PersistenceUtils.class,
				Tile.class,
				Article.class,
				Banner.class,
				CardTemplate.class,
				CardView.class,
				UpgradeHelper.class,
				Collection.class,
				Layout.class,
				Entity.class,
				CollectionChunks.class,
				ContentElement.class,
				PagedChunk.class,
				Publication.class,
				SharedResource.class,
				FilteredCollection.class,
				FilteredCollectionData.class,
				UnversionedReference.class,
				LayoutCardTemplate.class,
				ArticleSharedResource.class,
				CollectionElement.class,
				CollectionViewUtils.class,
				BrowseViewController.class, 
				CollectionActivity.class, 
				CollectionViewController.class,
				StreamFactory.class,
				ArticleDownloadAndParseOperation.class,
				CollectionDownloadManager.class,
				ArticleViewController.class,
				AuthenticationHandler.class,
				AuthenticationHandlerFactory.class,
				NativeAuthenticationFragment.class,
				EntityFactory.class,
				PreflightModel.class,
				EntityDeliveryServiceParser.class,
				SharedPreferencesFactory.class,
				PreflightLoginActivity.class,
				PreflightProjectsAdapter.class,
				PreflightProjectsFragment.class,
				PreflightDrawerActivity.class,
				ArticleDownloadAndParseOperationBucket.class,
				SharedResourceDownloadOperation.class,
				SharedResourcesDownloadOperationBucket.class,
				ArticleSharedResourcesDownloadOperationList.class,
				SearchService.class,
				SharedResourceDownloadOperationList.class,
				ArticleViewUtils.class,
				ArticleUpdateAndDownloadOperationList.class,
				ArticleDownloadAndParseOperationList.class,
				ThreadUtils.class,
				ArticleAndOverlaysXmlDownloadOperation.class,
				ArticleAndOverlaysXmlParseOperation.class,
				ArticleUpdateOperationList.class,
				ProofingService.class,
				ProofingUtils.class,
				FixedLayoutArticleContentViewController.class,
				HtmlArticleContentViewController.class,
				AssetView.class,
				ContentFactory.class,
				NavigationController.class,
				MediaPlaybackManager.class,
				ViewFactory.class,
				HtmlAssetView.class,
				DpsDownloadRunnableFactory.class,
				DpsDownloadManager.class,
				PurgeManager.class,
				CollectionPurgeOperation.class,
				UpdateAccessedTimeOperation.class,
				SharedResourcePurgeOperation.class,
				ArticlePurgeOperation.class,
				VideoOverlayView.class,
				ImageOverlayView.class, 
				ActivityLifecycleService.class,
				DpsPluginJSInterceptor.class,
				JavascriptEventToViewerGesture.class,
				ContentLifecycleDelegateFactory.class,
				DrawerView.class,
				DrawerItemHolder.class,
				SetPinInProgressOperation.class,
				ClearPinFlagsOperation.class,
				PinCollectionPagedChunksOperation.class,
				PinCollectionOperationList.class,
				UnpinCollectionOperation.class,
				UpdatePinnedCollectionOperationList.class,
				OperationProgressWheel.class,
				CollectionRefreshOperation.class,
				EntityRefreshOperation.class,
				CollectionUpdateCheckOperation.class,
				CollectionLoadElementsOperation.class,
				CollectionLoadMoreElementsOperation.class,
				EntityUpdateCheckOperation.class,
				MemoryManager.class,
				TimeUtils.class,
				MeteringDwellManager.class,
				EntitlementService.class,
				FontUtils.class,
				MediaUtils.class,
				ArticleManifestXmlReader.class,
				ManifestJsonReader.class,
				ManifestJsonParser.class,
				PinCollectionDialogFragment.class,
				SignOutOperation.class,
				SignInOperation.class,
				AnalyticsTracker.class,
				BannerEvents.class,
				ArticleEvents.class,
				CollectionEvents.class,
				AnalyticsAppEvents.class,
				NetworkUtils.class,
				DpsGestureDetector.class,
				SignalFactory.class,
				DpsGestureListener.class,
				CustomVideoView.class,
				VideoOverlayViewModel.class,
				FullscreenVideoActivity.class,
				CustomVideoControls.class,
				FullscreenCustomVideoControls.class,
				InvalidateLifecycleButton.class,
				OperationProgressBar.class,
				VersionedEntityMimeTypes.class,
				BackgroundExecutor.class,
				DpsHttpUrlConnectionFactory.class,
				DpsOkHttpFetcher.class,
				DpsSafeKeyGenerator.class,
				NetworkExecutor.class,
				ManifestJsonDownloadOperation.class,
				ManifestJsonParseOperation.class,
				CQMContext.class,
				CQMUser.class,
				ExtensibilityUtils.class,
				SharedResourceJsonDownloadOperation.class,
				SharedResourceJsonParseOperation.class,
				PinUtils.class,
				SetPinnedOperation.class,
				SetPinnedWithErrorOperation.class,
				LayoutRefreshOperation.class,
				LoggingService.class,
				SocialShareService.class,
				RefreshProductIdsOperation.class,
				BitmapFactory.class,
				BitmapUtils.class,
				NotificationHelper.class,
				MasterAccount.class,
				PreflightPublication.class,
				HttpUtils.class,
				Entitlement.class,
				EntitlementParser.class,
				OperationManager.class,
				OperationFactory.class,
				ScrollView2D.class, 
				DeviceUtils.class,
				AuthProgressDialogFactory.class,
				ImagePanOverlayView.class,
				ScrollerFactory.class,
				MultiStateOverlayView.class,
				CrossfadeView.class,
				CrossfadeOverlayView.class,
				ButtonOverlayView.class,
				ImageSequenceOverlayView.class,
				SlideshowAnimator.class, 
				WebOverlayView.class,
				OverlayTracker.class,
				ScrollableFrameOverlayView.class,
				VideoOverlayTracker.class,
				OverlayActionTasks.OpenLinkActionTask.class,
				OverlayActionTasks.ParallelActionTask.class,
				OverlayBindingActionService.class,
				BindingsFactory.class,
				BackgroundAudioService.class,
				InAppBrowserFragment.class,
				InAppBrowserClient.class,
				WebViewAuthenticationFragment.class,
				WebViewUtils.class,
				DpsWebViewGestureListener.class,
				ExternalIntentHandler.class,
				DpsSystemWebViewClient.class,
				JupiterHtmlContract.class,
				DpsCordovaWebViewFactory.class,
				DpsSystemWebView.class,
				DpsWebViewJavascriptInterface.class,
				SdcardBrowserFragment.class,
				AlertUtils.class,
				AmasParser.class,
				ApplicationDownloadManager.class,
				ArticlePreDownloadOperation.class,
				BitmapPool.class,
				BrowseView.class,
				PinCollectionBrowsePageOperation.class,
				CollectionElementsDownloadOperationBucket.class,
				FileUtils.class,
				ExceptionUtils.class,
				ManifestXmlDownloadOperation.class,
				PaywallDialogFragment.class,
				PeekabooManager.class,
				PinCollectionArticlesOperation.class,
				PinManager.class,
				PinNotificationService.class,
				PreflightProfileActivity.class,
				RendererFactory.class,
				SearchRefreshOperation.class,
				SettingsService.class,
				SharedResourceUtils.class,
				StorageLocation.class,
				StorageLocationFactory.class,
				StorageUtils.class,
				UpdatePill.class,
				
}, 
library = true, staticInjections = { ARApp.class,
									SignalingHashMap.class,
									SignalingArrayList.class,
									UriUtils.class,
									MuPdfLibrary.class,
									Entitlement.class,
									SharedResource.class,
									CollectionChunks.class,
									Tile.class,
									LayoutCardTemplate.class,
									Layout.class,
									Publication.class,
									PagedChunk.class,
									ContentElement.class,
									Collection.class,
									CardTemplate.class,
									UnversionedReference.class,
									PreflightModel.class,
									PreflightPublication.class,
									CollectionElement.class,
									Banner.class,
									FilteredCollectionData.class,
									ArticleSharedResource.class,
									Article.class,
									CollectionViewUtils.class,
									CardMatrix.class,
									DistilledCardTemplate.class,
									PinNotificationService.class,
									ProofingService.class, 
									MasterAccount.class
									})
public class ApplicationModule {
    // This is the application instance behind most of the providers below. The Application,
    // MainApplication, Context, ObjectGraph and Resources bindings all read it, and so does the
    // database helper provider. It is set only by the one-argument constructor and is never
    // reassigned afterwards.
    private MainApplication _app;
 
    // This constructor is the one that makes the module usable at runtime. Every provider that
    // returns or dereferences _app relies on this instance being the application that owns the
    // graph.
    public ApplicationModule(MainApplication app) {
        _app = app;
    }
 
    // This constructor leaves _app null. With a module built this way, the Application,
    // MainApplication and Context bindings yield null. The graph, Resources and database helper
    // providers would fail as soon as they dereference _app. It suits only uses that never resolve
    // those bindings.
    public ApplicationModule() {}
    
    // This provider has no @Singleton, so Dagger calls it on every request. It still always
    // returns the same object, because it hands back the stored field.
    @Provides Application provideApplication() {
        return _app;
    }
    
    // This binding gives the same object as the Application and Context bindings, typed as the
    // concrete class. Code that needs MainApplication-specific methods can ask for it without
    // casting.
    @Provides MainApplication provideMainApplication() {
    	return _app;
    }
 
    // Context requests resolve to the application object itself, never to an Activity. Anything
    // injected with this Context therefore can keep it for the life of the process without holding
    // a screen. It is also the Context that the database helper provider receives as its
    // parameter.
    @Provides Context provideContext() {
    	return _app;
    }
    
    // This provider exposes the graph that the application holds, so injected classes can call
    // inject on objects they create themselves. It reads the graph afresh on each request rather
    // than caching it. The result is whatever getApplicationGraph returns at that moment, which is
    // null if the application has not stored its graph yet.
    @Provides ObjectGraph provideGraph() {
    	return _app.getApplicationGraph();
    }
    
    // Resources are taken from the application, so they reflect the app-level configuration rather
    // than that of any Activity. This provider has no @Singleton, so each request calls
    // getResources again.
    @Provides Resources provideResources() {
    	return _app.getResources();
    }
    
    // This provider builds the one database helper the graph shares. Its Context parameter is
    // resolved through provideContext, so it is the application. The steps have to run in order:
    // register the helper class, obtain the instance from ORMLite, and then fill the instance's
    // @Inject fields from the application graph. The instance is only complete after the last
    // step.
    @Provides @Singleton ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
    	// Force ORMLite to use the ApplicationOpenHelper class we've defined (otherwise it returns its version of OpenHelper)
    	OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class); 
    			
    	// OpenHelperManager counts the references it hands out: each getHelper adds one and each
    	// releaseHelper removes one. Because this provider is a singleton, the graph keeps the one
    	// reference obtained here for as long as it caches the helper. Other code that calls
    	// getHelper separately gets the same class, because the helper class was registered on the
    	// line above.
    	ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class); // creates the OpenHelper structure and calls onCreate if necessary
		
		// ORMLite builds the helper itself, so Dagger never saw its constructor, and its injected
		// fields are empty until this call. The call uses the graph held by the application, so
		// _app must already have its graph when this binding is first resolved.
		// ApplicationOpenHelper must also stay in the injects list, or Dagger refuses the call.
		_app.getApplicationGraph().inject(helper);
		
    	// Only the helper returned here is the one with its fields filled. Because of @Singleton,
    	// Dagger caches this instance, so later requests for ApplicationOpenHelper in this graph
    	// receive it without repeating the setup.
    	return helper; 
    }
    
    // The factory is built with new inside the provider, so Dagger does not fill any @Inject
    // fields it has. It is created once on first request and then shared by every class that
    // injects it.
    @Provides @Singleton AnimatorSetFactory provideAnimatorSetFactory() {	// create shared multi-use AnimatorSetFactory
    	return new AnimatorSetFactory();
    }
    
    // This provider looks up the platform connectivity service and casts it to
    // ConnectivityManager. It uses the static MainApplication.getAppContext rather than the _app
    // field, so it depends on that static context being available when the binding is first
    // resolved. With @Singleton, the lookup happens once and the result is shared.
    @Provides @Singleton ConnectivityManager provideConnectivityManager() {
    	return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // The provider constructs ReferralMetrics with new, so no @Inject fields inside it are filled
    // here. Being a singleton, it is one instance shared across every injection site, so any state
    // it collects is seen by all of them.
    @Provides @Singleton ReferralMetrics provideReferralMetrics() {
    	return new ReferralMetrics();
    }
    
    // This is one pool for all scheduled work in the graph, created on first request and not shut
    // down by this module. The core size is 6, so at most six scheduled tasks run at once. For
    // example, if seven tasks become due together, six start and the seventh waits for a thread to
    // come free. Long-running tasks on this pool therefore delay the others.
    @Provides @Singleton ScheduledExecutorService provideScheduledExecutor() {
    	// The thread factory comes from ThreadUtils and is given the name ScheduledExecutor. As
    	// the pool creates its threads, they are produced by that factory.
    	return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
    
    // This provider hands out one OkHttpClient with default settings, shared by every class that
    // injects it. The OkHttpClient of this package has setters, so a setting that one user applies
    // to the injected client, such as a timeout, also changes it for every other user.
    @Provides @Singleton OkHttpClient provideHttpClient() {
    	OkHttpClient client = new OkHttpClient();
    	return client;
    }
    
    // This binds the AuthenticationProvider interface to the object the graph supplies for
    // EntitlementService. Classes that ask for the interface and classes that ask for the service
    // work with the entitlement service rather than a separate implementation. With @Singleton,
    // the first resolved EntitlementService is cached for all later AuthenticationProvider
    // requests.
    @Provides @Singleton AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
    	return entitlementService;
    }
    
    // One Jackson JsonFactory is shared by all parsers and generators in the graph. Jackson
    // factories are designed to be reused across threads once configured, which saves creating a
    // new one for every parse. Changing its features after creation affects every user.
    @Provides @Singleton JsonFactory provideJsonFactory() {
    	return new JsonFactory();
    }
    
    // The result depends on SettingsService.getMarketplace at the time the binding is resolved. If
    // it returns Marketplace.GOOGLE, callers get a new GooglePurchasingService; for any other
    // value, this provider returns null. Every injection site of PurchasingService must therefore
    // handle null. The Google service is created with new, so Dagger does not fill its @Inject
    // fields here.
    @Provides @Singleton PurchasingService providePurchasingService(SettingsService settingsService) {
    	return (settingsService.getMarketplace() == Marketplace.GOOGLE) ? new GooglePurchasingService() : null;
    }
}
