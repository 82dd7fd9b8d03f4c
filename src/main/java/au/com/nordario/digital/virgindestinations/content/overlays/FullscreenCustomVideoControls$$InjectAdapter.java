/*
 * Injects FullscreenCustomVideoControls through Dagger 1's binding API, covering its own
 * DeviceUtils field and the fields it inherits from CustomVideoControls. attach resolves a
 * provider binding for DeviceUtils and a members binding for the superclass. getDependencies
 * reports both, and injectMembers fills the subclass field before handing the object to the
 * superclass binding.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {

    private Binding<DeviceUtils> _deviceUtils;
    private Binding<CustomVideoControls> supertype;

    public FullscreenCustomVideoControls$$InjectAdapter() {

        super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.FullscreenCustomVideoControls", false,
                FullscreenCustomVideoControls.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.utils.DeviceUtils", FullscreenCustomVideoControls.class, getClass().getClassLoader());
        // The members/ key asks for the field-injection binding of CustomVideoControls, so the
        // inherited @Inject fields are filled by that class's own adapter.
        supertype = (Binding<CustomVideoControls>)linker.requestBinding(
                "members/au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoControls",
                FullscreenCustomVideoControls.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FullscreenCustomVideoControls object) {
        object._deviceUtils = _deviceUtils.get();
        // The subclass field is set before the inherited fields are injected.
        supertype.injectMembers(object);
    }
}
