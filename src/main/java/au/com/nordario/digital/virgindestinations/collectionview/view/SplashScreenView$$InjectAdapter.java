/*
 * Injects SplashScreenView's fields through Dagger's members-injection bindings. The linker first
 * calls attach to look up bindings for the thread helper, the settings service and the background
 * executor by their fully qualified type names. getDependencies then reports those three as
 * members-injection dependencies, and injectMembers writes each binding's value into the view's
 * package-visible fields. attach must run before injectMembers, because the binding fields stay
 * null until then.
 */
package au.com.nordario.digital.virgindestinations.collectionview.view;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link SplashScreenView}.
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> implements MembersInjector<SplashScreenView> {

    private Binding<BackgroundExecutor> _backgroundExecutor;

    private Binding<SettingsService> _settingsService;

    private Binding<ThreadUtils> _threadUtils;

    public SplashScreenView$$InjectAdapter() {
        // The null provide key together with the members key means this binding only fills fields
        // of an existing view and never constructs one; false marks it as not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.view.SplashScreenView", false, SplashScreenView.class);
    }

    /** {@inheritDoc} */
    @Override
    public void attach(final Linker linker) {
        // Each key is a type's fully qualified name, resolved with this adapter's class loader;
        // SplashScreenView is passed as the class that requires it.
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", SplashScreenView.class,
                                                                   getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService",
                                                                           SplashScreenView.class, getClass().getClassLoader());
        _backgroundExecutor =
            (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor",
                                                               SplashScreenView.class, getClass().getClassLoader());
    }

    /** {@inheritDoc} */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set rather than getBindings, because they are
        // needed for field assignment and not for construction.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /** {@inheritDoc} */
    @Override
    public void injectMembers(final SplashScreenView object) {
        // Each get() yields whatever the bound provider supplies at injection time, assigned in
        // the same order the bindings were requested.
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
