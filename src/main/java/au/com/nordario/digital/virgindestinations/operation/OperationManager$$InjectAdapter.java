/*
 * Supplies OperationManager instances to Dagger. attach resolves the BackgroundExecutor binding,
 * getDependencies reports it as a dependency of get, and get builds a manager from the executor
 * that binding returns. attach must run before get, since the executor field stays null until
 * then.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** 
 * Dagger binding that constructs an {@link OperationManager} through
 * {@link OperationManager#OperationManager(BackgroundExecutor)}.
 *
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager>
{
    /**  The binding for the executor passed to the {@link OperationManager} constructor. */
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter()
    {
        // The first key is the provide key and the second the members-injection key; true marks
        // the binding as singleton, matching the @Singleton annotation on OperationManager.
        super("au.com.nordario.digital.virgindestinations.operation.OperationManager", "members/au.com.nordario.digital.virgindestinations.operation.OperationManager", true, OperationManager.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        this.executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Added to the get set, not the members set, because the executor is a constructor
        // argument rather than an injected field.
        getBindings.add(executor);
    }

    @Override
    public OperationManager get()
    {
        // The constructor immediately starts preparing the first operation id on this executor.
        OperationManager result = new OperationManager(executor.get());
        return result;
    }
}
