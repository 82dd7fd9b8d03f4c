/*
 * Injects the two @Inject fields of CustomVideoView through Dagger 1's runtime binding API. The
 * linker calls attach first, which resolves each dependency by its key. getDependencies then
 * reports both bindings as members-injection dependencies, and injectMembers copies the provided
 * instances into the view's package-private fields.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.signal.SignalFactory;
import au.com.nordario.digital.virgindestinations.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<MediaUtils> _mediaUtils;

    public CustomVideoView$$InjectAdapter() {

        // Only a members key is passed, with a null provide key, so this binding fills the fields
        // of an existing view rather than creating one.
        super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.CustomVideoView", false,
                CustomVideoView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {

        _signalFactory = (Binding<SignalFactory>)linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.signal.SignalFactory", CustomVideoView.class, getClass().getClassLoader());
        _mediaUtils = (Binding<MediaUtils>)linker.requestBinding(
                "au.com.nordario.digital.virgindestinations.utils.MediaUtils", CustomVideoView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {

        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public void injectMembers(CustomVideoView object) {

        // Needs attach to have run first, since both binding fields are null until then.
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
