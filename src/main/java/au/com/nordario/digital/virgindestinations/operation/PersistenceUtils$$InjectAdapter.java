/*
 * Lets Dagger provide PersistenceUtils: get calls the no-argument constructor, and with no
 * dependencies there is nothing to attach or report.
 */
package au.com.nordario.digital.virgindestinations.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/** 
 * Dagger binding that constructs a {@link PersistenceUtils}.
 * 
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils>
{
    public PersistenceUtils$$InjectAdapter()
    {
        // true flags the binding as singleton, in line with @Singleton on PersistenceUtils.
        super("au.com.nordario.digital.virgindestinations.operation.PersistenceUtils", "members/au.com.nordario.digital.virgindestinations.operation.PersistenceUtils", true, PersistenceUtils.class);
    }

    @Override
    public PersistenceUtils get()
    {
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }
}
