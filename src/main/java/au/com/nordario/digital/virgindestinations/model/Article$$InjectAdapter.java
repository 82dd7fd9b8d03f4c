/*
 * Lets Dagger build and fill Article objects. attach asks the Linker for bindings of the three
 * injected collaborators and for the members binding of ContentElement, and getDependencies
 * reports those same bindings. injectMembers copies each resolved value into Article's fields,
 * then passes the same object to the ContentElement binding. get creates an Article through its
 * no-argument constructor and injects it, so attach must have run before get or injectMembers is
 * called.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a type's dependencies. These are used by Dagger internally to resolve
 * an object graph.
 */
public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ContentElement> supertype;

  @SuppressWarnings("unchecked")
  public Article$$InjectAdapter() {
    // The first key names the provided Article and the second its members-only key; false marks
    // the binding as not a singleton, which fits get building a new Article on every call.
    super("au.com.nordario.digital.virgindestinations.model.Article", "members/au.com.nordario.digital.virgindestinations.model.Article", false, Article.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", Article.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", Article.class, getClass().getClassLoader());
    // ContentElement is requested by its members key, so only field injection on the superclass is
    // needed here, not a way to construct it.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.ContentElement", Article.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Article get() {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Article object) {
    object._entityParser = _entityParser.get();
    object._signalFactory = _signalFactory.get();
    object._fileUtils = _fileUtils.get();
    // Superclass fields are injected after Article's own fields, through the ContentElement
    // members binding.
    supertype.injectMembers(object);
  }

}
