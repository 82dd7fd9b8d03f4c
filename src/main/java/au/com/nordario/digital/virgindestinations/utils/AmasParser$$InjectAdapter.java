/*
 * Supplies AmasParser by field injection: attach() resolves the JsonFactory and EntityFactory
 * bindings, get() runs the empty constructor, and injectMembers() copies both instances into the
 * parser's fields. JsonFactory is requested under its own library class name, so the object graph
 * must bind that type directly.
 */
package au.com.nordario.digital.virgindestinations.utils;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AmasParser$$InjectAdapter extends Binding<AmasParser> implements MembersInjector<AmasParser>, Provider<AmasParser> {
  private Binding<JsonFactory> _jsonFactory;
  private Binding<EntityFactory> _entityFactory;

  public AmasParser$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.utils.AmasParser", "members/au.com.nordario.digital.virgindestinations.utils.AmasParser", true, AmasParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", AmasParser.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", AmasParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed only as members-injection dependencies because AmasParser takes them through
    // fields, which leaves the constructor argument set empty.
    injectMembersBindings.add(_jsonFactory);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public AmasParser get() {
    AmasParser result = new AmasParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AmasParser object) {
    object._jsonFactory = _jsonFactory.get();
    // Neither factory is used until a parse method runs, so setting them right after construction
    // is enough.
    object._entityFactory = _entityFactory.get();
  }
}
