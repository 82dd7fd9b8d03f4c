/*
 * Lets the injector build an EntitlementParser. attach resolves the JsonFactory binding through
 * the linker, and get constructs the parser and then sets its field from that binding through
 * injectMembers. attach has to run before get or injectMembers, because _jsonFactory stays null
 * until then.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 */
public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements
        MembersInjector<EntitlementParser>, Provider<EntitlementParser>
{
    private Binding<JsonFactory> _jsonFactory;

    public EntitlementParser$$InjectAdapter()
    {
        super("au.com.nordario.digital.virgindestinations.entitlement.EntitlementParser",
                "members/au.com.nordario.digital.virgindestinations.entitlement.EntitlementParser", true,
                EntitlementParser.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory",
                EntitlementParser.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // JsonFactory is reported only as a member-injection dependency, because the parser's
        // constructor takes no arguments.
        injectMembersBindings.add(_jsonFactory);
    }

    @Override
    public EntitlementParser get()
    {
        EntitlementParser result = new EntitlementParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntitlementParser object)
    {
        // injectMembers can also be called on its own to fill an existing instance.
        object._jsonFactory = _jsonFactory.get();
    }

}
