/*
 * Wires dependencies into an ArticleUpdateAndDownloadOperationList for Dagger's runtime linker.
 * attach resolves three bindings: ArticleViewUtils, OperationFactory, and the OperationList
 * members binding. getDependencies reports all three so the linker can check them. injectMembers
 * assigns the two subclass fields and then lets the OperationList binding inject the inherited
 * members. attach has to run before injectMembers, because the binding fields are null until then.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.operation.OperationFactory;
import au.com.nordario.digital.virgindestinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link dagger.internal.Binding Binding}</code> to inject fields and methods of type
 * <code>{@link
 * ArticleUpdateAndDownloadOperationList
 * au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateAndDownloadOperationList}</code>.
 */
public final class ArticleUpdateAndDownloadOperationList$$InjectAdapter
    extends Binding<ArticleUpdateAndDownloadOperationList>
    implements MembersInjector<ArticleUpdateAndDownloadOperationList> {
  /**
   * Supplies the ArticleViewUtils instance the list's checks use to decide whether an article
   * update is due.
   */
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleUpdateAndDownloadOperationList$$InjectAdapter() {
    // The null provide key makes this a members-only binding, and NOT_SINGLETON marks it as not
    // scoped to a single instance.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateAndDownloadOperationList", NOT_SINGLETON, ArticleUpdateAndDownloadOperationList.class);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("au.com.nordario.digital.virgindestinations.operation.OperationFactory", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // The members/ key asks for OperationList's members-injection binding, not for a way to create
    // OperationList objects.
    supertype = (Binding<OperationList>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationList", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings, because this adapter only injects fields;
    // getBindings stays empty.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateAndDownloadOperationList object) {
    // The two fields are package-private, which lets this adapter in the same package assign them
    // directly.
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Superclass members are injected after the subclass fields; without this call, inherited
    // injected fields would stay unset.
    supertype.injectMembers(object);
  }

}
