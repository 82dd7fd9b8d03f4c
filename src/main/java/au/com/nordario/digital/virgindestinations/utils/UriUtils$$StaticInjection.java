/*
 * Fills the static dependencies of UriUtils. attach asks the linker for the ExternalIntentHandler
 * and SharedResourceUtils bindings, and inject must run after it to copy their instances into the
 * static UriUtils fields that handleUri uses.
 */
package au.com.nordario.digital.virgindestinations.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  @Override
  @SuppressWarnings("unchecked") 
  public void attach(Linker linker) {
    // Each request names UriUtils as the class that needs the binding, so linking errors are
    // reported against it.
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
