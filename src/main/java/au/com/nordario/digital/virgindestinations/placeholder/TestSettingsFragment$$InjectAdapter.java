package au.com.nordario.digital.virgindestinations.placeholder;

import au.com.nordario.digital.virgindestinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger 1 binding that injects PreferencesService into TestSettingsFragment.
 */
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {

    private Binding<PreferencesService> _preferencesService;

    public TestSettingsFragment$$InjectAdapter() {
        // The first key is for provision and the second for member injection; false means not
        // singleton.
        super("au.com.nordario.digital.virgindestinations.placeholder.TestSettingsFragment", "members/au.com.nordario.digital.virgindestinations.placeholder.TestSettingsFragment", false,
                TestSettingsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key string must match PreferencesService's fully qualified name.
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferencesService);
    }

    @Override
    public TestSettingsFragment get() {
        // The constructor injects through the application graph, and injectMembers then sets the
        // field again.
        TestSettingsFragment result = new TestSettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TestSettingsFragment object) {
        object._preferencesService = _preferencesService.get();
    }
}
