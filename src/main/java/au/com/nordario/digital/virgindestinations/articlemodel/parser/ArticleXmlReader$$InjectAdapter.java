/*
 * Dagger binding that supplies ArticleXmlReader: the constructor registers its provider and
 * members-injection keys and the reader class, and get builds each instance with the no-argument
 * constructor.
 */
package au.com.nordario.digital.virgindestinations.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ArticleXmlReader$$InjectAdapter extends Binding<ArticleXmlReader> implements Provider<ArticleXmlReader> {
  
  public ArticleXmlReader$$InjectAdapter() {
    super("au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader", "members/au.com.nordario.digital.virgindestinations.articlemodel.parser.ArticleXmlReader", true, ArticleXmlReader.class);
  }

  /**
   * Creates a new ArticleXmlReader.
   *
   * @return the new instance.
   */
  @Override
  public ArticleXmlReader get() {
  	// The reader has no injected fields, so nothing is done after construction.
  	ArticleXmlReader result = new ArticleXmlReader();
    return result;
  }
  
}
