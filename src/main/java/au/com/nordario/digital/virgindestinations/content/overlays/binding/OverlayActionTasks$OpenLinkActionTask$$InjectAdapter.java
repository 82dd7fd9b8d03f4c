/*
 * Sets the three injected fields of OpenLinkActionTask using Dagger's Binding and Linker model.
 * attach looks up one binding per field by its type's key string. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's get() result
 * into the matching field. attach must run before injectMembers, because the binding fields stay
 * null until it does.
 */
package au.com.nordario.digital.virgindestinations.content.overlays.binding;

import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("unused") 
/**
 * A {@code dagger.MembersInjector} for {@code OpenLinkActionTask}.
 *
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // A null provide key means this binding only performs members injection under the "members/"
    // key, and false marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup names OpenLinkActionTask as the requester and resolves the key through this
    // adapter's class loader.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Fields are assigned in the same order they were requested in attach.
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
