/*
 * Registers ApplicationModule with Dagger 1's object graph. The adapter declares which classes may
 * be injected through the module and which classes receive static injection, and contributes one
 * string-keyed ProvidesBinding per provider method. When a graph is built, Dagger obtains the
 * module, calls getBindings, then links each binding; attach asks the Linker for dependencies and
 * must run before get. Each nested adapter's get forwards to the matching ApplicationModule
 * method, passing resolved dependency values. All fourteen adapters hold the same module instance,
 * so anything that instance keeps is common to every object they provide.
 */
package au.com.nordario.digital.virgindestinations;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics;
import au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider;
import au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils;
import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinNotificationService;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.content.overlays.AnimatorSetFactory;
import au.com.nordario.digital.virgindestinations.entitlement.Entitlement;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.Article;
import au.com.nordario.digital.virgindestinations.model.Banner;
import au.com.nordario.digital.virgindestinations.model.CardMatrix;
import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.Collection;
import au.com.nordario.digital.virgindestinations.model.CollectionChunks;
import au.com.nordario.digital.virgindestinations.model.ContentElement;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.FilteredCollectionData;
import au.com.nordario.digital.virgindestinations.model.Layout;
import au.com.nordario.digital.virgindestinations.model.PagedChunk;
import au.com.nordario.digital.virgindestinations.model.Publication;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.Tile;
import au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource;
import au.com.nordario.digital.virgindestinations.model.joins.CollectionElement;
import au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate;
import au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference;
import au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount;
import au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication;
import au.com.nordario.digital.virgindestinations.pdf.MuPdfLibrary;
import au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper;
import au.com.nordario.digital.virgindestinations.preflightview.PreflightModel;
import au.com.nordario.digital.virgindestinations.proofing.ProofingService;
import au.com.nordario.digital.virgindestinations.purchasing.PurchasingService;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingArrayList;
import au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap;
import au.com.nordario.digital.virgindestinations.utils.UriUtils;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.ModuleAdapter} for {@link ApplicationModule} that also provides the
 * Application object.
 */
@SuppressWarnings("ALL")
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Entry-point list handed to ModuleAdapter. Each string is a Dagger 1 members-injection key: the
   * "members/" prefix, then the class's binary name, with "$" separating nested classes as in
   * OverlayActionTasks$OpenLinkActionTask. Validation treats these as roots. Calling
   * ObjectGraph.inject on an instance whose class key is absent here fails with an error telling
   * the caller to add it to a module's injects. A newly injected class therefore needs its key
   * added, spelled exactly as its binary name.
   */
  private static final String[] INJECTS = {
      "members/au.com.nordario.digital.virgindestinations.utils.ActivityLifecycleService",
      "members/au.com.nordario.digital.virgindestinations.utils.AlertUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.AmasParser",
      "members/au.com.nordario.digital.virgindestinations.analytics.AnalyticsAppEvents",
      "members/au.com.nordario.digital.virgindestinations.analytics.AnalyticsTracker",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager",
      "members/au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper",
      "members/au.com.nordario.digital.virgindestinations.model.Article",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleAndOverlaysXmlDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleAndOverlaysXmlParseOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationBucket",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationList",
      "members/au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleSharedResourcesDownloadOperationList",
      "members/au.com.nordario.digital.virgindestinations.analytics.ArticleEvents",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperation",
      "members/au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser",
      "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleManifestXmlReader",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticlePreDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.purge.ArticlePurgeOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateAndDownloadOperationList",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateOperationList",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewController",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils",
      "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader",
      "members/au.com.nordario.digital.virgindestinations.content.AssetView",
      "members/au.com.nordario.digital.virgindestinations.auth.NativeAuthenticationFragment",
      "members/au.com.nordario.digital.virgindestinations.auth.AuthenticationHandler",
      "members/au.com.nordario.digital.virgindestinations.auth.AuthenticationHandlerFactory",
      "members/au.com.nordario.digital.virgindestinations.auth.AuthProgressDialogFactory",
      "members/au.com.nordario.digital.virgindestinations.utils.BackdoorUtils",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.BackgroundAudioService",
      "members/au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
      "members/au.com.nordario.digital.virgindestinations.model.Banner",
      "members/au.com.nordario.digital.virgindestinations.analytics.BannerEvents",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.BindingsFactory",
      "members/au.com.nordario.digital.virgindestinations.image.BitmapFactory",
      "members/au.com.nordario.digital.virgindestinations.image.BitmapPool",
      "members/au.com.nordario.digital.virgindestinations.utils.BitmapUtils",
      "members/au.com.nordario.digital.virgindestinations.browseview.view.BrowseView",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.BrowseViewController",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionBrowsePageOperation",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.ButtonOverlayView",
      "members/au.com.nordario.digital.virgindestinations.model.CardTemplate",
      "members/au.com.nordario.digital.virgindestinations.browseview.view.CardView",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.ClearPinFlagsOperation",
      "members/au.com.nordario.digital.virgindestinations.model.Collection",
      "members/au.com.nordario.digital.virgindestinations.collectionview.CollectionActivity",
      "members/au.com.nordario.digital.virgindestinations.model.CollectionChunks",
      "members/au.com.nordario.digital.virgindestinations.operation.helpers.CollectionDependencyHelper",
      "members/au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager",
      "members/au.com.nordario.digital.virgindestinations.model.joins.CollectionElement",
      "members/au.com.nordario.digital.virgindestinations.operation.collection.CollectionElementsDownloadOperationBucket",
      "members/au.com.nordario.digital.virgindestinations.analytics.CollectionEvents",
      "members/au.com.nordario.digital.virgindestinations.collectionview.CollectionFragment",
      "members/au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadElementsOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.collection.CollectionLoadMoreElementsOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.update.CollectionUpdateCheckOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.update.CollectionVisibilityCheckOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.purge.CollectionPurgeOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.refresh.CollectionRefreshOperation",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils",
      "members/au.com.nordario.digital.virgindestinations.model.ContentElement",
      "members/au.com.nordario.digital.virgindestinations.content.ContentFactory",
      "members/au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory",
      "members/au.com.nordario.digital.virgindestinations.extensibility.context.CQMContext",
      "members/au.com.nordario.digital.virgindestinations.extensibility.user.CQMUser",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SetArticleSharedResourcesOperation",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.CrossfadeOverlayView",
      "members/au.com.nordario.digital.virgindestinations.content.CrossfadeView",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoControls",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoView",
      "members/au.com.nordario.digital.virgindestinations.utils.DatabaseUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.DeviceUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.DownloadAndParseArticlesJsonOperation",
      "members/au.com.nordario.digital.virgindestinations.glide.DpsContentElementFetcher",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory",
      "members/au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager",
      "members/au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnable",
      "members/au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnableFactory",
      "members/au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector",
      "members/au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureListener",
      "members/com.bumptech.glide.load.data.DpsHttpUrlConnectionFactory",
      "members/au.com.nordario.digital.virgindestinations.glide.DpsOkHttpFetcher",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsPluginJSInterceptor",
      "members/au.com.nordario.digital.virgindestinations.utils.performance.DpsRunnable",
      "members/au.com.nordario.digital.virgindestinations.glide.DpsSafeKeyGenerator",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsSystemWebView",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsSystemWebViewClient",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsWebViewGestureListener",
      "members/au.com.nordario.digital.virgindestinations.webview.DpsWebViewJavascriptInterface",
      "members/au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerItemHolder",
      "members/au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerView",
      "members/au.com.nordario.digital.virgindestinations.entitlement.Entitlement",
      "members/au.com.nordario.digital.virgindestinations.entitlement.EntitlementParser",
      "members/au.com.nordario.digital.virgindestinations.entitlement.EntitlementService",
      "members/au.com.nordario.digital.virgindestinations.model.Entity",
      "members/au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser",
      "members/au.com.nordario.digital.virgindestinations.model.factory.EntityFactory",
      "members/au.com.nordario.digital.virgindestinations.operation.refresh.EntityRefreshOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.update.EntityUpdateCheckOperation",
      "members/au.com.nordario.digital.virgindestinations.utils.ExtensibilityUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler",
      "members/au.com.nordario.digital.virgindestinations.utils.FileUtils",
      "members/au.com.nordario.digital.virgindestinations.model.FilteredCollection",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.FixedLayoutArticleContentViewController",
      "members/au.com.nordario.digital.virgindestinations.utils.ExceptionUtils",
      "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.FolioXmlReader",
      "members/au.com.nordario.digital.virgindestinations.utils.FontUtils",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.FullscreenCustomVideoControls",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.FullscreenVideoActivity",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.HtmlArticleContentViewController",
      "members/au.com.nordario.digital.virgindestinations.content.HtmlAssetView",
      "members/au.com.nordario.digital.virgindestinations.utils.HttpUtils",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.ImageOverlayView",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.ImagePanOverlayView",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.ImageSequenceOverlayView",
      "members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserClient",
      "members/au.com.nordario.digital.virgindestinations.webview.InAppBrowserFragment",
      "members/au.com.nordario.digital.virgindestinations.collectionview.view.InvalidateLifecycleButton",
      "members/au.com.nordario.digital.virgindestinations.webview.JavascriptEventToViewerGesture",
      "members/au.com.nordario.digital.virgindestinations.webview.JupiterHtmlContract",
      "members/au.com.nordario.digital.virgindestinations.model.Layout",
      "members/au.com.nordario.digital.virgindestinations.model.joins.LayoutCardTemplate",
      "members/au.com.nordario.digital.virgindestinations.operation.refresh.LayoutRefreshOperation",
      "members/au.com.nordario.digital.virgindestinations.logging.LoggingService",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader",
      "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonParser",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ManifestJsonParseOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlParseOperation",
      "members/au.com.nordario.digital.virgindestinations.model.preflight.MasterAccount",
      "members/au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager",
      "members/au.com.nordario.digital.virgindestinations.utils.MediaUtils",
      "members/au.com.nordario.digital.virgindestinations.content.MemoryManager",
      "members/au.com.nordario.digital.virgindestinations.collectionview.paywall.MeteringDwellManager",
      "members/au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.MultiStateOverlayView",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController",
      "members/au.com.nordario.digital.virgindestinations.utils.concurrent.NetworkExecutor",
      "members/au.com.nordario.digital.virgindestinations.utils.NetworkUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.NotificationHelper",
      "members/au.com.nordario.digital.virgindestinations.operation.OperationFactory",
      "members/au.com.nordario.digital.virgindestinations.operation.OperationManager",
      "members/au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressBar",
      "members/au.com.nordario.digital.virgindestinations.collectionview.view.OperationProgressWheel",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayBindingActionService",
      "members/au.com.nordario.digital.virgindestinations.analytics.OverlayTracker",
      "members/au.com.nordario.digital.virgindestinations.model.PagedChunk",
      "members/au.com.nordario.digital.virgindestinations.collectionview.paywall.PaywallDialogFragment",
      "members/au.com.nordario.digital.virgindestinations.pdf.PdfManager",
      "members/au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager",
      "members/au.com.nordario.digital.virgindestinations.persistence.PersistenceManager",
      "members/au.com.nordario.digital.virgindestinations.operation.PersistenceUtils",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionArticlesOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionPagedChunksOperation",
      "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinCollectionDialogFragment",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionOperationList",
      "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager",
      "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinNotificationService",
      "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils",
      "members/au.com.nordario.digital.virgindestinations.utils.PreferencesService",
      "members/au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchCardOperationList",
      "members/au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightLoginActivity",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightDrawerActivity",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightModel",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightProfileActivity",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightProjectsAdapter",
      "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightProjectsFragment",
      "members/au.com.nordario.digital.virgindestinations.model.preflight.PreflightPublication",
      "members/au.com.nordario.digital.virgindestinations.proofing.ProofingService",
      "members/au.com.nordario.digital.virgindestinations.proofing.ProofingUtils",
      "members/au.com.nordario.digital.virgindestinations.model.Publication",
      "members/au.com.nordario.digital.virgindestinations.operation.update.PublicationUpdateCheckOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.PurchaseOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager",
      "members/au.com.nordario.digital.virgindestinations.operation.RefreshEntitlementsOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.RefreshOffersOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.RefreshProductIdsOperation",
      "members/au.com.nordario.digital.virgindestinations.content.RendererFactory",
      "members/au.com.nordario.digital.virgindestinations.model.FilteredCollectionData",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.ScrollableFrameOverlayView",
      "members/au.com.nordario.digital.virgindestinations.utils.factories.ScrollerFactory",
      "members/au.com.nordario.digital.virgindestinations.content.ScrollView2D",
      "members/au.com.nordario.digital.virgindestinations.placeholder.SdcardBrowserFragment",
      "members/au.com.nordario.digital.virgindestinations.operation.refresh.SearchRefreshOperation",
      "members/au.com.nordario.digital.virgindestinations.search.SearchService",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.SetPinInProgressOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.SetPinnedWithErrorOperation",
      "members/au.com.nordario.digital.virgindestinations.library.settings.SettingsActivity",
      "members/au.com.nordario.digital.virgindestinations.library.settings.SettingsFragment",
      "members/au.com.nordario.digital.virgindestinations.configuration.SettingsService",
      "members/au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory",
      "members/au.com.nordario.digital.virgindestinations.model.SharedResource",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourceJsonParseOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourcesDownloadOperationBucket",
      "members/au.com.nordario.digital.virgindestinations.operation.article.SharedResourceDownloadOperationList",
      "members/au.com.nordario.digital.virgindestinations.operation.purge.SharedResourcePurgeOperation",
      "members/au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils",
      "members/au.com.nordario.digital.virgindestinations.signal.SignalFactory",
      "members/au.com.nordario.digital.virgindestinations.operation.SignInOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.SignOutOperation",
      "members/au.com.nordario.digital.virgindestinations.socialshare.SocialShareService",
      "members/au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView",
      "members/au.com.nordario.digital.virgindestinations.utils.StorageLocation",
      "members/au.com.nordario.digital.virgindestinations.utils.StorageLocationFactory",
      "members/au.com.nordario.digital.virgindestinations.library.settings.StorageSelectorFragment",
      "members/au.com.nordario.digital.virgindestinations.utils.StorageUtils",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.SlideshowAnimator",
      "members/au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory",
      "members/au.com.nordario.digital.virgindestinations.placeholder.TestDpsDownloadTaskFragment",
      "members/au.com.nordario.digital.virgindestinations.placeholder.TestSettingsFragment",
      "members/au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
      "members/au.com.nordario.digital.virgindestinations.model.Tile",
      "members/au.com.nordario.digital.virgindestinations.operation.article.TileDownloadOperation",
      "members/au.com.nordario.digital.virgindestinations.operation.article.TileSetDownloadedOperation",
      "members/au.com.nordario.digital.virgindestinations.utils.TimeUtils",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.UpdatePinnedCollectionOperationList",
      "members/au.com.nordario.digital.virgindestinations.operation.pinning.UnpinCollectionOperation",
      "members/au.com.nordario.digital.virgindestinations.model.joins.UnversionedReference",
      "members/au.com.nordario.digital.virgindestinations.operation.purge.UpdateAccessedTimeOperation",
      "members/au.com.nordario.digital.virgindestinations.browseview.view.UpdatePill",
      "members/au.com.nordario.digital.virgindestinations.persistence.UpgradeHelper",
      "members/au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes",
      "members/au.com.nordario.digital.virgindestinations.analytics.VideoOverlayTracker",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.VideoOverlayView",
      "members/au.com.nordario.digital.virgindestinations.collectionview.model.VideoOverlayViewModel",
      "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory",
      "members/au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory",
      "members/au.com.nordario.digital.virgindestinations.auth.WebViewAuthenticationFragment",
      "members/au.com.nordario.digital.virgindestinations.content.overlays.web.WebOverlayView",
      "members/au.com.nordario.digital.virgindestinations.web.WebViewUtils",
  };

  /**
   * Classes whose static fields are filled when ObjectGraph.injectStatics is called on a graph
   * containing this module. Listing a class does nothing until that call is made, so static fields
   * read before it keep their default values. The thirty entries are processed together during
   * that call. An unresolved static dependency in any of them surfaces from graph validation
   * rather than at field access.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
      ARApp.class,
      Article.class,
      ArticleSharedResource.class,
      Banner.class,
      CardMatrix.class,
      CardTemplate.class,
      Collection.class,
      CollectionChunks.class,
      CollectionElement.class,
      CollectionViewUtils.class,
      ContentElement.class,
      DistilledCardTemplate.class,
      Entitlement.class,
      Layout.class,
      LayoutCardTemplate.class,
      MasterAccount.class,
      MuPdfLibrary.class,
      PagedChunk.class,
      PinNotificationService.class,
      PreflightPublication.class,
      PreflightModel.class,
      ProofingService.class,
      Publication.class,
      FilteredCollectionData.class,
      SharedResource.class,
      SignalingHashMap.class,
      SignalingArrayList.class,
      Tile.class,
      UnversionedReference.class,
      UriUtils.class,
  };

  private static final Class<?>[] INCLUDES = {
  };

  /**
   * Dagger 1 finds this adapter by appending "$$ModuleAdapter" to the module's class name and
   * invoking this no-arg constructor. Renaming either class without the other breaks that lookup.
   */
  public ApplicationModule$$ModuleAdapter() {
    // Arguments in order: module class, injects, static injections, and overrides set to false, so
    // a key also bound by another non-overriding module is a conflict. Then come includes and
    // complete set to true, so validation requires every requested dependency to resolve. Last is
    // library set to true, so provider methods that no entry point uses are not reported as
    // unused.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Used when ApplicationModule is reached by class, for instance through another module's
   * includes, rather than passed to the graph as an instance. ApplicationModule therefore needs an
   * accessible no-arg constructor, and the instance made here starts in whatever state that
   * constructor leaves.
   */
  @Override public ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Registers each provider under the key dependents use to find it: the fully qualified type name
   * with no qualifier. A key requested elsewhere must match one of these strings exactly. That is
   * how the "android.content.Context" request from ProvidesApplicationOpenHelperProvidesAdapter
   * ends up at ProvideContextProvidesAdapter. Bindings are looked up by key, so the order of these
   * calls does not affect resolution.
   */
  @Override
  public void getBindings(BindingsGroup bindings, ApplicationModule module) {
    // Application and MainApplication are two separate keys. Dagger 1 does not bind a subtype
    // under its supertype's key, so a class asking for Application is served only by this adapter.
    // Both are unscoped, so each request calls the module again.
    bindings.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    // Context is unscoped, so every injection point or dependent binding that asks for Context
    // triggers a new call to provideContext.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Registering dagger.ObjectGraph as a key lets injected classes receive the graph and resolve
    // more objects from it on demand.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    // Resources is the last unscoped key; it is re-fetched from the module on every request.
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // From here to the end of this method every key is a singleton binding, since each adapter
    // passes true as the second constructor argument. The Linker caches the first value, so the
    // module method behind each key runs once per graph.
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    // Being a singleton, one ScheduledExecutorService instance is shared by every class that
    // injects it.
    bindings.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    // One OkHttpClient instance is shared by every consumer in the graph, so settings applied to
    // it by one consumer are seen by all.
    bindings.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * Builds PurchasingService from a resolved SettingsService; the only dependency-bearing adapters
   * are this one, the AuthenticationProvider one and the ApplicationOpenHelper one.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService>
      implements Provider<PurchasingService> {
    /**
     * The shared module whose providePurchasingService does the construction.
     */
    private final ApplicationModule module;
    /**
     * Null until attach runs; the Linker may hand back a binding not yet linked itself, which is
     * why it is read only inside get, after linking completes.
     */
    private Binding<SettingsService> settingsService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // ProvidesBinding arguments are the key, the singleton flag, the declaring module's class
      // name and the provider method name; the last two identify this binding in Dagger's
      // diagnostics.
      super("au.com.nordario.digital.virgindestinations.purchasing.PurchasingService", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Marks the binding as library so full-graph validation does not complain if nothing
      // consumes PurchasingService.
      setLibrary(true);
    }

    /**
     * Called by the Linker while linking. ApplicationModule is passed as the requiring class, so a
     * missing SettingsService is reported against this module. The class loader lets the Linker
     * create a just-in-time binding for SettingsService from the same loader as this adapter.
     */
    @Override
    public void attach(Linker linker) {
      // The cast is unchecked and holds because the key names SettingsService; the class-wide
      // @SuppressWarnings silences the warning.
      settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Reports SettingsService as a direct provision dependency so validation can check
     * completeness and detect cycles. injectMembersBindings is left untouched because this binding
     * injects no members into its result.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    /**
     * Example: the first request calls settingsService.get() and passes the value to
     * providePurchasingService. The returned object is cached under the singleton flag, so a
     * second request returns the same PurchasingService without calling either method again.
     */
    @Override
    public PurchasingService get() {
      // If attach never ran, settingsService is null and this throws NullPointerException, so
      // values must be obtained through a linked graph and never by calling get on a bare adapter.
      return module.providePurchasingService(settingsService.get());
    }
  }

  /**
   * JsonFactory has no dependencies, so the inherited attach and getDependencies, which do
   * nothing, are kept.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory>
      implements Provider<JsonFactory> {
    /**
     * Shared module instance; provideJsonFactory is called on it.
     */
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one JsonFactory is created and handed to every consumer.
      super("com.fasterxml.jackson.core.JsonFactory", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideJsonFactory");
      this.module = module;
      // Library flag, as in the other adapters: an unused JsonFactory binding is not an error.
      setLibrary(true);
    }

    /**
     * Runs at most once per graph because of the singleton wrapper the Linker places around this
     * binding.
     */
    @Override
    public JsonFactory get() {
      return module.provideJsonFactory();
    }
  }

  /**
   * Builds AuthenticationProvider from EntitlementService, with the same attach-before-get order
   * as the PurchasingService adapter.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    /**
     * Shared module instance; provideAuthenticationProvider is called on it.
     */
    private final ApplicationModule module;
    /**
     * Null until attach; filled by the Linker with the EntitlementService binding.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one AuthenticationProvider per graph.
      super("au.com.nordario.digital.virgindestinations.auth.AuthenticationProvider", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // If EntitlementService has neither a provides binding in the graph nor an @Inject
      // constructor, linking fails and names ApplicationModule as the requirer.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reported so validation sees EntitlementService as a dependency of AuthenticationProvider;
      // a cycle back to AuthenticationProvider would be flagged there.
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves EntitlementService first, then hands it to the module; with the singleton flag
      // this happens on the first request only.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * OkHttpClient needs nothing from the graph, so no attach or getDependencies override is needed.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient>
      implements Provider<OkHttpClient> {
    /**
     * Shared module instance; provideHttpClient is called on it.
     */
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one OkHttpClient for the whole graph.
      super("com.squareup.okhttp.OkHttpClient", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public OkHttpClient get() {
      // Called once; later requests get the cached client.
      return module.provideHttpClient();
    }
  }

  /**
   * ScheduledExecutorService has no graph dependencies and is provided straight from the module.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService>
      implements Provider<ScheduledExecutorService> {
    /**
     * Shared module instance; provideScheduledExecutor is called on it.
     */
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // With the flag true the executor object is shared. Were it false, each request would call
      // provideScheduledExecutor again and consumers would no longer share one executor.
      super("java.util.concurrent.ScheduledExecutorService", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // Runs only on the first request for this key.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * ReferralMetrics has no graph dependencies.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics>
      implements Provider<ReferralMetrics> {
    /**
     * Shared module instance; provideReferralMetrics is called on it.
     */
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: every consumer sees the same ReferralMetrics object.
      super("au.com.nordario.digital.virgindestinations.analytics.metrics.ReferralMetrics", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      // Called once per graph.
      return module.provideReferralMetrics();
    }
  }

  /**
   * ConnectivityManager has no graph dependencies, so the base class's empty linking hooks are
   * kept.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    /**
     * Shared module instance; provideConnectivityManager is called on it.
     */
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: the module is asked for ConnectivityManager only once.
      super("android.net.ConnectivityManager", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Later requests receive the cached ConnectivityManager.
      return module.provideConnectivityManager();
    }
  }

  /**
   * AnimatorSetFactory has no graph dependencies.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory>
      implements Provider<AnimatorSetFactory> {
    /**
     * Shared module instance; provideAnimatorSetFactory is called on it.
     */
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one factory object shared by all overlay code that injects it.
      super("au.com.nordario.digital.virgindestinations.content.overlays.AnimatorSetFactory", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      // Called on the first request only.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Builds ApplicationOpenHelper from a Context that is resolved within this same module.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper>
      implements Provider<ApplicationOpenHelper> {
    /**
     * Shared module instance; providesApplicationOpenHelper is called on it.
     */
    private final ApplicationModule module;
    /**
     * Null until attach; holds the binding for the "android.content.Context" key.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // Singleton flag true: one ApplicationOpenHelper per graph, whatever number of classes
      // inject it.
      super("au.com.nordario.digital.virgindestinations.persistence.ApplicationOpenHelper", true, "au.com.nordario.digital.virgindestinations.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The key matches the Context binding contributed in getBindings, so this resolves to
      // ProvideContextProvidesAdapter rather than a just-in-time binding.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares the Context dependency for validation; without it the graph check would not see
      // that ApplicationOpenHelper needs Context.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Example: the first request runs appContext.get(), which calls provideContext, and passes
      // that Context to providesApplicationOpenHelper. The helper is then cached, so
      // provideContext is not called again on behalf of this key even though Context itself is
      // unscoped.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Resources has no graph dependencies and is unscoped.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    /**
     * Shared module instance; provideResources is called on it.
     */
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: every request for Resources calls provideResources again, and no
      // value is cached.
      super("android.content.res.Resources", false, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Runs on each injection of Resources.
      return module.provideResources();
    }
  }

  /**
   * Supplies the graph itself under the dagger.ObjectGraph key.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph>
      implements Provider<ObjectGraph> {
    /**
     * Shared module instance; provideGraph is called on it.
     */
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: the module is asked for the graph on every request.
      super("dagger.ObjectGraph", false, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Whatever provideGraph returns is handed over directly, with no caching by this adapter.
      return module.provideGraph();
    }
  }

  /**
   * Supplies Context, the value also consumed by the ApplicationOpenHelper adapter.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    /**
     * Shared module instance; provideContext is called on it.
     */
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: each request, including the one made while building
      // ApplicationOpenHelper, calls provideContext again.
      super("android.content.Context", false, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Runs once per request for Context.
      return module.provideContext();
    }
  }

  /**
   * Supplies MainApplication under its own key, separate from Application.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication>
      implements Provider<MainApplication> {
    /**
     * Shared module instance; provideMainApplication is called on it.
     */
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: provideMainApplication runs on each request.
      super("au.com.nordario.digital.virgindestinations.MainApplication", false, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      // Returned without caching.
      return module.provideMainApplication();
    }
  }

  /**
   * Supplies Application under the "android.app.Application" key.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application>
      implements Provider<Application> {
    /**
     * Shared module instance; provideApplication is called on it.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Singleton flag false: provideApplication runs each time Application is requested.
      super("android.app.Application", false, "au.com.nordario.digital.virgindestinations.ApplicationModule", "provideApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Returned without caching; a class asking for MainApplication instead is served by the
      // adapter above.
      return module.provideApplication();
    }
  }
}
