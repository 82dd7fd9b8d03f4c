/*
 * Supplies the ten injected fields of a CardView through Dagger's Binding and MembersInjector
 * contracts. The constructor registers only the members key for CardView, so this adapter fills an
 * existing view's fields and never builds one. attach asks the Linker for one binding per
 * dependency type, keyed by the type's fully qualified class name. getDependencies reports those
 * same bindings to the graph, and injectMembers copies each binding's current value into the
 * matching package-visible field. attach must run before getDependencies or injectMembers, because
 * until then every binding field is null.
 */
package au.com.nordario.digital.virgindestinations.browseview.view;

import au.com.nordario.digital.virgindestinations.analytics.ArticleEvents;
import au.com.nordario.digital.virgindestinations.analytics.BannerEvents;
import au.com.nordario.digital.virgindestinations.analytics.CollectionEvents;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager;
import au.com.nordario.digital.virgindestinations.utils.FontUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Holds one Binding per injected CardView field. Each binding is written only by attach and then
 * read by getDependencies and injectMembers.
 */
public final class CardView$$InjectAdapter extends Binding<CardView> implements MembersInjector<CardView> {
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<FontUtils> _fontUtils;
  private Binding<PrefetchManager> _prefetchManager;
  private Binding<ApplicationDownloadManager> _downloadManager;

  /**
   * The null provider key leaves only members injection available. The false flag marks the
   * binding as not a singleton, and CardView.class is the type the bindings serve.
   */
  public CardView$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.browseview.view.CardView", false, CardView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes the dependency's class name as its key, CardView as the requesting
    // class, and this adapter's class loader for lookup. The casts are unchecked because
    // requestBinding returns a binding of unknown type.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", CardView.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", CardView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", CardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", CardView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.CollectionEvents", CardView.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.ArticleEvents", CardView.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("au.com.nordario.digital.virgindestinations.analytics.BannerEvents", CardView.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FontUtils", CardView.class, getClass().getClassLoader());
    _prefetchManager = (Binding<PrefetchManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager", CardView.class, getClass().getClassLoader());
    _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager", CardView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into injectMembersBindings and none into getBindings, because CardView
    // receives them as fields rather than as constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_prefetchManager);
    injectMembersBindings.add(_downloadManager);
  }

  @Override
  public void injectMembers(CardView object) {
    // get() is called on every injection, so each CardView receives whatever instance the binding
    // yields at that moment. The dependency's own scope decides whether two cards share one
    // instance.
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._fontUtils = _fontUtils.get();
    object._prefetchManager = _prefetchManager.get();
    object._downloadManager = _downloadManager.get();
  }

}
