/*
 * Sets ContentElement's static ModelObjectCache through Dagger. attach requests the cache binding,
 * and inject stores its instance in the static field that ContentElement's id lookups read, so
 * attach must run first.
 */
package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for static injection.
 */
public final class ContentElement$$StaticInjection extends StaticInjection {
    private Binding<ModelObjectCache> _modelObjectCache;

    @Override
    public void attach(Linker linker) {
        _modelObjectCache = (Binding<ModelObjectCache>)linker.requestBinding("au.com.nordario.digital.virgindestinations.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        ContentElement._modelObjectCache = _modelObjectCache.get();
    }
}
