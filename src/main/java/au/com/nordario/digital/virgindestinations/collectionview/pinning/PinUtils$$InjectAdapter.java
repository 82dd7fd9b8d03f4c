package au.com.nordario.digital.virgindestinations.collectionview.pinning;

import au.com.nordario.digital.virgindestinations.configuration.SettingsService;
import au.com.nordario.digital.virgindestinations.image.BitmapFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinUtils>} implementation which satisfies
 * dependencies of instances of {@link PinUtils} and returns a
 * fully-injected instance of the same.
 * <p/>
 * As with all {@code Binding} implementations, this class is public in order
 * to facilitate access from implementations of the {@link Module} annotations
 * that refer to it. It is <em>not</em> intended for general use.
 */
public final class PinUtils$$InjectAdapter extends Binding<PinUtils>
    implements Provider<PinUtils>
{
    private Binding<SettingsService> settingsService;
    private Binding<BitmapFactory> bitmapFactory;

    public PinUtils$$InjectAdapter()
    {
        // The true flag marks this binding as a singleton, matching @Singleton on PinUtils.
        super("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils", "members/au.com.nordario.digital.virgindestinations.collectionview.pinning.PinUtils", true, PinUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        settingsService = (Binding<SettingsService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.configuration.SettingsService", PinUtils.class, getClass().getClassLoader());
        bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.image.BitmapFactory", PinUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings are constructor arguments, so they go in getBindings and not in the
        // members set.
        getBindings.add(settingsService);
        getBindings.add(bitmapFactory);
    }

    @Override
    public PinUtils get()
    {
        // PinUtils has no injected fields, so the constructor alone yields a complete instance.
        PinUtils result = new PinUtils(settingsService.get(), bitmapFactory.get());
        return result;
    }
}
