/*
 * Injects the dependencies of an HtmlArticleContentViewController. attach resolves the class's own
 * two bindings plus a members binding for its superclass, and getDependencies reports all three.
 * injectMembers fills this class's fields, then hands the same object to the superclass binding so
 * the inherited fields are filled too.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@code Binding<HtmlArticleContentViewController>} for Dagger dependency injection.
 *
 */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
	private Binding<ContentFactory> _contentFactory;
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<AbstractArticleContentViewController> supertype;

	public HtmlArticleContentViewController$$InjectAdapter() {
		super(null, "members/au.com.nordario.digital.virgindestinations.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		_contentFactory = (Binding<ContentFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
		// The members/ prefix asks for the superclass's members injector rather than a provided
		// instance. The extra boolean arguments change how strictly that binding is required,
		// unlike the plain requests above.
		supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_contentFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Own fields are set before the superclass's, and both are set on the object passed in;
	 * nothing is created here.
	 */
	@Override public void injectMembers(HtmlArticleContentViewController object) {
		object._contentFactory = _contentFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		supertype.injectMembers(object);
	}

}
