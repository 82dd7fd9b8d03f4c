/*
 * Builds and member-injects PreflightProfileActivity instances. attach resolves the two field
 * bindings and the members-injection binding of the DpsActivity superclass, and getDependencies
 * reports all three. injectMembers sets the two fields and then lets the superclass binding inject
 * its own fields into the same object. attach must run first, because the other methods read the
 * bindings it sets.
 */
package au.com.nordario.digital.virgindestinations.preflightview;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;
import au.com.nordario.digital.virgindestinations.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of injectable members.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PinManager> _pinManager;
    private Binding<DpsActivity> _dpsActivity;

    public PreflightProfileActivity$$InjectAdapter() {
        // The false argument marks the binding as not a singleton, so each call to get builds a
        // new activity object.
        super("au.com.nordario.digital.virgindestinations.preflightview.PreflightProfileActivity",
              "members/au.com.nordario.digital.virgindestinations.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DeviceUtils",
                                             PreflightProfileActivity.class,
                                             getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager",
                                            PreflightProfileActivity.class,
                                            getClass().getClassLoader());
        // The members/ key asks for the binding that injects DpsActivity's fields, not one that
        // provides a DpsActivity instance.
        _dpsActivity = (Binding<DpsActivity>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.utils.DpsActivity",
                                             PreflightProfileActivity.class,
                                             getClass().getClassLoader(),
                                             false,
                                             true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_dpsActivity);
    }

    @Override
    public PreflightProfileActivity get() {
        PreflightProfileActivity result = new PreflightProfileActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightProfileActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._pinManager = _pinManager.get();
        // Delegates to the superclass binding so that fields declared on DpsActivity are filled on
        // this object too.
        _dpsActivity.injectMembers(object);
    }
}
