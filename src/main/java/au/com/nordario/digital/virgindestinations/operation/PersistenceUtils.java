/*
 * Empty singleton with an injectable constructor; it holds no state or behaviour.
 */
package au.com.nordario.digital.virgindestinations.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    @Inject
    public PersistenceUtils()
    {
    }
}
