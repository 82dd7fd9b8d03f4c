/*
 * Registers CollectionViewUtils with Dagger's object graph. attach looks up the four collaborator
 * bindings by key, and getDependencies reports them as member-injection dependencies. get builds
 * an instance with the no-argument constructor and then fills its fields through injectMembers.
 * attach must run before get or injectMembers, because both read the binding fields that attach
 * sets.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.search.SearchService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
    implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
  /**
   * These are set by attach and stay null until then, so calling get or injectMembers before
   * attach fails on the first get() call.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SearchService> _searchService;

  public CollectionViewUtils$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key; true marks the
    // binding as a singleton, which matches the @Singleton annotation on the class.
    super("au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils", "members/au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", CollectionViewUtils.class, getClass().getClassLoader());
    _searchService = (Binding<SearchService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.search.SearchService", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into injectMembersBindings and none into getBindings, because the constructor
    // takes no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_searchService);
  }

  @Override
  public CollectionViewUtils get() {
    // Fields are assigned only after construction, so the CollectionViewUtils constructor cannot
    // use any injected collaborator.
    CollectionViewUtils result = new CollectionViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionViewUtils object) {
    // Each get() goes through the collaborator's own binding, so that binding decides whether a
    // shared or a fresh instance is assigned.
    object._entityFactory = _entityFactory.get();
    object._settingsService = _settingsService.get();
    object._operationFactory = _operationFactory.get();
    object._searchService = _searchService.get();
  }
}
