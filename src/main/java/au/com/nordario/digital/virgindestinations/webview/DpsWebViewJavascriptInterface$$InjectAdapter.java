/*
 * Dagger members-injection binding that fills the two injected fields of the JavaScript bridge.
 * attach asks the linker for the ExternalIntentHandler and ThreadUtils bindings by key, and
 * getDependencies reports both as members-injection dependencies. injectMembers copies their
 * current instances into the bridge's package-private fields. attach must run before
 * injectMembers, because until then both binding fields are null.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/au.com.nordario.digital.virgindestinations.webview.DpsWebViewJavascriptInterface}
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>
		implements MembersInjector<DpsWebViewJavascriptInterface> {
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<ThreadUtils> _threadUtils;

	public DpsWebViewJavascriptInterface$$InjectAdapter() {
		// A null provide key means this binding cannot construct the bridge, only inject an
		// existing one. The false flag marks it as not a singleton.
		super(null, "members/au.com.nordario.digital.virgindestinations.webview.DpsWebViewJavascriptInterface",
				false, DpsWebViewJavascriptInterface.class);
	}

	@Override
	public void attach(Linker linker) {
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.ExternalIntentHandler",
				DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils",
				DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(DpsWebViewJavascriptInterface object) {
		object._externalIntentHandler = _externalIntentHandler.get();
		object._threadUtils = _threadUtils.get();
	}

}
