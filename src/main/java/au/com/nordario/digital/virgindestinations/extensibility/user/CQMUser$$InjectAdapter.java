package au.com.nordario.digital.virgindestinations.extensibility.user;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for CQMUser
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements MembersInjector<CQMUser>, Provider<CQMUser> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMUser$$InjectAdapter() {
    // Registered under both the provide key and the members key so the graph can build CQMUser and
    // also inject an existing instance; false marks it as not a singleton.
    super("au.com.nordario.digital.virgindestinations.extensibility.user.CQMUser", "members/au.com.nordario.digital.virgindestinations.extensibility.user.CQMUser", false, CQMUser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    // Members binding of the superclass, so fields injected in CQMCordovaPlugin are filled as
    // well.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies, listed so the graph can check them for cycles.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public CQMUser get() {
    // Builds through the no-arg constructor, then fills the injected fields.
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(CQMUser object) {
    // Own field first, then the superclass's fields through supertype.
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
