/*
 * Supplies ContentLifecycleDelegateFactory to Dagger 1 by calling its no-argument constructor. The
 * factory has no injected fields or constructor parameters, so no attach or getDependencies
 * override is needed.
 */
package au.com.nordario.digital.virgindestinations.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
      public ContentLifecycleDelegateFactory$$InjectAdapter() {
        // The class name is the provide key and, with the members/ prefix, the members key; true
        // marks the binding singleton, matching the factory's @Singleton annotation.
        super("au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory", "members/au.com.nordario.digital.virgindestinations.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
      }
      
      /**
       * Get a new instance of the ContentLifecycleDelegateFactory class
       */
      @Override
      public ContentLifecycleDelegateFactory get() {
        ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();

        return result;
      }

}
