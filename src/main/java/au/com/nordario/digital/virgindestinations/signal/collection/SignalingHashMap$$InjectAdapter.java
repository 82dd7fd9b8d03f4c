/*
 * Injection binding for SignalingHashMap that builds a fresh instance through the raw no-argument
 * constructor. The constructor's field initialisers need the static SignalFactory to be injected
 * first.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
    implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap<K, V>", "members/au.com.nordario.digital.virgindestinations.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
