/*
 * Supplies ConfigurationParser instances to Dagger's object graph. attach first resolves the
 * member-injection binding for BaseXmlParser; get then builds a parser with its no-argument
 * constructor and hands it to that binding. ConfigurationParser declares no injected fields of its
 * own, so all member injection runs through the supertype binding.
 */
package au.com.nordario.digital.virgindestinations.configuration;

import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.configuration.ConfigurationParser", "members/au.com.nordario.digital.virgindestinations.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // The "members/" key asks for the binding that injects BaseXmlParser's fields, not for a
    // provider of new BaseXmlParser instances.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }
}
