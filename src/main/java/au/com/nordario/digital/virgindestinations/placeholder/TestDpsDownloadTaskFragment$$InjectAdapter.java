/*
 * Supplies fully injected TestDpsDownloadTaskFragment instances to the dependency graph and fills
 * in the two injected fields of existing ones. The linker calls attach first, which resolves the
 * ThreadUtils and DpsDownloadManager bindings by key. getDependencies then reports both as
 * members-injection dependencies, and get and injectMembers read values from them.
 */
package au.com.nordario.digital.virgindestinations.placeholder;

import au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {

    /**
     * Resolved in attach and null until then, so get and injectMembers rely on linking having run
     * first.
     */
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsDownloadManager> _downloadManager;

    public TestDpsDownloadTaskFragment$$InjectAdapter() {
        // The plain key is used when the fragment itself is provided, and the members/ key when it
        // is injected into. false marks it as not a singleton, so each get builds a new fragment.
        super("au.com.nordario.digital.virgindestinations.placeholder.TestDpsDownloadTaskFragment", "members/au.com.nordario.digital.virgindestinations.placeholder.TestDpsDownloadTaskFragment", false,
                TestDpsDownloadTaskFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
        _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_downloadManager);
    }

    @Override
    public TestDpsDownloadTaskFragment get() {
        TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TestDpsDownloadTaskFragment object) {
        // Writes straight into the fragment's fields, so those fields must stay non-private and in
        // this package.
        object._threadUtils = _threadUtils.get();
        object._downloadManager = _downloadManager.get();
    }
}
