/*
 * Wires dependencies into an ArticleSharedResourcesDownloadOperationList for Dagger's runtime
 * linker. attach looks up the bindings, and getDependencies reports them as members-injection
 * dependencies. injectMembers sets the operation factory field, then hands the object to the
 * OperationList binding so its inherited injected fields are filled too. attach has to run before
 * injectMembers, because both binding fields are null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link dagger.internal.Binding Binding}</code> to inject fields and methods of type
 * <code>{@link
 * ArticleSharedResourcesDownloadOperationList
 * au.com.nordario.digital.virgindestinations.operation.article.ArticleSharedResourcesDownloadOperationList}</code>.
 */
public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter
    extends Binding<ArticleSharedResourcesDownloadOperationList>
    implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
  /**
   * Resolved by the OperationFactory key; its get() supplies the value assigned to the list's
   * package-private field.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
    // The provide key is null, so this binding only injects members into an instance built
    // elsewhere and never constructs one.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleSharedResourcesDownloadOperationList", NOT_SINGLETON, ArticleSharedResourcesDownloadOperationList.class);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // Uses the members/ key, so it resolves OperationList's own members-injection binding rather
    // than a provider of OperationList instances.
    supertype = (Binding<OperationList>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationList", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings, because this binding builds no instance through a
    // constructor.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
    object._operationFactory = _operationFactory.get();
    // Delegating here fills whatever fields OperationList itself marks for injection; without this
    // call those fields would stay unset.
    supertype.injectMembers(object);
  }

}
