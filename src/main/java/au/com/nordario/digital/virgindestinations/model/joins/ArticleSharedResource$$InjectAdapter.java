/*
 * Supplies ArticleSharedResource instances to the Dagger 1 object graph and fills the three
 * injected instance fields of existing ones. The linker calls attach first to resolve one binding
 * per dependency. getDependencies then reports those bindings, and only after that can get or
 * injectMembers run, since both read them. The static persistence manager field is set elsewhere.
 */
package au.com.nordario.digital.virgindestinations.model.joins;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource> implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;

  public ArticleSharedResource$$InjectAdapter() {
    // The first key is the one the type is provided under and the second is the members-injection
    // key. false marks it as not a singleton, so each get() builds a new instance.
    super("au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource", "members/au.com.nordario.digital.virgindestinations.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  @Override public void attach(Linker linker) {
    // Bindings are looked up by fully qualified type name, with ArticleSharedResource passed as
    // the type that requires them.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", ArticleSharedResource.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ArticleSharedResource.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", ArticleSharedResource.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set because the no-argument constructor takes no dependencies.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
  }

  @Override public ArticleSharedResource get() {
    // The package-private constructor used here marks the instance as already persisted.
    ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticleSharedResource object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
  }
}
