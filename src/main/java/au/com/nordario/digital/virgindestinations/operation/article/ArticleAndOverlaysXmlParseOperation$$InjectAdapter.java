/*
 * Performs field injection for ArticleAndOverlaysXmlParseOperation in the Dagger 1 graph. attach
 * resolves the LoggingService binding and the members binding of the Operation supertype, and
 * getDependencies lists both as members-injection dependencies. injectMembers fills the
 * operation's own field, then hands the object to the supertype binding.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.logging.LoggingService;
import au.com.nordario.digital.virgindestinations.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleAndOverlaysXmlParseOperation$$InjectAdapter extends Binding<ArticleAndOverlaysXmlParseOperation> implements MembersInjector<ArticleAndOverlaysXmlParseOperation> {

    private Binding<LoggingService> _loggingService;
    private Binding<Operation> supertype;

    public ArticleAndOverlaysXmlParseOperation$$InjectAdapter() {
        // The null provide key means this adapter cannot construct the operation. It only injects
        // members into an instance created elsewhere, and false marks it as not a singleton.
        super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleAndOverlaysXmlParseOperation", false, ArticleAndOverlaysXmlParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>) linker.requestBinding("au.com.nordario.digital.virgindestinations.logging.LoggingService", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.Operation", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }    

	@Override
	public void injectMembers(ArticleAndOverlaysXmlParseOperation object) {
		// This direct assignment needs _loggingService to stay non-private and in the same
		// package.
		object._loggingService = _loggingService.get();
		supertype.injectMembers(object);
	}

}
