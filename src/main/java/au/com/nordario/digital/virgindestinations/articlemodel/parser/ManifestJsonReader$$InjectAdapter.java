/*
 * Lets Dagger build ManifestJsonReader as a singleton, resolving its ManifestJsonParser dependency
 * by key in attach and assigning it after the no-argument constructor runs.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader> implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
  private Binding<ManifestJsonParser> _manifestJsonParser;

  public ManifestJsonReader$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader", "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader", true, ManifestJsonReader.class);
  }
  @Override
  public void attach(Linker linker) {
    // The key string must equal the provide key that ManifestJsonParser's adapter registers, or
    // linking cannot find the binding.
    _manifestJsonParser = (Binding<ManifestJsonParser>)linker.requestBinding("au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because the parser is assigned to a field, not
    // passed to the constructor.
    injectMembersBindings.add(_manifestJsonParser);
  }
  @Override
  public ManifestJsonReader get() {
    ManifestJsonReader result = new ManifestJsonReader();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ManifestJsonReader object) {
    object._manifestJsonParser = _manifestJsonParser.get();
  }
}
