/*
 * Injects DrawerView's dependencies with Dagger. attach looks up five bindings by key,
 * getDependencies reports them as members-injection dependencies, and injectMembers copies each
 * binding's instance into the matching package-private field of a DrawerView. The fields here stay
 * null until attach has run, so the linker must call attach before getDependencies or
 * injectMembers.
 */
package au.com.nordario.digital.virgindestinations.collectionview.drawer;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the {@code @Inject}-annotated fields of a {@code DrawerView}.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;

  public DrawerView$$InjectAdapter() {
    // A null provide key means this binding only injects members of an existing DrawerView and
    // never constructs one; false marks it as not a singleton.
    super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.drawer.DrawerView", false,
        DrawerView.class);
  }

  /**
   * Link the bindings corresponding to each of {@code @Inject}-annotated
   * fields in {@code DrawerView}.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name and must match the key the providing module
    // registers; the DrawerView class is passed as the requester for error reporting.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
  }

  /**
   * List the bindings of the {@code @Inject} fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members-injection set rather than getBindings because they fill fields,
    // not constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
  }

  @Override
  public void injectMembers(DrawerView object) {
    // Assignment works only because DrawerView's fields are package-private and this adapter lives
    // in the same package.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
  }
}
