/*
 * Dagger 1 members injector for AbstractArticleDownloadOperation. attach resolves the
 * LoggingService binding and the FileListDownloadOperation members binding. injectMembers assigns
 * the logging service, then lets the supertype binding fill the fields declared higher up the
 * class chain. The provide key is null because an abstract class cannot be constructed, so only
 * concrete subclass instances pass through here.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<FileListDownloadOperation> supertype;

  public AbstractArticleDownloadOperation$$InjectAdapter() {
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.AbstractArticleDownloadOperation", false, AbstractArticleDownloadOperation.class);
  }

  @Override public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
    // The supertype is requested by its members key with the extra false and true flags, so the
    // linker accepts it as a library binding that need not have injectable fields of its own.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Both bindings serve field injection only, so nothing is added to the set used for constructor
   * arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(AbstractArticleDownloadOperation object) {
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }

}
