/*
 * Supplies StreamFactory to the Dagger graph by calling its empty constructor.
 */
package au.com.nordario.digital.virgindestinations.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    // True marks the binding singleton, so one factory instance is shared across injections.
    super("au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory", "members/au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }
}
