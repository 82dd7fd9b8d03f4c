/*
 * Dagger members-injection adapter for ImagePanOverlayView. attach looks up bindings for
 * ViewFactory, ArticleViewUtils and RendererFactory by their class-name keys, getDependencies
 * reports them, and injectMembers copies each binding's value into the view's package-visible
 * fields. attach must run before injectMembers, because the binding fields start out null.
 */
package au.com.nordario.digital.virgindestinations.content.overlays;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.content.RendererFactory;
import au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between the injectable types in {@link ImagePanOverlayView} and their
 * (gathered) injection parameters.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
        implements MembersInjector<ImagePanOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter() {
        // The null provide key, together with a members key, means this adapter only fills fields
        // of an instance built elsewhere; the false flag marks it as not a singleton.
        super(null,
                "members/au.com.nordario.digital.virgindestinations.content.overlays.ImagePanOverlayView", false,
                ImagePanOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.factories.ViewFactory",
                ImagePanOverlayView.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils",
                ImagePanOverlayView.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.RendererFactory",
                ImagePanOverlayView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three bindings go into the members set and none into the get set, because this type
        // is never constructor-injected.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_rendererFactory);
    }

    @Override
    public void injectMembers(ImagePanOverlayView object) {
        object._viewFactory = _viewFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
