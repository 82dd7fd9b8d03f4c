/*
 * Dagger members-injection binding for ArticleDownloadAndParseOperationBucket. attach asks the
 * Linker for the OperationFactory binding and the superclass's members binding, and
 * getDependencies reports both. injectMembers then fills the bucket's own field and hands the
 * object to the superclass injector. attach must run before injectMembers, or both bindings are
 * still null.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.OperationBucket;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationBucket}.
 */
public final class ArticleDownloadAndParseOperationBucket$$InjectAdapter extends Binding<ArticleDownloadAndParseOperationBucket> implements
		MembersInjector<ArticleDownloadAndParseOperationBucket>
{
	private Binding<OperationFactory> _operationFactory;
	private Binding<OperationBucket> supertype;

	public ArticleDownloadAndParseOperationBucket$$InjectAdapter()
	{
		// No provide key is passed, so this binding only injects members into instances built
		// elsewhere, and false means it is not a singleton.
		super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperationBucket", false,
				ArticleDownloadAndParseOperationBucket.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding(
				"au.com.nordario.digital.virgindestinations.operation.OperationFactory", ArticleDownloadAndParseOperationBucket.class,
				getClass().getClassLoader());
		// The superclass's members binding lets injectMembers also fill fields inherited from
		// OperationBucket.
		supertype = (Binding<OperationBucket>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationBucket",
				ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both bindings go in the members set because they are used only by injectMembers, never
		// to construct the object.
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ArticleDownloadAndParseOperationBucket object)
	{
		object._operationFactory = _operationFactory.get();
		// The subclass field is set first and the inherited fields second.
		supertype.injectMembers(object);
	}
}
