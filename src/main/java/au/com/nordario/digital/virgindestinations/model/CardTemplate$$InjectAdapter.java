/*
 * Dagger binding that creates CardTemplate objects and fills their injected fields. attach must
 * run first: it asks the linker for the parser binding and for Entity's members binding, and
 * getDependencies reports both as field dependencies. get builds with the no-argument constructor
 * and then runs injectMembers, which sets _entityParser and hands the object to the Entity binding
 * so superclass fields are injected too.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate> implements MembersInjector<CardTemplate>, Provider<CardTemplate> 
{
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<Entity> supertype;

  public CardTemplate$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each call to get returns a new
    // CardTemplate.
    super("au.com.nordario.digital.virgindestinations.model.CardTemplate", "members/au.com.nordario.digital.virgindestinations.model.CardTemplate", false, CardTemplate.class);
  }

  @SuppressWarnings("unchecked")
@Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser", CardTemplate.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.Entity", CardTemplate.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CardTemplate get() {
    CardTemplate result = new CardTemplate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CardTemplate object) {
    object._entityParser = _entityParser.get();
    supertype.injectMembers(object);
  }

}
