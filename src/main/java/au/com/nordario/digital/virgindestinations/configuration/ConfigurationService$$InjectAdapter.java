/*
 * Builds ConfigurationService objects for Dagger: get constructs one with the no-argument
 * constructor, then fills its three fields (configuration parser, shared-preferences factory, HTTP
 * helper) from bindings that attach resolves. attach must run before get or injectMembers, because
 * the binding fields are null until then. getDependencies lists all three as member-injection
 * dependencies because they are set after construction rather than passed to the constructor.
 */
package au.com.nordario.digital.virgindestinations.configuration;

import au.com.nordario.digital.virgindestinations.utils.HttpUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.configuration.ConfigurationService", "members/au.com.nordario.digital.virgindestinations.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a plain class name without the "members/" prefix, so the field gets an instance
    // from that type's own provider binding.
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // These assignments write straight into ConfigurationService's fields, which is why those
    // fields are package-visible rather than private.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }
}
