/*
 * Supplies LocalSettingsReader to Dagger through constructor injection: attach resolves a Context
 * binding, and get passes that Context to the constructor.
 */
package au.com.nordario.digital.virgindestinations.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.configuration.LocalSettingsReader", "members/au.com.nordario.digital.virgindestinations.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes into getBindings rather than injectMembersBindings because it is needed to
    // construct the object. The class has no injected fields, so this adapter implements no
    // MembersInjector.
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }
}
