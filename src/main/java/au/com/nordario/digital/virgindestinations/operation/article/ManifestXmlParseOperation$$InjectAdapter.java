/*
 * Supplies field injection for ManifestXmlParseOperation through Dagger's Binding and
 * MembersInjector contracts. attach asks the linker for the PurgeManager binding and the members
 * binding of Operation. getDependencies reports both as members-injection dependencies.
 * injectMembers sets _purgeManager and then lets the Operation binding fill inherited members.
 * attach must run before injectMembers, because both binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Factory-Injector class for framework dependency injection.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    // The members/ key names a binding that only injects into an existing instance; this class
    // does not override get.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    object._purgeManager = _purgeManager.get();
    // The subclass field is set first, then the superclass members.
    supertype.injectMembers(object);
  }

}
