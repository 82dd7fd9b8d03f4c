/*
 * Fills the injected fields of a PinCollectionArticlesOperation. attach resolves bindings for
 * PurgeManager, ExceptionUtils and PinUtils by their key strings, plus a members binding for
 * Operation. getDependencies reports all four as members-injection dependencies. injectMembers
 * copies each resolved instance into the object's package-private fields, then lets the Operation
 * binding fill the fields declared by the superclass. attach must run before the other methods,
 * because every binding field stays null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.pinning;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // A null provide key means this binding never constructs the operation and only injects into
    // instances built elsewhere; false marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    // The "members/" key asks for injection of Operation's own fields into this object rather than
    // for an Operation instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    // Superclass fields are filled after this class's fields, on the same object.
    supertype.injectMembers(object);
  }
}
