/*
 * Fills the static ArticleViewUtils field that every CollectionViewUtils instance shares. attach
 * resolves the binding, and inject then assigns it, so inject must run after attach.
 */
package au.com.nordario.digital.virgindestinations.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
  private Binding<ArticleViewUtils> _articleViewUtils;

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Until this runs, the static field is null.
    CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
  }
}
