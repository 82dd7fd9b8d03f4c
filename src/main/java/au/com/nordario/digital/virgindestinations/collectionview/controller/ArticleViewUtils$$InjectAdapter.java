/*
 * Dagger binding that creates ArticleViewUtils through its no-argument constructor and then sets
 * its executor field. attach must run first: it asks the linker for the BackgroundExecutor
 * binding, which get and injectMembers read later, so calling either before linking throws a
 * NullPointerException.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleViewUtils>} implementation which satisfies
 * dependencies of instances of {@link ArticleViewUtils},
 * and handles injection of its direct, own members.
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // The third argument, true, marks the binding as a singleton, in line with the @Singleton
    // annotation on the class.
    super("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", "members/au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members-injection dependency, because the constructor takes no arguments
    // and the executor is needed only for field injection.
    injectMembersBindings.add(_executor);
  }

  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
  }

}
