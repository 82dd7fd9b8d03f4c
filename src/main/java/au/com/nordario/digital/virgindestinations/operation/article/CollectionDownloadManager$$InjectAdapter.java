/*
 * Fills CollectionDownloadManager's injected fields through Dagger's runtime binding API. attach
 * must run first, because it asks the Linker for bindings to the operation factory, the thread
 * utilities and the background executor, plus a members-only binding for
 * AbstractEntityDownloadManager. getDependencies reports all four as members-injection
 * dependencies. injectMembers then copies each binding's value into the object's package-visible
 * fields and passes the object on to the supertype binding.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionDownloadManager>} implementation which satisfies Dagger's required
 * API contracts.
 */
public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager>
        implements MembersInjector<CollectionDownloadManager> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<AbstractEntityDownloadManager> supertype;

    public CollectionDownloadManager$$InjectAdapter() {
        // The provides key is null, so this binding is registered only under the members/ key and
        // is used for field injection.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.CollectionDownloadManager", false, CollectionDownloadManager.class);
    }

    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
        // The members/ prefix requests only the superclass's field injection, not a binding that
        // supplies instances.
        supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.article.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionDownloadManager object) {
        // These bindings stay null until attach has run, so calling injectMembers earlier would
        // fail here.
        object._operationFactory = _operationFactory.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        // The subclass's own fields are set first, and then the superclass's injected fields are
        // filled on the same object.
        supertype.injectMembers(object);
    }
}
