/*
 * Builds and injects DpsDownloadManager for Dagger's object graph. The linker first calls attach,
 * which looks up the bindings for DpsDownloadRunnableFactory and LoggingService. getDependencies
 * reports those two bindings to the graph. get then constructs the manager and fills its two
 * injected fields from them. attach must run before get or injectMembers, since both binding
 * fields are null until then.
 */
package au.com.nordario.digital.virgindestinations.downloadmanager;

import au.com.nordario.digital.virgindestinations.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** This code is generated - do not modify! */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;

  public DpsDownloadManager$$InjectAdapter() {
    // The first key is for providing the class and the second, prefixed "members/", is for member
    // injection; true marks the binding as singleton, matching @Singleton on DpsDownloadManager.
    super("au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager", "members/au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are requested by their key string, with DpsDownloadManager named as the class that
    // needs them.
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go only into the member-injection set because they are assigned to fields after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    // The constructor takes no arguments, so the fields are set only by this call, after
    // construction.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
  }
}
