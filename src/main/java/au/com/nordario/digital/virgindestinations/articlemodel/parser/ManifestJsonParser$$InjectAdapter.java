/*
 * Lets Dagger build ManifestJsonParser as a singleton: attach looks up the JsonFactory binding,
 * get constructs the parser, and injectMembers fills its package-visible _jsonFactory field.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser> implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ManifestJsonParser$$InjectAdapter() {
    // Passes the provide key, the members key, true for singleton scope, and the class that
    // requires this binding.
    super("au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonParser", "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonParser", true, ManifestJsonParser.class);
  }
  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>)linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_jsonFactory);
  }
  @Override
  public ManifestJsonParser get() {
    ManifestJsonParser result = new ManifestJsonParser();
    // attach must have run before this, or _jsonFactory is still null and injectMembers throws
    // NullPointerException.
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ManifestJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
