package au.com.nordario.digital.virgindestinations.entitlement;

import au.com.nordario.digital.virgindestinations.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // Arguments are the provide key, the members key, singleton true, and the class that requires
    // the binding.
    super("au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementParser", "members/au.com.nordario.digital.virgindestinations.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Only the superclass members binding is needed, because DirectEntitlementParser declares no
    // injected fields of its own.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies. Returns the dependency set that was provided to attach.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    // The instance is built first and only then gets its inherited members, so they are unset
    // inside the constructor.
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject all members and supertype members of {@code object}
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // Delegates entirely to the BaseXmlParser members binding.
    supertype.injectMembers(object);
  }
}
