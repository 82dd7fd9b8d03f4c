/*
 * Supplies the single ApplicationDownloadManager instance to the Dagger 1 object graph through
 * constructor injection. The linker first calls attach, which resolves a binding for each of the
 * three constructor arguments. getDependencies then reports those bindings so the graph can link
 * them. get builds the manager from their current values. get needs attach to have run first,
 * because the binding fields stay null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager;
import au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {

    private Binding<ThreadUtils> threadUtils;
    private Binding<PinManager> pinManager;
    private Binding<PrefetchManager> prefetchManager;

    public ApplicationDownloadManager$$InjectAdapter() {
        // The second key lets the same adapter serve members injection, and the true flag marks
        // the binding as a singleton, matching the class's @Singleton annotation.
        super("au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager", "members/au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
    }

    @Override
    public void attach(Linker linker) {
        threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
        pinManager = (Binding<PinManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
        prefetchManager = (Binding<PrefetchManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.prefetch.PrefetchManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into getBindings and none into injectMembersBindings, because they are used
        // only as constructor arguments.
        getBindings.add(threadUtils);
        getBindings.add(pinManager);
        getBindings.add(prefetchManager);
    }

    @Override
    public ApplicationDownloadManager get() {
        ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), prefetchManager.get());
        return result;
    }

}
