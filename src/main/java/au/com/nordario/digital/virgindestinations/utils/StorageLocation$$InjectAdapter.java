package au.com.nordario.digital.virgindestinations.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for au.com.nordario.digital.virgindestinations.utils.StorageLocation.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  /**
   * Dagger binding for StorageLocation's field injection only; it has no Provider because
   * instances are built with explicit constructors that call inject on themselves.
   */
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.utils.StorageLocation", false, au.com.nordario.digital.virgindestinations.utils.StorageLocation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names; the requesting class is passed so link errors name
    // StorageLocation.
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.StorageUtils", au.com.nordario.digital.virgindestinations.utils.StorageLocation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", au.com.nordario.digital.virgindestinations.utils.StorageLocation.class, getClass().getClassLoader());
  }

  /**
   * Adds the injectable dependencies of the injected type to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members bindings, as the class has no injectable constructor.
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(au.com.nordario.digital.virgindestinations.utils.StorageLocation object) {
    // Fields are filled before the constructor body reads them, since the constructor calls inject
    // first.
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
