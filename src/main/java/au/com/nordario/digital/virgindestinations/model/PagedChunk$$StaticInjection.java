/*
 * Fills PagedChunk's six static service fields from Dagger bindings. attach looks up each binding
 * in the linker by the fully qualified name of the field's type, with PagedChunk as the requesting
 * class. inject then copies each binding's value into the matching static field. attach must run
 * before inject, because inject dereferences the bindings that attach stores. inject must also
 * have run before any PagedChunk is constructed, because a PagedChunk instance field initializer
 * calls the static SignalFactory.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.persistence.PersistenceManager;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PagedChunk$$StaticInjection extends StaticInjection {
  /**
   * Each binding field stays null until attach runs.
   */
  private Binding<ExceptionUtils> _exceptionUtils;

  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public PagedChunk$$StaticInjection() {
  }

  /**
   * The casts are unchecked because generics are erased, so a binding of the wrong type would only
   * fail with a ClassCastException when inject assigns its value.
   */
  @SuppressWarnings("unchecked") // Casting is done safely via dagger request binding 
  @Override public void attach(Linker linker) {
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExceptionUtils",  PagedChunk.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils",  PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  /**
   * The assigned statics are shared by every PagedChunk, so calling inject again replaces the
   * services for all instances, including ones already built.
   */
  @Override public void inject() {
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
