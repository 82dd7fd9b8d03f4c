package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} adapter which satisfies the static injection
 * requirements of {@link PinNotificationService}.  It is used internally to
 * provide static injection capability via {@link ObjectGraph#inject} on
 * {@link PinNotificationService} obtained by {@link ObjectGraph#get}.
 */
public final class PinNotificationService$$StaticInjection extends StaticInjection
{
    private Binding< PinUtils > _pinUtils;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker)
    {
        // The binding is resolved when the graph is linked, but the static field is set only when
        // inject() runs.
        _pinUtils = (Binding< PinUtils >) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        // This writes a static field shared by all service instances, and later graph injections
        // overwrite it.
        PinNotificationService._pinUtils = _pinUtils.get();
    }
}
