package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinNotificationService>} implementation which satisfies
 * dependencies of instances of {@link PinNotificationService} and returns a
 * fully-injected instance of the same.
 * <p/>
 * As with all {@code Binding} implementations, this class is public in order
 * to facilitate access from implementations of the {@link Module} annotations
 * that refer to it. It is <em>not</em> intended for general use.
 */
public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService>
    implements MembersInjector<PinNotificationService>, Provider<PinNotificationService>
{
    private Binding<PinManager> _pinManager;

    public PinNotificationService$$InjectAdapter()
    {
        // The false flag marks the binding as not a singleton, so each get() returns a new service
        // object.
        super("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinNotificationService", "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinNotificationService", false, PinNotificationService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _pinManager = (Binding<PinManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set< Binding< ? >> getBindings, Set< Binding< ? >> injectMembersBindings)
    {
        // _pinManager is only a members-injection dependency, since the constructor takes no
        // arguments.
        injectMembersBindings.add(_pinManager);
    }

    @Override
    public PinNotificationService get()
    {
        // The service constructor itself calls inject on the application graph, so this path
        // injects _pinManager a second time with the same binding.
        PinNotificationService result = new PinNotificationService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinNotificationService object)
    {
        object._pinManager = _pinManager.get();
    }
}
