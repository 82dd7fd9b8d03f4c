/*
 * Injection binding for SignalingArrayList that builds a fresh instance through the raw
 * no-argument constructor. The constructor's field initialisers need the static SignalFactory to
 * be injected first.
 */
package au.com.nordario.digital.virgindestinations.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
    implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.signal.collection.SignalingArrayList<E>", "members/au.com.nordario.digital.virgindestinations.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
