/*
 * Wires a Collection's injected fields through Dagger's binding objects. `attach` resolves each
 * dependency from the linker by key. `getDependencies` reports those bindings so the graph can be
 * checked. `get` builds a Collection with the zero-arg constructor and then calls `injectMembers`.
 * `injectMembers` fills the seven fields, then lets the ContentElement members binding fill the
 * superclass. `attach` must run before `get` or `injectMembers`, since the binding fields stay
 * null until then.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // Registers under both the provide key and the "members/" key. The false flag means no
    // singleton, so each `get` returns a new Collection.
    super("au.com.nordario.digital.virgindestinations.model.Collection", "members/au.com.nordario.digital.virgindestinations.model.Collection", false, Collection.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name. Collection is named as the
    // requester, and this adapter's class loader is used to find the class.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // Asks for the members-only binding of ContentElement so the superclass's injected fields are
    // also filled. The trailing flags say it need not have injections and treat it as a library
    // binding.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings go into the members set and none into `getBindings`, because Collection is
    // built through its zero-arg constructor, which takes no injected arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    Collection result = new Collection();
    // The returned object has its fields injected, but Collection's `postConstruct` is not called
    // here.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    // These fields have no access modifier, so they can only be assigned directly from within
    // Collection's package.
    object._entityParser = _entityParser.get();
    object._applicationGraph = _applicationGraph.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
