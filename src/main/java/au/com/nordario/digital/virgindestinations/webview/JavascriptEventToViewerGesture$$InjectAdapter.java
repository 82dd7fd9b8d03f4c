/*
 * Dagger members-injection binding that fills the gesture detector field of
 * JavascriptEventToViewerGesture. attach asks the linker for the detector binding, getDependencies
 * reports it as a members dependency, and injectMembers copies the resolved instance into the
 * field, so attach must run before injectMembers.
 */
package au.com.nordario.digital.virgindestinations.webview;

import au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture>
		implements MembersInjector<JavascriptEventToViewerGesture> {
	private Binding<DpsGestureDetector> _centralGestureDetector;

	public JavascriptEventToViewerGesture$$InjectAdapter() {
		// The null provide key means this binding only injects members and never constructs the
		// object; false marks it as not a singleton.
		super(null,
				"members/au.com.nordario.digital.virgindestinations.webview.JavascriptEventToViewerGesture",
				false, JavascriptEventToViewerGesture.class);
	}

	@Override
	public void attach(Linker linker) {
		_centralGestureDetector = (Binding<DpsGestureDetector>) linker
				.requestBinding(
						"au.com.nordario.digital.virgindestinations.collectionview.gesture.DpsGestureDetector",
						JavascriptEventToViewerGesture.class,
						getClass().getClassLoader());

	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_centralGestureDetector);
	}

	@Override
	public void injectMembers(JavascriptEventToViewerGesture object) {
		object._centralGestureDetector = _centralGestureDetector.get();
	}
}
