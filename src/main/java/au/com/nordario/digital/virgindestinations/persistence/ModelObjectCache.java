/*
 * Keeps model objects in an OrmLite reference cache. On put, the cache injects a newly stored
 * Persistent object through the application graph and then runs its post-construct step. silentPut
 * stores the object but does neither.
 */
package au.com.nordario.digital.virgindestinations.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Object cache implementation for Model objects.
 *
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // In OrmLite, true selects weak references for the cached entries.
        super(true);
    }

    @Override
    public <T, ID> void put(final Class<T> clazz, final ID id, final T data) {
        final T obj = this.<T, ID>get(clazz, id);

        // This is an identity check, so putting the same instance again skips both storing and
        // post-construction.
        if (obj != data) {
            super.put(clazz, id, data);

            if ((data instanceof Persistent) && ((Persistent) data).shouldPostConstruct()) {
                // Injection comes before postConstruct, so postConstruct can use injected fields.
                applicationGraph.inject(data);
                ((Persistent) data).postConstruct();
            }
        }
    }

    /**
     * silentPut stores new instances without injecting them or calling postConstruct.
     */
    public <T, ID> void silentPut(final Class<T> clazz, final ID id, final T data) {
        final T obj = this.<T, ID>get(clazz, id);

        if (obj != data) {
            super.put(clazz, id, data);
        }
    }
}
