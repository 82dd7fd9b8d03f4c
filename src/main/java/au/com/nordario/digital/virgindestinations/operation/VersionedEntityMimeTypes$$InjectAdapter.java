/*
 * Dagger 1 provider binding for VersionedEntityMimeTypes, marked singleton through the true flag
 * so the graph reuses one instance. get() only calls the no-argument constructor, because the
 * class has no injected fields to fill.
 */
package au.com.nordario.digital.virgindestinations.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes", "members/au.com.nordario.digital.virgindestinations.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
