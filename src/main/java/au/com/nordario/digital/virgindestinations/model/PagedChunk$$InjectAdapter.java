package au.com.nordario.digital.virgindestinations.model;

import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.utils.DatabaseUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} to inject members of {@link PagedChunk}
 *
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
    /**
     * These bindings are resolved in attach() and supply the three instance fields injected into
     * each PagedChunk.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;

    /**
     * The second key lets the members of an existing PagedChunk be injected; the false means no
     * singleton.
     */
    public PagedChunk$$InjectAdapter() {
      super("au.com.nordario.digital.virgindestinations.model.PagedChunk", "members/au.com.nordario.digital.virgindestinations.model.PagedChunk", false, PagedChunk.class);
    }

    /**
     * Get the injection dependencies required for this class
     */
    @Override
    public void attach(Linker linker) {
      this._entityFactory = (Binding<EntityFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
      this._executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
      this._databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
    }

    /**
     * Add the dependencies for this to the set given
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed as members bindings because they are set on fields, not passed to the constructor.
      injectMembersBindings.add(_entityFactory);
      injectMembersBindings.add(_executor);
      injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Get an instance with injected members
     */
    @Override
    public PagedChunk get() {
      // Uses the no-argument constructor, so the new chunk starts out persisted and has no chunk
      // list until it is post-constructed.
      PagedChunk result = new PagedChunk();
      injectMembers(result);
      return result;
    }

    /**
     * Inject the members for a PagedChunk
     * 	@param object {@link PagedChunk} to inject the EntityFactory, Executor and DatabaseUtils instances in to
     */
    @Override
    public void injectMembers(PagedChunk object) {
      object._entityFactory = _entityFactory.get();
      object._executor = _executor.get();
      object._databaseUtils = _databaseUtils.get();
    }
  }
