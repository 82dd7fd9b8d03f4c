/*
 * Fills the dependency fields of ScrollableFrameOverlayView through Dagger's binding graph. attach
 * looks up one binding per dependency by its type-name key, getDependencies reports those bindings
 * as members-injection dependencies, and injectMembers copies each binding's value into the view's
 * package-visible fields. attach must run before the other two methods, because the binding fields
 * are null until then.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger inject adapter.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;

    public ScrollableFrameOverlayView$$InjectAdapter() {
        // The null provide key means this binding only injects an existing view and never
        // constructs one; false marks it as not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, resolved with the view as requester and this
        // adapter's class loader.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", ScrollableFrameOverlayView.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_articleViewUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(ScrollableFrameOverlayView object) {
        // The view's constructor calls inject before it first uses _viewFactory, so these fields
        // are set by then.
        object._viewFactory = _viewFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
    }

}
