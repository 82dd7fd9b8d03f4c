package au.com.nordario.digital.virgindestinations.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser}s.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  /**
   * Resolved in attach; filled into the parser field by injectMembers.
   */
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser", "members/au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Looked up by the JsonFactory key, so a JsonFactory binding must be provided somewhere in the
    // graph or linking fails.
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  /**
   * Adds the binding's member injection dependencies.
   */  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a member dependency because JsonFactory is a field injection, not a constructor
    // argument.
    injectMembersBindings.add(_jsonFactory);
  }

  /**
   * Returns a new, injected instance of {@code au.com.nordario.digital.virgindestinations.utils.ArticlesJsonParser}.
   */  
  @Override
  public ArticlesJsonParser get() {
    ArticlesJsonParser result = new ArticlesJsonParser();
    // The no-arg constructor leaves the JsonFactory field null; members must be injected before
    // the instance is used.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance.
   */  
  @Override
  public void injectMembers(ArticlesJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }

}
