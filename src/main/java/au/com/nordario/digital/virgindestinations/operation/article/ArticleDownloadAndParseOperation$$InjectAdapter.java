/*
 * Injects the dependencies of an ArticleDownloadAndParseOperation into an existing instance.
 * attach asks the linker for bindings of the operation factory, the background executor and the
 * inherited members of AbstractArticleDownloadOperation; getDependencies reports all three as
 * members-injection dependencies; injectMembers fills both fields and then hands the object to the
 * supertype binding. attach must run before injectMembers, because the three binding fields stay
 * null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for ArticleDownloadAndParseOperation.
 */
public final class ArticleDownloadAndParseOperation$$InjectAdapter 
	extends Binding<ArticleDownloadAndParseOperation> 
	implements MembersInjector<ArticleDownloadAndParseOperation> {
	
	private Binding<OperationFactory> _operationFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<AbstractArticleDownloadOperation> supertype;

	/**
	 * Only a members key is passed, with no provide key, so this binding fills fields of an
	 * instance created elsewhere and is not a singleton.
	 */
	public ArticleDownloadAndParseOperation$$InjectAdapter() {
		super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleDownloadAndParseOperation", false, ArticleDownloadAndParseOperation.class);
	}

    @Override 
    public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>)linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
		supertype = (Binding<AbstractArticleDownloadOperation>)linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.article.AbstractArticleDownloadOperation", ArticleDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    	injectMembersBindings.add(_operationFactory);
    	injectMembersBindings.add(_executor);
    	injectMembersBindings.add(supertype);
    }

    @Override 
    public void injectMembers(ArticleDownloadAndParseOperation object) {
    	object._operationFactory = _operationFactory.get();
    	object._executor = _executor.get();
    	// The two fields declared on this class are set first; the supertype binding then fills
    	// the inherited fields.
    	supertype.injectMembers(object);
    }	
}
