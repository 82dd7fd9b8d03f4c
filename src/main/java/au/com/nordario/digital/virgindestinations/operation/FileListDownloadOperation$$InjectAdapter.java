/*
 * Fills the PurgeManager and FileUtils fields of an existing FileListDownloadOperation through
 * Dagger's member-injection API, then passes the object to the Operation members binding so the
 * superclass's injected fields are filled too. attach must run first: it asks the Linker for the
 * three bindings by key, getDependencies reports them as member-injection dependencies so the
 * graph links them, and injectMembers copies their current values into the object.
 */
package au.com.nordario.digital.virgindestinations.operation;

import au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation> implements MembersInjector<FileListDownloadOperation>
{
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;
  

  public FileListDownloadOperation$$InjectAdapter()
  {
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
  }


  @Override
  public void attach(Linker linker)
  {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", FileListDownloadOperation.class, getClass().getClassLoader(), false, true);
  }


  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }


  @Override
  public void injectMembers(FileListDownloadOperation object)
  {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    // The superclass's members are injected after this class's two fields; the adapter only sets
    // fields on an object that already exists and never constructs one.
    supertype.injectMembers(object);
  }
}
