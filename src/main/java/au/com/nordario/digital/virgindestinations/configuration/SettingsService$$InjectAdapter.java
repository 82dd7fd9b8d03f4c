/*
 * Dagger binding that builds the SettingsService singleton. attach looks up one binding for each
 * of the seven constructor dependencies by its fully qualified type name. getDependencies reports
 * those bindings so the graph can link them, and get passes each binding's instance to the
 * constructor. attach must run before getDependencies or get, because until then the binding
 * fields are null.
 */
package au.com.nordario.digital.virgindestinations.configuration;

import au.com.nordario.digital.virgindestinations.utils.BackdoorUtils;
import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.PreferencesService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * Each field stays null until attach assigns it and is read by getDependencies and get.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag, and the
    // class that requires it; true matches SettingsService being annotated @Singleton.
    super("au.com.nordario.digital.virgindestinations.configuration.SettingsService", "members/au.com.nordario.digital.virgindestinations.configuration.SettingsService", true, SettingsService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name and must match the key its provider
    // is registered under.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, since SettingsService receives everything through its
    // constructor and has no injected fields.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  @Override
  public SettingsService get() {
    // Arguments follow the constructor's parameter order. Constructing SettingsService reads local
    // settings and schedules an endpoint refresh, so each call has side effects.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
