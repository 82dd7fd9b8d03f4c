/*
 * Provides DpsDownloadRunnableFactory for Dagger; the factory has no dependencies, so there is no
 * attach or injectMembers and get only calls the no-argument constructor.
 */
package au.com.nordario.digital.virgindestinations.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/** This code is generated - do not modify! */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnableFactory", "members/au.com.nordario.digital.virgindestinations.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    // Whether later requests reuse this instance is decided by the singleton flag passed at
    // construction.
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }
}
