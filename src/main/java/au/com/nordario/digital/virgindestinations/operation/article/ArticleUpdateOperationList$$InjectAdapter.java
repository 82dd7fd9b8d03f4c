/*
 * Wires dependencies into an ArticleUpdateOperationList for Dagger's runtime linker. attach
 * resolves the ArticleViewUtils binding and the OperationList members binding, and getDependencies
 * reports both. injectMembers assigns the one subclass field, then lets the OperationList binding
 * fill the inherited members. attach must run before injectMembers.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils;
import au.com.nordario.digital.virgindestinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link dagger.internal.Binding Binding}</code> to inject fields and methods of type
 * <code>{@link
 * ArticleUpdateOperationList
 * au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateOperationList}</code>.
 */
public final class ArticleUpdateOperationList$$InjectAdapter
    extends Binding<ArticleUpdateOperationList>
    implements MembersInjector<ArticleUpdateOperationList> {
  /**
   * Its get() supplies the ArticleViewUtils that every check in the list consults.
   */
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public ArticleUpdateOperationList$$InjectAdapter() {
    // The null provide key means this binding never constructs the list; it only fills fields on
    // an existing instance.
    super(null, "members/au.com.nordario.digital.virgindestinations.operation.article.ArticleUpdateOperationList", NOT_SINGLETON, ArticleUpdateOperationList.class);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class, getClass().getClassLoader());
    // Resolved through the members/ key so OperationList's own injected fields are handled by its
    // binding.
    supertype = (Binding<OperationList>) linker.requestBinding("members/au.com.nordario.digital.virgindestinations.operation.OperationList", ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to inject dependencies.
   * @ExcludeFromGeneratedCodeCoverage
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are reported, since no constructor injection takes
    // place.
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // Runs after the subclass field is set; skipping it would leave OperationList's injected
    // fields unset.
    supertype.injectMembers(object);
  }

}
