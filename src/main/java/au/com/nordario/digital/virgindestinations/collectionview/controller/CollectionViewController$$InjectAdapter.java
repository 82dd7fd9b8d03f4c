/*
 * Fills the dependency fields of a CollectionViewController from Dagger's runtime binding graph.
 * The Linker first calls attach, which looks up one binding per dependency by its fully qualified
 * type name and keeps it in a matching field. getDependencies then reports those bindings so the
 * graph can link and check them. injectMembers finally reads each binding and writes the value
 * into the controller field of the same name. The adapter only injects into an existing controller
 * and never creates one, so attach must have run before injectMembers is called.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.auth.AuthenticationModel;
import au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager;
import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.entitlement.EntitlementService;
import au.com.nordario.digital.virgindestinations.model.factory.EntityFactory;
import au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager;
import au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager;
import au.com.nordario.digital.virgindestinations.utils.NetworkUtils;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;
import au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;
import au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binding<CollectionViewController>} for Dagger dependency injection.
 *
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
	/**
	 * One binding field per injected dependency, each named like the controller field it fills;
	 * all stay null until attach runs.
	 */
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityFactory> _entityFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<PeekabooManager> _peekabooManager;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<EntitlementService> _entitlementService;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<ApplicationDownloadManager> _applicationDownloadManager;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<DpsCordovaWebViewFactory> _webViewFactory;

	public CollectionViewController$$InjectAdapter() {
		// The null provide key together with the members key means this binding can only inject
		// into a controller, not supply one. The false marks it as not a singleton, and the
		// controller class is passed as the class that requires it.
		super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
		_peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
		_applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.article.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("au.com.nordario.digital.virgindestinations.auth.AuthenticationModel", CollectionViewController.class, getClass().getClassLoader());
		_webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.webview.DpsCordovaWebViewFactory", CollectionViewController.class, getClass().getClassLoader());
	}

	/**
	 * All fourteen bindings go into the members-injection set and none into the get set, because
	 * the adapter never constructs the controller. A binding left out here would not be reported
	 * as a dependency of this injector.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_peekabooManager);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_applicationDownloadManager);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_webViewFactory);
	}

	/**
	 * Calls get on each binding in declaration order and assigns the result directly to the
	 * controller's field, so those fields cannot be private. Whether each get returns a new or a
	 * shared instance depends on how that type is bound, not on this adapter.
	 */
	@Override public void injectMembers(CollectionViewController object) {
		object._executor = _executor.get();
		object._entityFactory = _entityFactory.get();
		object._viewFactory = _viewFactory.get();
		object._controllerFactory = _controllerFactory.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
		object._mediaManager = _mediaManager.get();
		object._peekabooManager = _peekabooManager.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementService = _entitlementService.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._applicationDownloadManager = _applicationDownloadManager.get();
		object._authenticationModel = _authenticationModel.get();
		object._webViewFactory = _webViewFactory.get();
	}

}
