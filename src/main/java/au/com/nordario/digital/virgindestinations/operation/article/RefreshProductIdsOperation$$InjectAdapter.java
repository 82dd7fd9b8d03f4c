/*
 * Supplies field injection for RefreshProductIdsOperation through Dagger's Binding and
 * MembersInjector contracts. attach requests bindings for SettingsService, HttpUtils and
 * LoggingService, plus the members binding of Operation. getDependencies lists all four as
 * members-injection dependencies. injectMembers fills the three fields from their bindings, then
 * passes the object to the Operation binding so inherited members are filled too. attach has to
 * run first, because every binding field stays null until it does.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Factory-Injector class for framework dependency injection.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation> implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // The members/ key and false flag describe a binding that injects into instances built
    // elsewhere; this class does not override get.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    // Operation is requested by its members/ key, so only its injectable members are handled here,
    // not its construction.
    supertype = (Binding<Operation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because none of these bindings is needed to build the operation,
    // only to fill its fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    // The subclass's own fields are set before the superclass members are injected.
    supertype.injectMembers(object);
  }

}
