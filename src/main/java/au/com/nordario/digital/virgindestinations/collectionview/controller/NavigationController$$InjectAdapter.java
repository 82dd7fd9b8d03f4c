/*
 * Dagger member injection for NavigationController, wiring its ThreadUtils and BackgroundExecutor
 * fields. attach asks the linker for one binding per dependency, getDependencies reports both as
 * members-injection dependencies, and injectMembers copies each binding's value into the matching
 * package-visible field. attach must run before injectMembers, because both binding fields stay
 * null until then.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<T>} implementation which injects members into the fields and methods of instances of type
 * {@code T} and its super types.
 */
public final class NavigationController$$InjectAdapter
        extends Binding<NavigationController> implements MembersInjector<NavigationController> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;

    public NavigationController$$InjectAdapter() {
        // The null provide key with a "members/" key makes this binding fill the fields of an
        // existing NavigationController rather than construct one; false marks it as not a
        // singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.controller.NavigationController",
              false, NavigationController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Bindings are requested by fully qualified type name, and the casts assume the linker
        // returns bindings of those types.
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
                                                                   NavigationController.class,
                                                                   getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
                                                                       NavigationController.class,
                                                                       getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are consumed by field injection, so they go into the members set and
        // nothing is added to the get set.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
    }

    @Override
    public void injectMembers(NavigationController object) {
        // Each field receives whatever its binding yields when get() is called.
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
    }
}
